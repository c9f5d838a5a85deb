/*
 * Models a diary event persisted with ORMLite, with foreign links to its category, reminder and
 * profile that are loaded automatically. Dates are stored as formatted strings and the status enum
 * by name, falling back to Scheduled for unknown names. Deferring an event or toggling its
 * completion recomputes the status from the schedule compared with the current time. isTheSame
 * compares two events field by field and links by id only, so it can detect edits.
 */
package com.meldaro.diaries.entities

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.meldaro.diaries.entities.enums.EventStatus
import java.util.Calendar
import java.util.Date

data class Event(
        @DatabaseField(columnName = "category_id",
                defaultValue = "-1",
                foreign = true,
                foreignAutoRefresh = true)
        var category: Category? = null,

        @DatabaseField(columnName = "reminder_id",
                defaultValue = "-1",
                foreign = true,
                foreignAutoRefresh = true)
        var reminder: Reminder? = null,

        @DatabaseField(columnName = "profile_id",
                defaultValue = "-1",
                foreign = true,
                foreignAutoRefresh = true)
        var profile: Profile? = null,

        @DatabaseField(dataType = DataType.ENUM_STRING, unknownEnumName = "Scheduled")
        var status: EventStatus = EventStatus.Scheduled,

        @DatabaseField
        var text: String? = null,

        @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
        var schedule: Date? = null,

        @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
        var completed: Date? = null,

        @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
        var creationDate: Date? = null,

        @DatabaseField(columnName = "show_alarm")
        var showAlarm: Boolean = true,

        @DatabaseField(columnName = "position")
        var position: Int = 0,

        @DatabaseField
        var comment: String? = null,

        var modified: Boolean = false
) : Entity() {

    /**
     * A blank or null text falls back to the category name, or to an empty string without a
     * category.
     */
    val title: String
        get() {
            return if (text.isNullOrBlank()) {
                category?.name ?: ""
            } else {
                text!!
            }
        }


    /**
     * Shifts from the current schedule, not from now: 09:00 deferred by 30 gives 09:30, and defer
     * then decides between Missed and Deferred.
     */
    fun deferByMinutes(minutes: Int) {
        val calendar = Calendar.getInstance()
        calendar.time = schedule
        calendar.add(Calendar.MINUTE, minutes)
        val postponeDate = calendar.time
        defer(postponeDate)
    }

    /**
     * A date already in the past marks the event Missed; otherwise it becomes Deferred.
     */
    fun defer(date: Date) {
        schedule = date
        status = if (schedule!!.before(Calendar.getInstance().time)) {
            EventStatus.Missed
        } else {
            EventStatus.Deferred
        }
    }

    /**
     * Setting true stamps the completion time. Setting false clears it and restores Missed for a
     * past schedule, Scheduled for a future one, or WithoutDate when there is no schedule.
     */
    var isEventCompleted: Boolean
        get() = status == EventStatus.Completed
        set(isCompleted) {
            if (isCompleted) {
                status = EventStatus.Completed
                completed = Calendar.getInstance().time
            } else {
                status = schedule?.let {
                    if (it.before(Calendar.getInstance().time)) {
                        EventStatus.Missed
                    } else {
                        EventStatus.Scheduled
                    }
                } ?: EventStatus.WithoutDate
                completed = null
            }
        }

    /**
     * Returns false for a null argument. Category, reminder and profile are matched by id alone,
     * so changes inside those objects are ignored.
     */
    fun isTheSame(other: Event?): Boolean {
        return other?.let {
            return Entity.isTheSameId(this, it) &&
                    text == it.text
                    && position == it.position
                    && status == it.status
                    && comment == it.comment
                    && showAlarm == it.showAlarm
                    && schedule == it.schedule
                    && completed == it.completed
                    && creationDate == it.creationDate
                    && Entity.isTheSameId(category, it.category)
                    && Entity.isTheSameId(reminder, it.reminder)
                    && Entity.isTheSameId(profile, it.profile)
                    && modified == it.modified
        } ?: false

    }

}
