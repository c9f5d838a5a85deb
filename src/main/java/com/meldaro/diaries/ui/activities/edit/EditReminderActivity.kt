package com.meldaro.diaries.ui.activities.edit

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.AppCompatCheckBox
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.DateHelper
import com.meldaro.diaries.badge.UiUtils
import com.meldaro.diaries.components.adapters.CategoriesAdapter
import com.meldaro.diaries.components.adapters.PeriodAdapter
import com.meldaro.diaries.components.adapters.ReminderTimeAdapter
import com.meldaro.diaries.components.interfaces.adapters.SpinnerSelectionListener
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Category
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.RegimeController
import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.entities.ReminderTime
import com.meldaro.diaries.entities.enums.DaysCountType
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.enums.Period
import com.meldaro.diaries.entities.enums.ReminderPeriod
import com.meldaro.diaries.entities.enums.ReminderRegime
import com.meldaro.diaries.entities.enums.ReminderStatus
import com.meldaro.diaries.logic.schedule.AlarmScheduler
import com.meldaro.diaries.logic.schedule.ReminderScheduler
import com.meldaro.diaries.ui.views.NDSpinner
import java.text.DateFormatSymbols
import java.util.Calendar

/**
 * Edits a reminder: its text, profile, category, start date, regime and times of day.
 *
 * Extras: "entity" edits a reminder, "entity_copy" starts a new copy of one, "without_date_event"
 * edits an undated task (only text, profile, category and comment), with "create_reminder" it
 * turns that task into a new reminder instead, and "add_task" starts a new undated task. A save
 * returns RESULT_OK with the saved reminder or task under "entity".
 */
class EditReminderActivity : EditEntityActivity<Reminder>() {

    /**
     * The undated task edited on this screen instead of a reminder.
     */
    private var task: Event? = null

    /**
     * The undated task that the new reminder replaces; it is deleted once the reminder is saved.
     */
    private var convertedTask: Event? = null

