/*
 * Wraps TimePickerDialog so picking a time keeps the day of the given Date and reports the result
 * through TimeSetListener; the picker opens at that date's hour and minute, using the system
 * 24-hour setting.
 */
package com.meldaro.diaries.ui.dialogs

import android.app.TimePickerDialog
import android.content.Context
import android.text.format.DateFormat
import com.meldaro.diaries.badge.DateHelper
import java.util.Calendar
import java.util.Date

class TimePickerFactory (private val listener: TimeSetListener) {

    interface TimeSetListener {
        fun onTimeChanged(time: Date)
    }

    fun show(context: Context, date: Date) {
        createDialog(context, date).show()
    }

    fun createDialog(context: Context, date: Date): TimePickerDialog {
        val calendar = Calendar.getInstance()
        calendar.time = date
        DateHelper.clearSeconds(calendar)
        return TimePickerDialog (context,
                TimePickerDialog.OnTimeSetListener { view, hour, minute ->
                    if (view.isShown) {
                        // Only hour and minute change on the captured calendar: a date at 14:05
                        // with 9:30 picked becomes 9:30 on the same day.
                        calendar.set(Calendar.HOUR_OF_DAY, hour)
                        calendar.set(Calendar.MINUTE, minute)
                        listener.onTimeChanged(calendar.time)
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(context))

    }
}
