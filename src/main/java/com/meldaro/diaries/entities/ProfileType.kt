/*
 * Enumerates the kinds of profile, each pairing an avatar drawable, a title string resource and an
 * optional user-property key. The companion offers a smaller set of constants for the editor, and
 * getAvas reads an avatar name list from resources.
 */
package com.meldaro.diaries.entities

import android.content.Context
import com.meldaro.diaries.housekeeping.R

enum class ProfileType(val imageRes: Int,
                       val titleRes: Int,
                       val userProperty : String?) {
    Flat(R.drawable.ava_01, R.string.tutorial_type_1, "object_flat"),
    House(R.drawable.ava_02, R.string.tutorial_type_2, "object_house"),
    Garage(R.drawable.ava_03, R.string.tutorial_type_3, "object_garage"),
    Waterpool(R.drawable.ava_04, R.string.tutorial_type_4, "object_waterpool"),
    Garden(R.drawable.ava_05, R.string.tutorial_type_5, "object_garden"),
    LivingRoom(R.drawable.ava_10, R.string.tutorial_type_12, "object_living_room"),
    Bedroom(R.drawable.ava_08, R.string.tutorial_type_10, "object_bedroom"),
    Kitchen(R.drawable.ava_14, R.string.tutorial_type_7, "object_kitchen"),
    Bathroom(R.drawable.ava_07, R.string.tutorial_type_8, "object_bathroom"),
    DiningRoom(R.drawable.ava_09, R.string.tutorial_type_9, "object_dining_room"),
    ChildrenBedroom(R.drawable.ava_12, R.string.tutorial_type_11, "object_children_bedroom"),
    Shopping(R.drawable.ava_18, R.string.tutorial_type_13, "object_shopping"),
    Playground(R.drawable.ava_17, R.string.tutorial_type_14, "object_playground"),
    Car(R.drawable.ava_11, R.string.tutorial_type_15, "object_car"),
    WC(R.drawable.ava_19, R.string.tutorial_type_16, "object_wc"),
    /**
     * The only constant with no user-property key, so code reading userProperty must handle null
     * for it.
     */
    Other(R.drawable.ava_06, R.string.tutorial_type_6, null);

    companion object {
        /**
         * Builds a new mutable list on every call, so a caller may add or remove entries without
         * touching the enum or other callers.
         */
        fun valuesForEditor(): MutableList<ProfileType> {
            return mutableListOf(House, LivingRoom, Bedroom, Kitchen, Bathroom, Other)
        }
    }

    /**
     * Reads the profile_avatars string array; the result is the same whichever constant it is
     * called on.
     */
    fun getAvas(context: Context): List<String> {
        return context.resources.getStringArray(R.array.profile_avatars).toList()
    }
}
