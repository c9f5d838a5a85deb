/*
 * Lets the user create or edit an event record: its text, comment, profile, optional category and
 * a date and time picked through a SwitchDateTimeDialogFragment. One Calendar field holds the
 * chosen moment: the pickers write it, refreshDateTimeViews shows it and readEvent copies it into
 * the entity. Reading the form always marks the event completed at that moment. Saving stores the
 * event through the base class and then asks AlarmScheduler to schedule the next alarm.
 */
package com.meldaro.diaries.ui.activities.edit

import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.DateHelper
import com.meldaro.diaries.badge.UiUtils
import com.meldaro.diaries.components.adapters.CategoriesAdapter
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.logic.schedule.AlarmScheduler
import com.meldaro.diaries.ui.views.NDSpinner
import java.util.Calendar
import java.util.Date

class EditEventActivity : EditEntityActivity<Event>() {
    /**
     * Shared picked moment. It starts at the current time passed through DateHelper.clearSeconds,
     * and bindEvent replaces it with the completion time of an existing completed event.
     */
    private val calendar = DateHelper.clearSeconds(Calendar.getInstance())

    override fun collectEntity(entity: Event) = readEvent(entity)
    override fun showEntity(entity: Event) = bindEvent(entity)
    override fun saveEntity(entity: Event) = saveEvent(entity)
    override fun getClazz() = Event::class.java
    override fun getDeleteMessage() = getString(R.string.delete_event_warning)

    /**
     * Wires up the spinners, the title hint and both picker listeners, and fills the fields for an
     * existing event. It ends by showing the calendar value in the date and time views, which
     * happens for new events too.
     */
    fun bindEvent(entity: Event) {
        initProfileSpinner()
        initCategorySpinner(true, true)

        val textInputLayout = findViewById<TextInputLayout>(R.id.edit_title_input)
        textInputLayout.hint = getString(R.string.common_details)

        findViewById<TextView>(R.id.edit_date).setOnClickListener( object : View.OnClickListener {
            override fun onClick(view: View) {
                val dialog = SwitchDateTimeDialogFragment.newInstance(getString(R.string.event_action_defer), 
                        getString(R.string.dialog_button_ok), getString(R.string.dialog_button_cancel))
                // Both the date and time fields open the same picker, starting at the current
                // calendar value. The only difference is the view the picker starts at.
                dialog.setAlertStyle(R.style.MyDialogTheme)
                dialog.set24HoursMode(DateHelper.is24HourFormat(this@EditEventActivity))
                dialog.setDefaultDateTime(calendar.time)
                dialog.startAtCalendarView()
                dialog.setOnButtonClickListener(object : SwitchDateTimeDialogFragment.OnButtonClickListener {
                    override fun onPositiveButtonClick(date: Date) {
                        setCalendarDate(date)
                    }

                    // Cancelling leaves the calendar and both views unchanged.
                    override fun onNegativeButtonClick(date: Date) {
                    }
                })
                // Both pickers are shown under the same fragment tag.
                dialog.show(supportFragmentManager, "dialog_time")
            }
        })

        findViewById<TextView>(R.id.edit_time).setOnClickListener( object : View.OnClickListener {
            override fun onClick(view: View) {
                val dialog = SwitchDateTimeDialogFragment.newInstance(getString(R.string.event_action_defer), getString(R.string.dialog_button_ok), getString(R.string.dialog_button_cancel))
                dialog.setAlertStyle(R.style.MyDialogTheme)
                dialog.set24HoursMode(DateHelper.is24HourFormat(this@EditEventActivity))
                dialog.setDefaultDateTime(calendar.time)
                dialog.startAtTimeView()
                dialog.setOnButtonClickListener(object : SwitchDateTimeDialogFragment.OnButtonClickListener {
                    override fun onPositiveButtonClick(date: Date) {
                        setCalendarDate(date)
                    }

                    override fun onNegativeButtonClick(date: Date) {
                    }
                })
                dialog.show(supportFragmentManager, "dialog_time")
            }
        })

        if (!entity.isNew) {
            val profileSpinner = findViewById<NDSpinner>(R.id.edit_profile)
            UiUtils.selectSpinnerItem(profileSpinner, entity.profile)
            val categorySpinner = findViewById<NDSpinner>(R.id.edit_category)
            UiUtils.selectSpinnerItem(categorySpinner, entity.category)
            val titleText = findViewById<EditText>(R.id.edit_title)
            UiUtils.setTextWithoutHintAnimation(titleText, entity.text)
            val commentText = findViewById<EditText>(R.id.edit_comment)
            UiUtils.setTextWithoutHintAnimation(commentText, entity.comment)
            // Only a completed event moves the calendar, so editing any other event starts the
            // pickers at the current time.
            if (entity.isEventCompleted)
                calendar.time = entity.completed!!
            // events created from a reminder keep their profile and category
            if (entity.reminder != null) {
                val profileSpinner = findViewById<NDSpinner>(R.id.edit_profile)
                profileSpinner.isEnabled = false
                val categorySpinner = findViewById<NDSpinner>(R.id.edit_category)
                categorySpinner.isEnabled = false
            }
        }

        refreshDateTimeViews()
    }

