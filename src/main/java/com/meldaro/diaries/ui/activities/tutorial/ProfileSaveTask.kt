/*
 * Saves the tutorial's profile items to the database on a background thread, replacing any
 * profiles already stored, and writes each chosen photo to app storage as an avatar file. After
 * each profile is stored, the onProfileSaved hook lets a subclass add its own setup, usually
 * reminders built with createReminderOnce or createReminderTwiceADay. Those helpers fill in a
 * Reminder and its regime, pass it to onReminderSaved, then store its time, controller and
 * reminder rows in that order and schedule its events. The callback runs on the UI thread once the
 * task finishes or is cancelled.
 */
package com.meldaro.diaries.ui.activities.tutorial

import android.content.Context
import android.os.AsyncTask
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.BitmapSaver
import com.meldaro.diaries.badge.DateHelper
import com.meldaro.diaries.badge.Logger
import com.meldaro.diaries.badge.StringChecks
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Category
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.RegimeController
import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.entities.ReminderTime
import com.meldaro.diaries.entities.enums.DaysCountType
import com.meldaro.diaries.entities.enums.Period
import com.meldaro.diaries.entities.enums.ProfileType
import com.meldaro.diaries.entities.enums.ReminderRegime
import com.meldaro.diaries.logic.analytics.AnalyticsTracker
import com.meldaro.diaries.logic.schedule.ReminderScheduler
import java.io.File
import java.util.Calendar
import java.util.Date

