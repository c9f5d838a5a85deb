/*
 * Profile kinds offered in the tutorial, each pairing an avatar drawable, a title string and a
 * property name; Other has a null property name.
 */
package com.meldaro.diaries.entities.enums

import android.content.Context
import com.meldaro.diaries.R

/**
 * Type profile
 */
enum class ProfileType(val imageRes: Int, val titleRes: Int, val userProperty: String?) {
    Flat(R.drawable.ava_01, R.string.tutorial_type_1, "object_flat"),
    House(R.drawable.ava_02, R.string.tutorial_type_2, "object_house"),
    Garage(R.drawable.ava_03, R.string.tutorial_type_3, "object_garage"),
    Waterpool(R.drawable.ava_04, R.string.tutorial_type_4,  "object_waterpool"),
    Garden(R.drawable.ava_05, R.string.tutorial_type_5, "object_garden"),
    Other(R.drawable.ava_06, R.string.tutorial_type_6, null);

    /**
     * Returns the full avatar array as a list, whichever constant it is called on.
     */
    fun getAvas(context: Context) : List<String> = context.resources.getStringArray(R.array.profile_avatars).toList()
}
