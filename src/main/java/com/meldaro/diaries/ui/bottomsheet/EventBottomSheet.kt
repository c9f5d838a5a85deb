/*
 * Shows a bottom sheet of actions for one Event read from the "entity" argument: it displays the
 * title, time and notes, and wires the complete, defer, edit, delete and create-reminder rows.
 * Most rows dismiss the sheet and then pass the event to the EventActionListener set through
 * setListener. For undated events, the edit and create-reminder rows start EditReminderActivity
 * directly instead. Which rows appear and which labels they carry depend on the status, on
 * completion, and on whether a schedule or reminder is set.
 */
package com.meldaro.diaries.ui.bottomsheet

import android.content.Intent
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.DateHelper
import com.meldaro.diaries.badge.StringChecks
import com.meldaro.diaries.components.interfaces.callbacks.EventActionListener
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.ui.activities.edit.EditReminderActivity

import java.io.Serializable
import java.util.Calendar
import java.util.Date

class EventBottomSheet : BaseBottomSheetDialog() {
    override val layoutResId: Int
        get() = R.layout.bottom_sheet_event
    /**
     * May stay null; then every action that goes through the listener only dismisses the sheet.
     */
    private var listener: EventActionListener? = null

    fun setListener(listener: EventActionListener?){
        this.listener = listener
    }

    fun getListener(): EventActionListener? = listener