abstract class ProfileSaveTask internal constructor(
    private val context: Context,
    private val profiles: List<ProfileItem>,
    private val callback: () -> Unit
) :
    AsyncTask<Void, Void, Void?>() {
    protected override fun doInBackground(vararg params: Void?): Void? {
        // Stored profiles are deleted only when there is something to replace them; an empty list
        // leaves the database unchanged and only triggers the callback.
        if (profiles.isNotEmpty()) {
            // Every stored profile is removed first, so the saved list replaces the old profiles
            // rather than adding to them.
            HelperFactory.getHelper().deleteAll(Profile::class.java)
            for (item in profiles) {
                // A missing type is reported to analytics as Other; the item's own type field is
                // left as it is.
                val type = item.type ?: ProfileType.Other
                AnalyticsTracker.setProfileProperty(context, type, true)

                if (StringChecks.isNullOrBlank(item.name)) {
                    item.name = getDefaultProfileName(item, context)
                }
                // The avatar name below reads item.id after this insert, which is why the photo is
                // handled only after the profile is created.
                HelperFactory.getHelper().create(item, Profile::class.java)
                if (item.photo != null) {
                    // For example, a profile with id 5 gets the file name "ava_5" inside filesDir.
                    item.avatar = "ava_" + item.id
                    val file = File(context.filesDir, item.avatar)
                    try {
                        BitmapSaver.saveBitmap(item.photo!!, file)
                    } catch (e: Exception) {
                        Logger.logThrowable(e)
                    }

                    // A second write is needed because the avatar field was set after the profile
                    // row was first created.
                    HelperFactory.getHelper().update(item, Profile::class.java)
                }
                // The hook runs once the profile row exists, so reminders a subclass creates here
                // can refer to it.
                onProfileSaved(item)
            }
        }
        return null
    }

    protected open fun getDefaultProfileName(profile: Profile, context: Context): String {
        return context.getString(R.string.default_profile_name)
    }

    abstract fun onProfileSaved(profile: Profile)

    abstract fun onReminderSaved(reminder: Reminder)

    /**
     * Cancellation and normal completion both end in the same callback, so the caller hears back
     * on either path.
     */
    protected override fun onCancelled() {
        callback()
    }

    protected override fun onPostExecute(result: Void?) {
        callback()
    }

    // Returns 7 when today is already the requested weekday
    protected fun daysUntilWeekday(weekday: Int): Int {
        val calendar = Calendar.getInstance()
        if (calendar.get(Calendar.DAY_OF_WEEK) == weekday) {
            return 7
        }
        var res = 0
        // The loop steps forward one day at a time, for example from Monday to Wednesday in two
        // steps, giving 2.
        while (calendar.get(Calendar.DAY_OF_WEEK) != weekday) {
            res++
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }
        return res
    }

    protected fun createReminderTwiceADay(
        profile: Profile,
        text: String,
        categoryId: Long,
        time1: Date,
        time2: Date? = null,
        autoProlong: Boolean = true,
        comment: String? = null) {
        // Despite its name, this sets up an everyday reminder lasting one month.
        createReminderOnce(profile, text, categoryId, ReminderRegime.EveryDay, 1,
            DaysCountType.Months, time1 = time1, time2 = time2, autoProlong = autoProlong, comment = comment)
    }

    /**
     * Defaults describe a single-day Period regime with no category, starting today,
     * auto-prolonged and showing an alarm; callers override only what differs.
     */
    protected fun createReminderOnce(
        profile: Profile,
        text: String,
        categoryId: Long = -1L,
        regime: ReminderRegime = ReminderRegime.Period,
        daysCount: Int = 1,
        regimeCountType: DaysCountType = DaysCountType.Days,
        daysPeriod: Int = 0,
        regimePeriodType: DaysCountType = DaysCountType.Days,
        daysOfWeek: Int = 0,
        time1: Date,
        time2: Date? = null,
        time3: Date? = null,
        startDayOffset: Int = 0,
        autoProlong: Boolean = true,
        showAlarm: Boolean = true,
        comment: String? = null) {
        val reminder = buildReminder(profile, text, comment, categoryId, startDayOffset, autoProlong, showAlarm)
        reminder.regimeController.regime = regime
        reminder.regimeController.daysCount = daysCount
        reminder.regimeController.daysCountType = regimeCountType
        reminder.regimeController.daysPeriod = daysPeriod
        reminder.regimeController.daysPeriodType = regimePeriodType
        reminder.regimeController.daysOfWeek = daysOfWeek
        // The number of times set decides the period. A time3 means Thrice even if time2 is null,
        // time2 alone means Twice, and otherwise it is Once.
        var period = Period.Once
        if (time3 != null) {
            period = Period.Thrice
        } else {
            if (time2 != null) {
                period = Period.Twice
            }
        }
        reminder.regimeController.reminderTime.period = period
        reminder.regimeController.reminderTime.time1 = time1
        reminder.regimeController.reminderTime.time2 = time2
        reminder.regimeController.reminderTime.time3 = time3
        // The hook sees the fully configured reminder before it is stored and scheduled, so
        // changes made there are saved.
        onReminderSaved(reminder)
        saveReminder(reminder)
    }

    private fun buildReminder(
        profile: Profile, text: String?,
        comment: String?,
        categoryId: Long,
        startDayOffset: Int,
        autoProlong: Boolean,
        showAlarm: Boolean
    ): Reminder {
        val reminder = Reminder()
        reminder.profile = profile
        reminder.text = text
        reminder.comment = comment
        // The value -1 stands for no category; any other id is loaded from the database.
        reminder.category =
            if (categoryId == -1L) null else HelperFactory.getHelper().get(Category::class.java, categoryId)
        // The start is the current moment with seconds cleared, moved by startDayOffset days.
        // Calendar rolls the month over, so an offset of 2 on the 30th of a 31-day month gives the
        // 1st.
        val calendar = DateHelper.clearSeconds(Calendar.getInstance())
        calendar.add(Calendar.DAY_OF_MONTH, startDayOffset)
        reminder.startDate = calendar.time
        reminder.showAlarm = showAlarm
        reminder.autoProlong = autoProlong
        return reminder
    }

    private fun saveReminder(reminder: Reminder) {
        // The end date is worked out from the finished regime before anything is written.
        reminder.completeDate = reminder.calculateEndDate()
        // Each object is created before the one holding it: the reminder time, then the controller
        // that owns it, then the reminder that owns the controller.
        HelperFactory.getHelper().create(reminder.regimeController.reminderTime, ReminderTime::class.java)
        HelperFactory.getHelper().create(reminder.regimeController, RegimeController::class.java)
        HelperFactory.getHelper().create(reminder, Reminder::class.java)
        // Events are scheduled only after the reminder row exists.
        ReminderScheduler(reminder).createEvents(true)
    }

    /**
     * The result is always today. For example, (8, 30) gives today at 08:30 even when that time
     * has already passed.
     */
    protected fun buildTodayTime(hour: Int, minute: Int): Date {
        val calendar = DateHelper.clearSeconds(Calendar.getInstance())
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        return calendar.time
    }

    protected fun getStringResource(resId: Int): String {
        return context.getString(resId)
    }
}
