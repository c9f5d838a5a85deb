/*
 * Drives the main screen list as four event sections (missed, upcoming, history, without date) on
 * top of the history adapter's section handling. reload fills missed, upcoming and history from
 * the database in that order and hides any that come back empty. Row actions (complete,
 * reschedule, delete) change the event, then either reorder it within its section or reload the
 * sections for its old and new status. Most header taps narrow the shared history filter and show
 * the menu tab; the without-date header opens the tasks screen instead.
 */
package com.meldaro.diaries.components.adapters

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.DateHelper
import com.meldaro.diaries.badge.Pagination
import com.meldaro.diaries.badge.UiUtils
import com.meldaro.diaries.filters.EventFilter
import com.meldaro.diaries.components.interfaces.callbacks.EventActionListener
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.navigation.list.TasksFragment
import java.util.Calendar
import java.util.Date

class MainMultiSectionAdapter(context: Context) : HistoryAdapter(context), EventActionListener {

    private var missedSection: Section
    private var upcomingSection: Section
    private var historySection: Section
    private var withoutDateSection: Section

    private val withoutDateAction: () -> Unit

    /**
     * Rewrites the shared history filter in place. Selected ids are always cleared. When the
     * current profile is -1, the profile set becomes every stored profile id; otherwise it holds
     * just the id from the two-argument lookup. The context must be a MainActivity or the final
     * cast throws.
     */
    private fun applyFilter(withReminders: Boolean, withEvents: Boolean, from: Date?, to: Date?) {
        historyFilter.reminders = withReminders
        historyFilter.events = withEvents
        historyFilter.from = from
        historyFilter.to = to
        historyFilter.selectedIds.clear()
        historyFilter.profileIds.clear()
        val profileId = AppPreferences.getCurrentProfileId(context)
        // -1 stands for all profiles
        if (profileId == -1L) {
            historyFilter.profileIds.addAll(HelperFactory.getHelper().getProfiles().map { it.id })
        } else {
            historyFilter.profileIds.add(AppPreferences.getCurrentProfileId(context, true))
        }
        (context as MainActivity).showMenuTab()
    }

    /**
     * True only while the current profile id is -1, the all-profiles value that applyFilter also
     * checks.
     */
    override fun hasMultipleProfiles(): Boolean = AppPreferences.getCurrentProfileId(context) == -1L

    /**
     * showAvatar follows hasMultipleProfiles, so rows show the avatar only while all profiles (-1)
     * are listed.
     */
    private fun updateAvatarVisibility() {
        missedSection.showAvatar = hasMultipleProfiles()
        upcomingSection.showAvatar = hasMultipleProfiles()
        historySection.showAvatar = hasMultipleProfiles()
    }

    init {

        // Upcoming header: events only, from the start of today with no upper bound.
        upcomingSection = Section(
                context.getString(R.string.main_list_upcoming),
                callback = this,
                headerClick = {
                    applyFilter(
                            withReminders = false,
                            withEvents = true,
                            from = DateHelper.startOfDay(Calendar.getInstance()).time,
                            to = null
                    )
                }
        )
        // Missed header: events only, with no lower bound and up to the end of today.
        missedSection = Section(
                context.getString(R.string.main_list_missed),
                callback = this,
                headerClick = {
                    applyFilter(
                            withReminders = false,
                            withEvents = true,
                            from = null,
                            to = DateHelper.setEndOfDay(Calendar.getInstance()).time
                    )
                }
        )

        // Used as the header action, so tapping the without-date header switches screens rather
        // than filtering.
        withoutDateAction = NavigateToTasksAction(context)

        withoutDateSection = Section(
                context.getString(R.string.main_list_without_date),
                callback = this,
                headerClick = withoutDateAction
        )
        // History header: reminders only, with no date bounds.
        historySection = Section(
                context.getString(R.string.main_list_history),
                callback = this,
                headerClick = {
                    applyFilter(
                            withReminders = true,
                            withEvents = false,
                            from = null,
                            to = null
                    )
                }
        )
    }

    /**
     * Sections are cleared and showAvatar is refreshed before binding, so bound sections carry the
     * current flag. The without-date section is never bound here.
     */
    public override fun reload() {
        removeAllSections()
        updateAvatarVisibility()
        bindSections(missedSection, upcomingSection, historySection)
        notifyDataSetChanged()
    }

    /**
     * Each section's event list is replaced, not merged. The section is added even when empty,
     * only marked invisible, and the order of the arguments sets the order in which sections are
     * added.
     */
    private fun bindSections(vararg sections: Section) {
        for (section in sections) {
            val eventsList = loadSectionEvents(section)
            section.events.clear()
            section.events.addAll(eventsList)
            section.setVisible(eventsList.isNotEmpty())
            addSection(section)
        }
    }

    /**
     * The status is read before the flag flips because the old status picks the section to
     * refresh. For example, unchecking a Completed event reloads history and also whichever
     * section its new status maps to.
     */
    override fun toggleCompleted(event: Event) {
        val oldEventStatus = event.status
        event.isEventCompleted = !event.isEventCompleted
        onEventStatusChanged(event, oldEventStatus, event.status)
    }