    /**
     * Every accepted pick goes through here, so the stored moment and both text views stay in
     * step.
     */
    private fun setCalendarDate(date: Date) {
        calendar.time = date
        refreshDateTimeViews()
    }

    private fun refreshDateTimeViews() {
        val dateString = DateHelper.formatDateWithYear(this, calendar.time)
        val date = findViewById<TextView>(R.id.edit_date)
        date.text = dateString

        // Both views read only the calendar, so they always show the same moment, one as a date
        // with year and one through formatDateNoMidnight.
        val timeString = DateHelper.formatDateNoMidnight(this, calendar.time)
        val time = findViewById<TextView>(R.id.edit_time)
        time.text = timeString
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        var entity = intent.getSerializableExtra("entity") as? Event
        if (entity == null)
            entity = getClazz().newInstance()

        this.entity = entity

        super.onCreate(savedInstanceState)
    }

    /**
     * Returns false, leaving the entity untouched, only when the "no category" entry is selected
     * and validateTitle fails. When a real category is chosen, the title is stored without
     * validation.
     */
    fun readEvent(entity: Event): Boolean {
        val categorySpinner = findViewById<NDSpinner>(R.id.edit_category)
        val categorySection = categorySpinner.selectedItem as CategoriesAdapter.CategorySection
        val category = categorySection.category
        // id -2 marks the "no category" entry, which needs a title
        if (category.id == -2L && !validateTitle())
            return false

        val titleText = findViewById<EditText>(R.id.edit_title)
        val newTitle = titleText.text.toString()
        entity.text = newTitle
        val profileSpinner = findViewById<NDSpinner>(R.id.edit_profile)
        // The selected profile item must be a Profile, or the cast throws.
        entity.profile = profileSpinner.selectedItem as Profile
        entity.category = if (category.id == -2L) null else category
        // An existing event keeps its original schedule, and only a new one takes the picked
        // moment. For example, an event scheduled for 9:00 and saved with 10:30 picked keeps
        // schedule 9:00 and gets completed 10:30.
        entity.schedule = if (entity.isNew) calendar.time else entity.schedule
        entity.completed = calendar.time
        // Every event read here is set to Completed with showAlarm true, whatever its previous
        // status.
        entity.status = EventStatus.Completed
        entity.showAlarm = true

        val commentText = findViewById<EditText>(R.id.edit_comment)
        val newComment = commentText.text.toString()
        entity.comment = newComment
        return true
    }

    protected fun saveEvent(entity: Event) {
        super.saveEntity(entity)
        // Called only after super.saveEntity has returned, with false as the second argument.
        AlarmScheduler().scheduleNext(this, false)
    }

    override fun getLayoutId() = R.layout.activity_edit_event
    override fun getNewTitle() = R.string.activity_event_new
    override fun getEditTitle() = R.string.activity_event_edit

}
