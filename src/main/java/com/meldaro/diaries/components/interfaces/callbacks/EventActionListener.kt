/*
 * Callbacks for Event actions: delete, edit, reschedule to a due date, toggle completion, and
 * status changes reported with the old and new status.
 */
package com.meldaro.diaries.components.interfaces.callbacks

import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.enums.EventStatus
import java.util.Date

interface EventActionListener {

    fun deleteEvent(event: Event)

    fun editEvent(event: Event)

    fun rescheduleEvent(event: Event, dueDate: Date)

    fun onEventStatusChanged(event: Event, oldStatus: EventStatus, newStatus: EventStatus)

    fun toggleCompleted(event: Event)
}
