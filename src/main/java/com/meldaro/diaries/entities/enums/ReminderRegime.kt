/*
 * Repeat modes for a reminder, each tied to the radio button that selects it, so a checked button
 * id maps back to its mode.
 */
package com.meldaro.diaries.entities.enums

import android.content.Context
import com.meldaro.diaries.R

/**
 * Type when repeating reminder
 */
enum class ReminderRegime(private val textId: Int, var radioButtonId: Int) {
    Once(R.string.reminder_regime_1, R.id.edit_reminder_regime_once),
    EveryDay(R.string.reminder_regime_1, R.id.edit_reminder_regime_everyday),
    CertainDays(R.string.reminder_regime_2, R.id.edit_reminder_regime_certaindays),
    Period(R.string.reminder_regime_3, R.id.edit_reminder_regime_period),
    Cycle(R.string.reminder_regime_4, R.id.edit_reminder_regime_cycle);

    companion object {
        /**
         * first throws NoSuchElementException when no constant holds the id, so pass only ids of
         * these buttons.
         */
        fun getByRadioButtonId(id: Int) = values().first { it.radioButtonId == id }
    }

    fun getTitle(context: Context): String = context.getString(textId)
}
