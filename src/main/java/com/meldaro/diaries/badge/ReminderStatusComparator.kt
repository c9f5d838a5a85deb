/*
 * Orders reminders so that Active ones come first. Any two non-Active statuses compare as equal,
 * so the stable Collections.sort keeps their input order.
 */
package com.meldaro.diaries.badge

import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.entities.enums.ReminderStatus
import java.util.Comparator

internal object ReminderStatusComparator : Comparator<Reminder> {
    override fun compare(o1: Reminder, o2: Reminder): Int {
        return compareStatus(o1, o2)
    }

    private fun compareStatus(r1: Reminder, r2: Reminder): Int {
        val s1 = r1.status
        val s2 = r2.status
        if (s1 == s2)
            return 0
        if (s1 == ReminderStatus.Active)
            return -1
        return if (s2 == ReminderStatus.Active) 1 else 0
    }
}