    override fun initContentView(contentView: View) {
        contentView.setBackgroundColor(ContextCompat.getColor(context!!, R.color.background))
        // The non-null cast throws if the argument is missing, so callers have to always put an
        // Event under this key.
        val event = arguments?.get("entity") as Event

        val title = contentView.findViewById<TextView>(R.id.bottom_sheet_event_title)
        title.text = event.title

        // Time text: empty for undated events. Otherwise it is the schedule, followed by " | " and
        // the completion time when the event is completed, or the completion time alone when there
        // is no schedule. For example, a completed scheduled event shows both dates joined by the
        // separator.
        val time = if (event.status == EventStatus.WithoutDate)
            ""
        else {
            var s = ""
            if (event.schedule != null) {
                s = DateHelper.formatDateNoMidnight(context!!, event.schedule!!)

                if (event.isEventCompleted) {
                    s += " | "
                    s += DateHelper.formatDateNoMidnight(context!!, event.completed!!)
                }
            } else {
                // Relies on completed being set for any dated event that has no schedule.
                s = DateHelper.formatDateNoMidnight(context!!, event.completed!!)
            }

            s
        }

        contentView.findViewById<TextView>(R.id.bottom_sheet_event_time)
            .text = time

        // Undated events get a create-reminder row and an edit row. Both open EditReminderActivity
        // with the event, and only the create row adds the create_reminder flag.
        if (event.status == EventStatus.WithoutDate) {
            contentView.findViewById<LinearLayout>(R.id.bottom_sheet_event_create_reminder)
                .visibility = View.VISIBLE

            contentView.findViewById<LinearLayout>(R.id.bottom_sheet_event_create_reminder)
                .setOnClickListener{
                    val intent = Intent(context, EditReminderActivity::class.java)
                    intent.putExtra("without_date_event", event as Serializable)
                    intent.putExtra("create_reminder", true)
                    context!!.startActivity(intent)
                    dismissAllowingStateLoss()
                }

            contentView.findViewById<TextView>(R.id.bottom_sheet_event_edit_text)
                .setText(R.string.activity_task_edit)

            contentView.findViewById<LinearLayout>(R.id.bottom_sheet_event_edit)
                .setOnClickListener{
                    val intent = Intent(context, EditReminderActivity::class.java)
                    intent.putExtra("without_date_event", event as Serializable)
                    context!!.startActivity(intent)
                    dismissAllowingStateLoss()
                }
        } else {
            contentView.findViewById<LinearLayout>(R.id.bottom_sheet_event_create_reminder)
                .visibility = View.GONE

            // For dated events, completed ones keep the edit row with the layout's own label.
            // Pending ones show that row only when a reminder exists, relabelled as reminder edit.
            if (event.isEventCompleted) {
                contentView.findViewById<LinearLayout>(R.id.bottom_sheet_event_edit)
                    .setOnClickListener {
                        dismissAllowingStateLoss()
                        listener?.editEvent(event)
                    }
            } else {
                if (event.reminder == null) {
                    contentView.findViewById<LinearLayout>(R.id.bottom_sheet_event_edit)
                        .visibility = View.GONE
                } else {
                    contentView.findViewById<TextView>(R.id.bottom_sheet_event_edit_text)
                        .setText(R.string.activity_reminder_edit)

                    contentView.findViewById<LinearLayout>(R.id.bottom_sheet_event_edit)
                        .setOnClickListener {
                            dismissAllowingStateLoss()
                            listener?.editEvent(event)
                        }
                }
            }
        }

        // notes
        if (StringChecks.isNotBlank(event.comment)) {
            contentView.findViewById<TextView>(R.id.event_bottom_sheet_notes).visibility = View.VISIBLE
            contentView.findViewById<TextView>(R.id.event_bottom_sheet_notes)
                .text = event.comment
        } else {
            // The event's own comment takes priority, and the reminder's comment is the fallback.
            // With neither, the notes view keeps the visibility set in the layout.
            if (event.reminder != null && StringChecks.isNotBlank(event.reminder!!.comment)) {
                contentView.findViewById<TextView>(R.id.event_bottom_sheet_notes).visibility = View.VISIBLE
                contentView.findViewById<TextView>(R.id.event_bottom_sheet_notes)
                    .text = event.reminder!!.comment
            }
        }

        // Label choice: pending gives complete, completed without a schedule gives uncomplete, and
        // completed with a schedule gives return to reminder. All three labels lead to
        // toggleCompleted.
        val completeText =
            if (!event.isEventCompleted)
                R.string.event_action_complete
            else {
                if (event.schedule == null) {
                    R.string.event_action_uncomplete
                } else
                    R.string.event_action_return_reminder
            }

        contentView.findViewById<TextView>(R.id.bottom_sheet_event_complete_text)
            .text = getString(completeText)

        // Completed events show change time instead of defer on the same row, which opens the same
        // picker.
        contentView.findViewById<TextView>(R.id.bottom_sheet_event_defer_text)
            .setText(if (event.isEventCompleted)
                R.string.event_action_change_time
            else
                R.string.event_action_defer)

        contentView.findViewById<LinearLayout>(R.id.bottom_sheet_event_complete).setOnClickListener {
            // complete event
            dismissAllowingStateLoss()
            listener?.toggleCompleted(event)
        }

        // Deferring needs a dated event with a schedule; otherwise the row is hidden.
        if (event.status != EventStatus.WithoutDate && event.schedule != null) {
            contentView.findViewById<LinearLayout>(R.id.bottom_sheet_event_defer).setOnClickListener {
                // defer
                dismissAllowingStateLoss()

                // The picker is built after the sheet is dismissed and is shown through the
                // hosting activity's fragment manager. Its OK callback reads listener at click
                // time.
                val dateFragment = SwitchDateTimeDialogFragment
                    .newInstance(
                        getString(R.string.event_action_defer),
                        getString(R.string.dialog_button_ok),
                        getString(R.string.dialog_button_cancel)
                    )

                // Assign values
                dateFragment.set24HoursMode(DateHelper.is24HourFormat(context!!))
                dateFragment.setAlertStyle(R.style.MyDialogTheme)

                val defaultDate = if (event.status == EventStatus.WithoutDate) {
                    val calendar = Calendar.getInstance()
                    calendar.time
                } else
                    if (event.isEventCompleted) event.completed else event.schedule

                // The picker starts at the completion time for completed events and at the
                // schedule otherwise.
                dateFragment.setDefaultDateTime(defaultDate)

                // Set listener
                dateFragment.setOnButtonClickListener(object : SwitchDateTimeDialogFragment.OnButtonClickListener {
                    override fun onPositiveButtonClick(date: Date) { listener?.rescheduleEvent(event, date) }

                    // Cancel leaves the event unchanged, and the sheet is already gone.
                    override fun onNegativeButtonClick(date: Date) { }
                })

                // Show
                dateFragment.show(activity?.supportFragmentManager, "dialog_time")
            }
        } else {
            contentView.findViewById<LinearLayout>(R.id.bottom_sheet_event_defer).visibility = View.GONE
        }

        // Delete is always available, whatever the status; it dismisses the sheet and then hands
        // the event to the listener.
        contentView.findViewById<LinearLayout>(R.id.bottom_sheet_event_delete).setOnClickListener {
            // delete
            dismissAllowingStateLoss()
            listener?.deleteEvent(event)
        }
    }
}
