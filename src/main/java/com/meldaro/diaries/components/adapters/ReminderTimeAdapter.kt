/*
 * Shows a reminder's times as a list of tappable rows and writes edits back into the ReminderTime.
 * The adapter works on its own copy of the dates. Each time picked through TimePickerFactory
 * updates that copy or the ReminderTime, then tells the RecyclerView which rows to redraw. In
 * periodic mode only the end rows can be edited: the last time is snapped onto the period grid and
 * the whole list is rebuilt from ReminderTime. Otherwise each row is edited on its own, and rows
 * that share a time get an invalid background.
 */
package com.meldaro.diaries.components.adapters

import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.DateHelper
import com.meldaro.diaries.entities.ReminderTime
import com.meldaro.diaries.ui.dialogs.TimePickerFactory
import java.util.Calendar
import java.util.Date

/**
 * The view is used only as the anchor for the Snackbar shown when a time is adjusted.
 */
class ReminderTimeAdapter(private val view: View,
                          private val reminderTime: ReminderTime) : RecyclerView.Adapter<ReminderTimeAdapter.TimeViewHolder>() {
    /**
     * Copied into a new list, so row edits don't change the list returned by getDates. Changes
     * reach reminderTime only through updateFromList or updateEvery.
     */
    private val dates: MutableList<Date> = ArrayList(reminderTime.getDates())
    /**
     * When true, rows are greyed out, lose their text background and are made non-clickable.
     */
    private var isReadOnly = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_reminder_time, parent, false)
        return TimeViewHolder(view)
    }

    override fun onBindViewHolder(holder: TimeViewHolder, position: Int) {
        (holder.itemView.findViewById<View>(R.id.item_time) as TextView).text = DateHelper.formatDateNoMidnight(holder.itemView.context, dates[position])
        if (isReadOnly) {
            (holder.itemView.findViewById<View>(R.id.item_time) as TextView)
                    .setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.icon_gray_light))
            (holder.itemView.findViewById<View>(R.id.item_time) as TextView).background = null
            holder.itemView.isClickable = false
        } else {
            (holder.itemView.findViewById<View>(R.id.item_time) as TextView)
                    .setTextColor(ContextCompat.getColor(holder.itemView.context, android.R.color.tab_indicator_text))
            if (reminderTime.period.every) {
                // In periodic mode only the first and the last time can be edited
                if (position == 0 || position == dates.size - 1) {
                    holder.itemView.setBackgroundResource(backgroundFor(position))
                    // The callbacks read holder.adapterPosition at click time rather than the
                    // bound position, because the row may have moved since it was bound.
                    holder.itemView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            val picker = TimePickerFactory(object : TimePickerFactory.TimeSetListener {
                                override fun onTimeChanged(date: Date) {
                                    val firstDate: Date
                                    val secondDate: Date
                                    // Editing the first row keeps the old last time, and editing
                                    // the last row keeps the first time. The first time is used
                                    // exactly, and only the last is snapped.
                                    if (holder.adapterPosition == 0) {
                                        firstDate = date
                                        secondDate = dates[dates.size - 1]
                                    } else {
                                        firstDate = dates[0]
                                        secondDate = date
                                    }
                                    val fixedDate = adjustDate(firstDate, secondDate)
                                    reminderTime.updateEvery(firstDate, fixedDate)

                                    // The list is rebuilt from reminderTime because moving an end
                                    // shifts every time in between, so all rows are redrawn.
                                    dates.clear()
                                    dates.addAll(ArrayList(reminderTime.getDates()))
                                    notifyDataSetChanged()
                                }
                            })
                            picker.show(holder.itemView.context, dates[holder.adapterPosition])
                        }
                    })
                } else {
                    // Middle rows get no background and lose their click listener, since a
                    // recycled holder may still carry one from an end row.
                    holder.itemView.setBackgroundResource(0)
                    holder.itemView.setOnClickListener(null)
                }
            } else {
                holder.itemView.setBackgroundResource(backgroundFor(position))
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        val picker = TimePickerFactory(object : TimePickerFactory.TimeSetListener {
                            override fun onTimeChanged(date: Date) {
                                val index = holder.adapterPosition
                                val prevDate = dates.removeAt(index)
                                dates.add(index, date)
                                // The whole list, with the new time in place, is written back to
                                // reminderTime.
                                reminderTime.updateFromList(dates)
                                // Refresh the items whose duplicate state may have changed
                                for (i in 0 until dates.size) {
                                    val loopDate = dates[i]
                                    // For example, changing [08:00, 12:00, 08:00] at index 2 to
                                    // 12:00 also redraws index 0, which is no longer duplicated,
                                    // and index 1, which now is.
                                    if (i != index && (loopDate == prevDate || loopDate == date)) {
                                        notifyItemChanged(i)
                                    }
                                }
                                notifyItemChanged(index)
                            }
                        })
                        picker.show(holder.itemView.context, dates[holder.adapterPosition])
                    }
                })
            }
        }
    }

    // Moves the second time onto the period grid that starts at the first time, choosing the nearest step
    private fun adjustDate(firstDate: Date, secondDate: Date): Date {
        val date1 = Calendar.getInstance()
        date1.time = firstDate

        val date2 = Calendar.getInstance()
        date2.time = secondDate
        // A second time earlier than the first is moved one day forward, so the loop below can
        // step toward it.
        if (date2.before(date1)) {
            date2.add(Calendar.DAY_OF_MONTH, 1)
        }
        // Steps the first time forward by the period until it reaches or passes the second,
        // leaving date1 on the first grid point at or after date2.
        while (date2.after(date1)) {
            date1.add(Calendar.HOUR_OF_DAY, reminderTime.period.amount)
        }
        // Example with a 4-hour period from 08:00: a last time of 15:00 steps date1 to 16:00,
        // giving diffFuture 1 hour and diffPast 3 hours, so 16:00 is returned. A last time of
        // 09:00 stops at 12:00, giving diffFuture 3 hours and diffPast 1 hour, so one step back,
        // 08:00, is returned.
        if (date1.time != date2.time) {
            Snackbar.make(view, R.string.regime_time_adjusted, Snackbar.LENGTH_LONG).show()
            val diffFuture = date1.timeInMillis - date2.timeInMillis
            val diffPast = reminderTime.period.amount * 60 * 60 * 1000 - diffFuture
            // On a tie the earlier grid point is chosen.
            return if (diffFuture < diffPast) {
                date1.time
            } else {
                date1.add(Calendar.HOUR_OF_DAY, -reminderTime.period.amount)
                date1.time
            }
        } else {
            // The time already lies on the grid, so the unchanged second date is returned, without
            // the one-day shift.
            return secondDate
        }
    }

    /**
     * Marks a row invalid when any other row holds an equal Date. For example, in [08:00, 12:00,
     * 08:00] rows 0 and 2 get background_time_invalid and row 1 gets the normal background. Each
     * call makes one pass over the list.
     */
    private fun backgroundFor(position: Int): Int {
        val date = dates[position]
        for (i in 0 until dates.size) {
            if (i != position && date == dates[i]) {
                return R.drawable.background_time_invalid
            }
        }
        return R.drawable.background_time
    }

    override fun getItemCount(): Int {
        return dates.size
    }

    class TimeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