    /**
     * Holds the chosen start day; the entity receives it only when the form is collected.
     */
    private val startCalendar = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        val reminder = intent.getSerializableExtra("entity") as? Reminder
        val copy = intent.getSerializableExtra("entity_copy") as? Reminder
        val event = intent.getSerializableExtra("without_date_event") as? Event
        // An edited reminder takes precedence over a copy, and a copy over a new one.
        entity = when {
            reminder != null -> reminder
            copy != null -> copyOf(copy)
            else -> newReminder()
        }
        // With create_reminder the task only seeds the new reminder's fields; the task itself is
        // not edited.
        if (event != null && intent.getBooleanExtra("create_reminder", false)) {
            convertedTask = event
            entity.text = event.text
            entity.profile = event.profile
            entity.category = event.category
            entity.comment = event.comment
        } else if (event != null) {
            task = event
        } else if (intent.getBooleanExtra("add_task", false)) {
            // A new task has no date; its creation date is now.
            task = Event(status = EventStatus.WithoutDate, creationDate = Calendar.getInstance().time)
        }
        // Throws if the reminder arrives without a start date.
        startCalendar.time = entity.startDate!!
        // The entity and the task must be set before super.onCreate, which shows them.
        super.onCreate(savedInstanceState)
    }

    override fun getLayoutId() = R.layout.activity_edit_reminder

    override fun getClazz() = Reminder::class.java

    /**
     * On the task form the reminder is only a blank holder, so the task decides the title.
     */
    override fun getNewTitle(): Int {
        val task = task ?: return R.string.activity_reminder_new
        return if (task.isNew) R.string.activity_task_new else R.string.activity_task_edit
    }

    override fun getEditTitle() = R.string.activity_reminder_edit

    override fun getDeleteMessage() = getString(R.string.delete_reminder_warning)

    override fun showEntity(entity: Reminder) {
        initProfileSpinner()
        initCategorySpinner(true, true)

        val task = task
        if (task != null) {
            // The task form hides every reminder field and skips the rest of the setup, so those
            // views are never filled.
            setVisible(R.id.edit_reminder_layout, false)
            showCommonFields(task.isNew, task.text, task.profile, task.category, task.comment)
            return
        }
        // A copy or a converted task fills the form from the entity; only a fresh reminder takes
        // the default category.
        showCommonFields(entity.isNew && !entity.isCopy && convertedTask == null,
                entity.text, entity.profile, entity.category, entity.comment)

        showStartDate()
        findViewById<TextView>(R.id.edit_date).setOnClickListener {
            DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, day ->
                startCalendar.set(year, month, day)
                showStartDate()
            }, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH),
                    startCalendar.get(Calendar.DAY_OF_MONTH)).show()
        }

        val controller = entity.regimeController
        for (regime in ReminderRegime.values()) {
            // Once and EveryDay share a regime title, so Once is labelled as a single reminder
            findViewById<RadioButton>(regime.radioButtonId).text =
                    if (regime == ReminderRegime.Once) getString(ReminderPeriod.Once.titleResId) else regime.getTitle(this)
        }
        val regimeGroup = findViewById<RadioGroup>(R.id.edit_reminder_regime)
        regimeGroup.check(controller.regime.radioButtonId)
        regimeGroup.setOnCheckedChangeListener { _, checkedId -> showRegime(ReminderRegime.getByRadioButtonId(checkedId)) }

        val daysLayout = findViewById<LinearLayout>(R.id.edit_reminder_days_of_week)
        val weekdays = DateFormatSymbols.getInstance().shortWeekdays
        // Index 1 is Monday and 7 is Sunday, as DateHelper.getDayOfWeekIndex counts them
        for (index in 1..7) {
            val dayBox = AppCompatCheckBox(this)
            // shortWeekdays is indexed by Calendar constants (SUNDAY = 1, MONDAY = 2), so index 1
            // reads slot 2 and index 7 reads slot 1.
            dayBox.text = weekdays[if (index == 7) Calendar.SUNDAY else index + 1]
            // daysOfWeek stores the chosen indices as decimal digits; for example, Monday,
            // Wednesday and Sunday give 137.
            dayBox.isChecked = controller.daysOfWeek.toString().contains(index.toString())
            daysLayout.addView(dayBox, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }

        showCount(R.id.edit_reminder_days_period, controller.daysPeriod)
        initDaysCountTypeSpinner(R.id.edit_reminder_days_period_type, controller.daysPeriodType)
        showCount(R.id.edit_reminder_days_count, controller.daysCount)
        initDaysCountTypeSpinner(R.id.edit_reminder_days_count_type, controller.daysCountType)

        // Shows four times per row.
        findViewById<RecyclerView>(R.id.edit_reminder_times).layoutManager = GridLayoutManager(this, 4)
        showTimes()
        val periodSpinner = findViewById<Spinner>(R.id.edit_reminder_period)
        periodSpinner.adapter = PeriodAdapter(this, Period.values().map { Period.AdaptablePeriod(this, it) })
        UiUtils.selectSpinnerItemById(periodSpinner, controller.reminderTime.period.position.toLong())
        periodSpinner.onItemSelectedListener = object : SpinnerSelectionListener() {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                val reminderTime = entity.regimeController.reminderTime
                val period = (adapterView.getItemAtPosition(position) as Period.AdaptablePeriod).period
                // The first call reports the period already shown, whose times are kept
                if (reminderTime.period != period) {
                    reminderTime.period = period
                    // A changed period resets the times; showTimes then builds a new adapter for
                    // them.
                    reminderTime.updateEvery(null, null)
                    showTimes()
                }
            }
        }

        findViewById<CheckBox>(R.id.edit_reminder_auto_prolong).isChecked = entity.autoProlong
        findViewById<CheckBox>(R.id.edit_reminder_show_alarm).isChecked = entity.showAlarm
        // Visibility is set here for the stored regime, because the listener was attached after
        // check() and only covers later changes.
        showRegime(controller.regime)
    }

    private fun showCommonFields(isBlank: Boolean, text: String?, profile: Profile?, category: Category?, comment: String?) {
        val categorySpinner = findViewById<NDSpinner>(R.id.edit_category)
        if (isBlank) {
            // A new entry starts in the category of the latest event
            UiUtils.selectSpinnerItemById(categorySpinner, HelperFactory.getHelper().getLastCategoryId())
        } else {
            UiUtils.selectSpinnerItem(findViewById<NDSpinner>(R.id.edit_profile), profile)
            UiUtils.selectSpinnerItem(categorySpinner, category)
            UiUtils.setTextWithoutHintAnimation(findViewById<EditText>(R.id.edit_title), text)
            UiUtils.setTextWithoutHintAnimation(findViewById<EditText>(R.id.edit_comment), comment)
        }
    }

    private fun showStartDate() {
        findViewById<TextView>(R.id.edit_date).text = DateHelper.formatDateWithYear(this, startCalendar.time)
    }

    private fun showCount(id: Int, count: Int) {
        // Zero or less shows an empty field, which readCount rejects unless it is filled in.
        findViewById<EditText>(id).setText(if (count > 0) count.toString() else "")
    }

    private fun initDaysCountTypeSpinner(id: Int, selected: DaysCountType) {
        val spinner = findViewById<Spinner>(id)
        spinner.adapter = object : PeriodAdapter<DaysCountType>(this, DaysCountType.values().toList()) {
            override fun getLabel(item: DaysCountType): String {
                return context.getString(item.titleId)
            }
        }
        // Selecting by ordinal works because the adapter lists values() in declaration order.
        spinner.setSelection(selected.ordinal)
    }

    /**
     * A new adapter is needed whenever the reminder time is reset, because it copies the times.
     */
    private fun showTimes() {
        val times = findViewById<RecyclerView>(R.id.edit_reminder_times)
        times.adapter = ReminderTimeAdapter(times, entity.regimeController.reminderTime)
    }

    private fun showRegime(regime: ReminderRegime) {
        val once = regime == ReminderRegime.Once
        setVisible(R.id.edit_reminder_days_of_week, regime == ReminderRegime.CertainDays)
        setVisible(R.id.edit_reminder_step_layout, regime == ReminderRegime.Period || regime == ReminderRegime.Cycle)
        // Cycle has a step but no duration; Once has neither.
        setVisible(R.id.edit_reminder_duration_layout, !once && regime != ReminderRegime.Cycle)
        // A single reminder has one time and is never prolonged
        setVisible(R.id.edit_reminder_period, !once)
        setVisible(R.id.edit_reminder_auto_prolong, !once)
        if (once) {
            // Once uses the single-time period.
            UiUtils.selectSpinnerItemById(findViewById<Spinner>(R.id.edit_reminder_period), Period.Once.position.toLong())
        }
    }

    private fun setVisible(id: Int, visible: Boolean) {
        findViewById<View>(id).visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The text is required only when no category names the entry.
     */
    private fun isTitleValid(): Boolean {
        return selectedCategory() != null || validateTitle()
    }

    private fun selectedCategory(): Category? {
        val categorySpinner = findViewById<NDSpinner>(R.id.edit_category)
        // The cast assumes the adapter holds only CategorySection items.
        val category = (categorySpinner.selectedItem as CategoriesAdapter.CategorySection).category
        // id -2 marks the "no category" entry
        return if (category.id == -2L) null else category
    }

    private fun selectedProfile(): Profile {
        return findViewById<NDSpinner>(R.id.edit_profile).selectedItem as Profile
    }

    private fun readText(id: Int): String {
        return findViewById<EditText>(id).text.toString()
    }

    /**
     * Reads a count of units that must lie between 1 and the unit's limit; otherwise marks the
     * field and returns null.
     */
    private fun readCount(id: Int, type: DaysCountType): Int? {
        val field = findViewById<EditText>(id)
        val count = field.text.toString().toIntOrNull()
        // Rejects "0", non-digits, an empty field, and any value above type.limit.
        if (count == null || count < 1 || count > type.limit) {
            field.error = getString(R.string.error_field_required)
            return null
        }
        return count
    }

    private fun selectedDaysCountType(id: Int): DaysCountType {
        return findViewById<Spinner>(id).selectedItem as DaysCountType
    }

    override fun collectEntity(entity: Reminder): Boolean {
        if (!isTitleValid()) return false

        val controller = entity.regimeController
        val regime = ReminderRegime.getByRadioButtonId(findViewById<RadioGroup>(R.id.edit_reminder_regime).checkedRadioButtonId)
        if (regime == ReminderRegime.CertainDays) {
            val daysLayout = findViewById<LinearLayout>(R.id.edit_reminder_days_of_week)
            // Digits in weekday order; for example, Monday and Friday give "15", stored as 15.
            var days = ""
            for (index in 1..7) {
                if ((daysLayout.getChildAt(index - 1) as CheckBox).isChecked) days += index
            }
            if (days.isEmpty()) {
                (daysLayout.getChildAt(0) as CheckBox).error = getString(R.string.error_field_required)
                return false
            }
            controller.daysOfWeek = days.toInt()
        }
        if (regime == ReminderRegime.Period || regime == ReminderRegime.Cycle) {
            val type = selectedDaysCountType(R.id.edit_reminder_days_period_type)
            controller.daysPeriod = readCount(R.id.edit_reminder_days_period, type) ?: return false
            controller.daysPeriodType = type
        }
        if (regime == ReminderRegime.Once) {
            // One day, so the reminder ends on its start day
            controller.daysCount = 1
            controller.daysCountType = DaysCountType.Days
        } else if (regime != ReminderRegime.Cycle) {
            val type = selectedDaysCountType(R.id.edit_reminder_days_count_type)
            controller.daysCount = readCount(R.id.edit_reminder_days_count, type) ?: return false
            controller.daysCountType = type
        }
        // The times marked as duplicates by ReminderTimeAdapter must be changed first
        val dates = controller.reminderTime.getDates()
        // Duplicates make the set smaller than the list; for example, 08:00 and 08:00 give 1
        // against 2.
        if (dates.toSet().size != dates.size) {
            Snackbar.make(findViewById<View>(R.id.edit_reminder_times), R.string.edit_reminder_duplicate_times,
                    Snackbar.LENGTH_LONG).show()
            return false
        }
        // The regime is written only after every check has passed.
        controller.regime = regime

        entity.text = readText(R.id.edit_title)
        entity.profile = selectedProfile()
        entity.category = selectedCategory()
        entity.comment = readText(R.id.edit_comment)
        entity.startDate = startCalendar.time
        // Once is never prolonged, whatever the hidden checkbox holds.
        entity.autoProlong = regime != ReminderRegime.Once && findViewById<CheckBox>(R.id.edit_reminder_auto_prolong).isChecked
        entity.showAlarm = findViewById<CheckBox>(R.id.edit_reminder_show_alarm).isChecked
        if (regime == ReminderRegime.Once) {
            // The single event is scheduled at time1 itself, so it takes the start day
            val reminderTime = controller.reminderTime
            val time = DateHelper.toCalendar(reminderTime.time1!!)
            // Seconds are cleared so the event falls on the minute; a time1 of 09:30 and a start
            // day D give D at 09:30.
            val day = DateHelper.clearSeconds(DateHelper.toCalendar(startCalendar.time))
            day.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY))
            day.set(Calendar.MINUTE, time.get(Calendar.MINUTE))
            reminderTime.time1 = day.time
        }
        return true
    }

    /**
     * Saved in the order the rows refer to each other: reminder time, regime, reminder; then the
     * events are laid out and the next alarm is set.
     */
    override fun saveEntity(entity: Reminder) {
        val isNew = entity.isNew
        val helper = HelperFactory.getHelper()
        // The end date is worked out again from the start, counting the prolongations anew
        entity.autoProlongCount = 0
        // Derived from the start date and regime, so it is computed after collectEntity has set
        // them.
        entity.completeDate = entity.calculateEndDate()
        helper.createOrUpdate(entity.regimeController.reminderTime, ReminderTime::class.java)
        helper.createOrUpdate(entity.regimeController, RegimeController::class.java)
        super.saveEntity(entity)
        // Past days get (missed) events only for a new reminder; an edited one keeps its history
        ReminderScheduler(entity).createEvents(isNew)
        entity.checkIsCompleted()
        // The converted task is deleted only after the reminder and its events are saved; if a
        // save throws, the task stays.
        convertedTask?.let { helper.deleteEvent(it) }
        // Re-armed so the next alarm takes the new events into account.
        AlarmScheduler().scheduleNext(this, false)
    }

    /**
     * The task form saves the undated task and returns it instead of the reminder.
     */
    override fun onSave() {
        // Without a task, the base class saves the reminder.
        val task = task ?: return super.onSave()
        if (!isTitleValid()) return

        task.text = readText(R.id.edit_title)
        task.profile = selectedProfile()
        task.category = selectedCategory()
        task.comment = readText(R.id.edit_comment)
        HelperFactory.getHelper().updateWithoutDate(task)
        setResult(Activity.RESULT_OK, Intent().putExtra("entity", task))
        finish()
    }

    override fun deleteEntity() {
        HelperFactory.getHelper().deleteReminder(entity)
        // Re-armed so the next alarm no longer counts the deleted reminder.
        AlarmScheduler().scheduleNext(this, false)
    }

    /**
     * A copy gets new rows for its regime and times, and starts active and unprolonged.
     */
    private fun copyOf(source: Reminder): Reminder {
        val controller = source.regimeController
        val time = controller.reminderTime
        val timeCopy = ReminderTime(time.period)
        // listOfNotNull packs the set times together and drops empty slots.
        timeCopy.updateFromList(listOfNotNull(time.time1, time.time2, time.time3, time.time4, time.time5, time.time6,
                time.time7, time.time8, time.time9, time.time10, time.time11, time.time12))
        val controllerCopy = RegimeController(controller.regime, controller.daysCount, controller.daysCountType,
                controller.daysOfWeek, controller.daysPeriod, controller.daysPeriodType, timeCopy)
        // copy keeps the other fields, including startDate, text and profile.
        return source.copy(regimeController = controllerCopy, completeDate = null, autoProlongCount = 0,
                status = ReminderStatus.Active, isCopy = true)
    }

    /**
     * Starts now, every day for a month, at the default time.
     */
    private fun newReminder(): Reminder {
        // Seconds are cleared so the start falls on a whole minute.
        val reminder = Reminder(startDate = DateHelper.clearSeconds(Calendar.getInstance()).time)
        reminder.regimeController.daysCount = 1
        reminder.regimeController.daysCountType = DaysCountType.Months
        reminder.regimeController.daysPeriod = 1
        return reminder
    }
}