    /**
     * Completed events get a new completion date; all others are deferred. If the status is
     * unchanged, the event stays in its section: it is saved, the section is re-sorted, and the
     * row is moved from its old index to its new one, then rebound. A status change goes through
     * onEventStatusChanged instead.
     */
    override fun rescheduleEvent(event: Event, date: Date) {
        val oldEventStatus = event.status
        if (event.isEventCompleted) {
            event.completed = date
        } else {
            event.defer(date)
        }

        if (oldEventStatus == event.status) {
            val helper = HelperFactory.getHelper()
            helper.updateEvent(event)
            val section = sectionFor(event.status)
            val eventIndex = section.events.indexOf(event)
            // The flag passed is true only for the history section.
            section.sortEvents(section == historySection)
            val newEventIndex = section.events.indexOf(event)
            notifyItemMovedInSection(section, eventIndex, newEventIndex)
            notifyItemChangedInSection(section, newEventIndex)
        } else {
            onEventStatusChanged(event, oldEventStatus, event.status)
        }
    }

    /**
     * Removes the row from its section and hides the section if that left it empty. The snackbar's
     * undo shows the section again if needed and puts the event back at the index captured here.
     * The context must be an Activity holding the container view.
     */
    override fun deleteEvent(event: Event) {
        val section = sectionFor(event.status)
        val position = section.events.indexOf(event)
        section.events.remove(event)
        notifyItemRemovedFromSection(section, position)
        if (section.events.isEmpty()) {
            val sectionIndex = getSectionPosition(section)
            section.setVisible(false)
            notifySectionChangedToInvisible(section, sectionIndex)
        }
        UiUtils.showDeletedSnackbar((context as Activity).findViewById<FrameLayout>(R.id.container), event, object : View.OnClickListener {
            override fun onClick(view: View) {
                if (!section.isVisible()) {
                    section.setVisible(true)
                    notifySectionChangedToVisible(section)
                }
                section.events.add(position, event)
                notifyItemInsertedInSection(section, position)
            }
        })
    }

    /**
     * Saves the event, then reloads the old and new status sections from the database. The
     * without-date section is skipped as a target, since reload never binds it, but it is still
     * reloaded when it is the old section.
     */
    override fun onEventStatusChanged(event: Event, oldStatus: EventStatus, newStatus: EventStatus) {
        HelperFactory.getHelper().updateEvent(event)
        val oldEventSection = sectionFor(oldStatus)
        val newEventSection = sectionFor(newStatus)
        oldEventSection.updateEvents(loadSectionEvents(oldEventSection))
        if (newEventSection != withoutDateSection) {
            newEventSection.updateEvents(loadSectionEvents(newEventSection))
        }
    }

    /**
     * Picks a query by comparing the section with the four fields. History ignores the shared
     * header filter and builds a fresh one with events off and only the profile from the
     * two-argument lookup. Any other section throws.
     */
    private fun loadSectionEvents(section: Section): MutableList<Event> {
        val profileId = AppPreferences.getCurrentProfileId(context)
        return if (section == upcomingSection) {
            HelperFactory.getHelper().getUpcomingEvents(profileId).toMutableList()
        } else if (section == missedSection) {
            HelperFactory.getHelper().getMissedEvents(profileId).toMutableList()
        } else if (section == withoutDateSection) {
            HelperFactory.getHelper().getEventsWithoutDate(profileId, 10L).toMutableList()
        } else if (section == historySection) {
            val filter = EventFilter()
            filter.profileIds.clear()
            filter.events = false
            filter.to = null
            filter.profileIds.add(AppPreferences.getCurrentProfileId(context, true))
            HelperFactory.getHelper().getHistoryEvents(filter, Pagination(5L)).toMutableList()
        } else {
            throw IllegalArgumentException("Unsupported section")
        }
    }

    /**
     * Scheduled and Deferred both land in upcoming. Any status not listed throws, so a new status
     * value needs a case here before events with it reach these actions.
     */
    private fun sectionFor(status: EventStatus): Section {
        return when (status) {
            EventStatus.Missed -> missedSection
            EventStatus.Scheduled, EventStatus.Deferred -> upcomingSection
            EventStatus.Completed -> historySection
            EventStatus.WithoutDate -> withoutDateSection
            else -> throw IllegalArgumentException("Unsupported event status: " + status)
        }
    }

    /**
     * Header action for the without-date section. It casts the stored context to MainActivity on
     * each tap, so it throws if the adapter was built with any other context.
     */
    private class NavigateToTasksAction(private val context: Context) : () -> Unit {

        override fun invoke() {
            (context as MainActivity).switchSection(
                    TasksFragment(),
                    2,
                    R.id.navigation_tasks,
                    AppPreferences.getCurrentProfileId(context)
            )
        }
    }
}
