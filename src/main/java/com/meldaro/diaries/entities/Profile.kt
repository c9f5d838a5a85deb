/*
 * Describes a profile row with a name, avatar, type and ordering position. The type column
 * defaults to Other in the database and is stored by enum name.
 */
package com.meldaro.diaries.entities

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.meldaro.diaries.entities.enums.ProfileType

open class Profile(
        @DatabaseField
        var name: String? = null,

        @DatabaseField
        var avatar: String? = null,

        @DatabaseField(columnName = "profile_type",
                dataType = DataType.ENUM_STRING,
                defaultValue = "Other")
        var type: ProfileType? = null,

        @DatabaseField(columnName = "position")
        var position: Int = 0
) : Entity()
