/*
 * Base for stored entities: the database generates the id, and -1 marks an instance not yet saved.
 * The same id also serves as the spinner item id.
 */
package com.meldaro.diaries.entities

import com.j256.ormlite.field.DatabaseField
import com.meldaro.diaries.components.interfaces.SpinnerItem
import java.io.Serializable

abstract class Entity(
        @DatabaseField(generatedId = true)
        var id: Long = -1) : SpinnerItem, Serializable {

    val isNew: Boolean
        get() = id == -1L

    override val itemId: Long
        get() = id

    companion object {

        /**
         * Two nulls count as the same, while a null against any entity does not, since its id is
         * never null.
         */
        fun isTheSameId(entity: Entity?, other: Entity?): Boolean {
            return entity?.id == other?.id
        }
    }
}
