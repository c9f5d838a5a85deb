/*
 * Holds a category row persisted with ORMLite, which may link to a parent category through the
 * parent_id column. It shows its name indented by how deep it sits in that chain.
 */
package com.meldaro.diaries.entities

import com.j256.ormlite.field.DatabaseField

data class Category(
        @DatabaseField
        var name: String? = null,

        @DatabaseField(columnName = "parent_id",
                defaultValue = "-1",
                foreign = true,
                foreignAutoRefresh = true)
        var parent: Category? = null,

        @DatabaseField
        var comment: String? = null,

        @DatabaseField
        var position: Int = -1
) : Entity() {

    fun getNameWithPaddings(): String {
        var text = name ?: ""

        var parent = parent
        // The walk stops at a null or unsaved ancestor, and each saved ancestor adds two tabs. For
        // example, a category under two saved ancestors gets four tabs.
        while (!(parent == null || parent.isNew)) {
            text = "\t\t" + text
            parent = parent.parent
        }

        return text
    }

    override fun toString(): String = getNameWithPaddings()
}
