/*
 * Saves the tutorial's profile items through ProfileSaveTask and gives each saved profile a fixed
 * set of starter reminders chosen by its type. onProfileSaved switches on the type and calls
 * createReminderOnce or createReminderTwiceADay with preset texts, Long codes, regimes, periods,
 * times and start offsets. onReminderSaved clears showAlarm on each reminder it is given, and
 * getDefaultProfileName prefers the type's title when one is set.
 */
package com.meldaro.diaries.ui.activities.tutorial

import android.content.Context

import com.meldaro.diaries.R
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.entities.enums.DaysCountType
import com.meldaro.diaries.entities.enums.ProfileType
import com.meldaro.diaries.entities.enums.ReminderRegime

import java.util.Calendar

/**
 * profiles and callback go straight to ProfileSaveTask; this class only overrides three of its
 * hooks.
 */
class TutorialProfilesSaveTask(
        context: Context,
        private val profiles: List<ProfileItem>,
        private val callback: () -> Unit
) : ProfileSaveTask(context, profiles, callback) {

    /**
     * Each branch pairs a string resource text with fixed schedule values; clock times come from
     * buildTodayTime, and weekday-based starts come from daysUntilWeekday.
     */
    override fun onProfileSaved(profile: Profile) {
        // A profile without a type gets no preset reminders
        when (profile.type ?: return) {
            ProfileType.House -> {
                // House and Flat share these presets; only the floor-washing time (20:30 vs 20:15)
                // and the watering duration (daysCount) differ, and House also adds lawn cutting.
                var text = getStringResource(R.string.tutorial_default_event_wipe_dust)
                // Dusting and floor washing share every schedule value except the Long code and
                // the time, so both start on the same Thursday-based offset.
                createReminderOnce(profile, text, 2L,
                        ReminderRegime.CertainDays,
                        daysCount = 1, regimeCountType = DaysCountType.Months,
                        daysPeriod = 1,
                        regimePeriodType = DaysCountType.Weeks,
                        daysOfWeek = 4,
                        time1 = buildTodayTime(20, 0),
                        startDayOffset = daysUntilWeekday(Calendar.THURSDAY))

                text = getStringResource(R.string.tutorial_default_event_wash_floor)
                createReminderOnce(profile, text, 4L,
                        ReminderRegime.CertainDays,
                        daysCount = 1, regimeCountType = DaysCountType.Months,
                        daysPeriod = 1,
                        regimePeriodType = DaysCountType.Weeks,
                        daysOfWeek = 4,
                        time1 = buildTodayTime(20, 30),
                        startDayOffset = daysUntilWeekday(Calendar.THURSDAY))

                // No startDayOffset is passed, so createReminderOnce's default applies; watering
                // repeats every three days (daysPeriod 3 with Days).
                text = getStringResource(R.string.tutorial_default_event_water_flowers)
                createReminderOnce(profile, text, 18L,
                        ReminderRegime.Period,
                        daysCount = 1, regimeCountType = DaysCountType.Months,
                        daysPeriod = 3,
                        regimePeriodType = DaysCountType.Days,
                        time1 = buildTodayTime(21, 0))

                text = getStringResource(R.string.tutorial_default_event_pay_bills)
                // Bills repeat monthly under the Period regime, with a fixed startDayOffset of 4
                // rather than a weekday-based one.
                createReminderOnce(profile, text, 30L,
                        ReminderRegime.Period,
                        daysCount = 12, regimeCountType = DaysCountType.Months,
                        daysPeriod = 1,
                        regimePeriodType = DaysCountType.Months,
                        time1 = buildTodayTime(19, 30),
                        startDayOffset = 4)

                text = getStringResource(R.string.tutorial_default_event_cut_lawn)
                // Lawn cutting appears only here and in Garden; House repeats it with a one-month
                // period and daysCount 12, Garden with a seven-day period and daysCount 1.
                createReminderOnce(profile, text, 17L,
                        ReminderRegime.CertainDays,
                        daysCount = 12, regimeCountType = DaysCountType.Months,
                        daysPeriod = 1,
                        regimePeriodType = DaysCountType.Months,
                        daysOfWeek = 6,
                        time1 = buildTodayTime(12, 0),
                        startDayOffset = daysUntilWeekday(Calendar.SATURDAY))
            }
            // The same four reminders as House, in the same order, without lawn cutting.
            ProfileType.Flat -> {
                var text = getStringResource(R.string.tutorial_default_event_wipe_dust)
                createReminderOnce(profile, text, 2L,
                        ReminderRegime.CertainDays,
                        daysCount = 1, regimeCountType = DaysCountType.Months,
                        daysPeriod = 1,
                        regimePeriodType = DaysCountType.Weeks,
                        daysOfWeek = 4,
                        time1 = buildTodayTime(20, 0),
                        startDayOffset = daysUntilWeekday(Calendar.THURSDAY))

                text = getStringResource(R.string.tutorial_default_event_wash_floor)
                createReminderOnce(profile, text, 4L,
                        ReminderRegime.CertainDays,
                        daysCount = 1, regimeCountType = DaysCountType.Months,
                        daysPeriod = 1,
                        regimePeriodType = DaysCountType.Weeks,
                        daysOfWeek = 4,
                        time1 = buildTodayTime(20, 15),
                        startDayOffset = daysUntilWeekday(Calendar.THURSDAY))

                text = getStringResource(R.string.tutorial_default_event_water_flowers)
                // daysCount is 12 here against 1 in House, with the same three-day period.
                createReminderOnce(profile, text, 18L,
                        ReminderRegime.Period,
                        daysCount = 12, regimeCountType = DaysCountType.Months,
                        daysPeriod = 3,
                        regimePeriodType = DaysCountType.Days,
                        time1 = buildTodayTime(21, 0))

                text = getStringResource(R.string.tutorial_default_event_pay_bills)
                createReminderOnce(profile, text, 30L,
                        ReminderRegime.Period,
                        daysCount = 12, regimeCountType = DaysCountType.Months,
                        daysPeriod = 1,
                        regimePeriodType = DaysCountType.Months,
                        time1 = buildTodayTime(19, 30),
                        startDayOffset = 4)
            }
            // A single monthly cleaning reminder at 16:00, with no start offset passed.
            ProfileType.Waterpool -> {
                val text = getStringResource(R.string.tutorial_default_event_clean_pool)
                createReminderOnce(profile, text, 8L,
                        ReminderRegime.Period,
                        daysCount = 12, regimeCountType = DaysCountType.Months,
                        daysPeriod = 1,
                        regimePeriodType = DaysCountType.Months,
                        time1 = buildTodayTime(16, 0))
            }
            // Garage and Other share the sort-out text and Long code 1; Garage repeats with a
            // one-week period at 12:00, Other with a seven-day period at 11:00.
            ProfileType.Garage -> {
                val text = getStringResource(R.string.tutorial_default_event_sort_out)
                createReminderOnce(profile, text, 1L,
                        ReminderRegime.CertainDays,
                        daysCount = 1, regimeCountType = DaysCountType.Months,
                        daysPeriod = 1,
                        regimePeriodType = DaysCountType.Weeks,
                        daysOfWeek = 6,
                        time1 = buildTodayTime(12, 0),
                        startDayOffset = daysUntilWeekday(Calendar.SATURDAY))
            }
            ProfileType.Garden -> {
                var text = getStringResource(R.string.tutorial_default_event_water_flowers)
                // Only time1 is set, with time2 passed as null, and no regime or period values are
                // given, unlike every other reminder in this task.
                createReminderTwiceADay(profile, text, 18L,
                        time1 = buildTodayTime(20, 30),
                        time2 = null)

                text = getStringResource(R.string.tutorial_default_event_cut_lawn)
                createReminderOnce(profile, text, 17L,
                        ReminderRegime.CertainDays,
                        daysCount = 1, regimeCountType = DaysCountType.Months,
                        daysPeriod = 7,
                        regimePeriodType = DaysCountType.Days,
                        daysOfWeek = 6,
                        time1 = buildTodayTime(12, 0),
                        startDayOffset = daysUntilWeekday(Calendar.SATURDAY))
            }
            ProfileType.Other -> {
                val text = getStringResource(R.string.tutorial_default_event_sort_out)
                createReminderOnce(profile, text, 1L,
                        ReminderRegime.CertainDays,
                        daysCount = 1, regimeCountType = DaysCountType.Months,
                        daysPeriod = 7,
                        regimePeriodType = DaysCountType.Days,
                        daysOfWeek = 6,
                        time1 = buildTodayTime(11, 0),
                        startDayOffset = daysUntilWeekday(Calendar.SATURDAY))
            }
        }
    }

    /**
     * showAlarm is cleared on every reminder passed in, whatever its profile type.
     */
    override fun onReminderSaved(reminder: Reminder) {
        reminder.showAlarm = false
    }

    /**
     * Uses the type's title resource when a type is set and the parent's default otherwise; the
     * null check comes before the !! dereference.
     */
    override fun getDefaultProfileName(profile: Profile, context: Context): String {
        return if (profile.type != null) {
            getStringResource(profile.type!!.titleRes)
        } else super.getDefaultProfileName(profile, context)
    }
}
