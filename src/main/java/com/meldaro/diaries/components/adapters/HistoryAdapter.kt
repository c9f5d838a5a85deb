/*
 * Shows history events as a paged RecyclerView list with one section per day, and keeps those
 * sections in step as events are completed, rescheduled or deleted. A background SectionLoadTask
 * groups one page of events into day sections in sectionsByDate, keyed by start of day. On the
 * main thread it then appends them to the adapter, tagged by formatted date, adding a native ad
 * section whenever enough events have been loaded. The EventActionListener callbacks save each
 * change through the database helper and then move the event between sections with item-level
 * notifications; they fall back to reload() when the target day is not among the days just loaded.
 * Emptied sections are hidden rather than removed, and the filter in the companion object is
 * shared by every instance.
 */
package com.meldaro.diaries.components.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.appodeal.ads.native_ad.views.NativeAdViewNewsFeed
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.ContextUtils
import com.meldaro.diaries.badge.DateHelper
import com.meldaro.diaries.badge.Pagination
import com.meldaro.diaries.badge.UiUtils
import com.meldaro.diaries.filters.EventFilter
import com.meldaro.diaries.components.interfaces.callbacks.EventActionListener
import com.meldaro.diaries.components.event.EventViewHolder
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.logic.ads.AdManager
import com.meldaro.diaries.logic.notifications.RemoteConfigNotifier
import com.meldaro.diaries.ui.activities.edit.EditEventActivity
import com.meldaro.diaries.ui.activities.edit.EditReminderActivity
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import java.io.Serializable
import java.util.Date

open class HistoryAdapter(val context: Context) : SectionedRecyclerViewAdapter(), EventActionListener {
    /**
     * Most recent load task; cancelLoading only reaches this one.
     */
    private var loadTask: SectionLoadTask? = null
    /**
     * Last section filled by the loader; it is the one that carries the progress footer.
     */
    var currentSection: Section? = null
    /**
     * Page state shared with loadEvents: doInBackground reads its limit and sets complete, while
     * loadNextPage and reload change currentPage.
     */
    val paging = Pagination(30, 0)
    /**
     * Number of loaded events after which an ad section is appended; 0 turns ads off.
     */
    val pageLimit = RemoteConfigNotifier.historyEventsLimit
    /**
     * Events counted since the last ad; e.g. with pageLimit 20, day sections of 12 and 9 bring it
     * to 21, so an ad follows the second section and the count restarts at 0.
     */
    var loadedCount = 0

    // Default header click; a section with this value shows no "all" link.
    private val noOpClick: () -> Unit = {}

    /**
     * When false, bound rows are given the completed styling.
     */
    protected open val isCheckable: Boolean
        get() = true

    /**
     * Passed to setHasHeader of every section the loader creates.
     */
    protected open val isSectionCollapsible: Boolean
        get() = true

    /**
     * Day sections of the page being or last loaded, keyed by start of day. Each background load
     * clears it, so findSection only knows that page's days.
     */
    val sectionsByDate = mutableMapOf<Date, Section>()

    /**
     * More than one profile makes new sections show avatars.
     */
    protected open fun hasMultipleProfiles(): Boolean =
            HelperFactory.getHelper().getProfilesCount() > 1

    val isPagingComplete: Boolean
        get() = paging.complete

    var loading = false

    /**
     * Advances the page before loading, so loadEvents fetches the next one; does nothing once a
     * short page has marked paging complete.
     */
    fun loadNextPage() {
        if (!isPagingComplete) {
            paging.currentPage++
            startLoading()
        }
    }

    /**
     * Passed to sortEvents as its descending flag.
     */
    open val isExpanded: Boolean
        get() = true

    open fun reload() {
        paging.currentPage = 0
        paging.complete = false
        // Cancels the running task before the sections are cleared, so its results are not added
        // to the emptied list.
        cancelLoading()
        removeAllSections()
        loadedCount = 0
        sectionsByDate.clear()
        startLoading()
    }

    open fun startLoading() {
        // Stays true until a task reaches onPostExecute.
        loading = true
        loadTask = SectionLoadTask(this)
        ContextUtils.executeOnThreadPool(loadTask!!)
    }

    fun cancelLoading() {
        loadTask?.cancel(true)
    }

    /**
     * Runs on the background thread and reads the shared historyFilter and paging.
     */
    protected open fun loadEvents() = HelperFactory.getHelper().getHistoryEvents(historyFilter, paging)

    /**
     * An unscheduled event is saved and the whole list reloaded; a scheduled one goes through
     * refreshEvent, which saves it and moves it.
     */
    override fun toggleCompleted(event: Event) {
        if (event.schedule == null) {
            event.isEventCompleted = !event.isEventCompleted
            HelperFactory.getHelper().updateEvent(event)
            reload()
        } else {
            event.isEventCompleted = !event.isEventCompleted
            refreshEvent(event)
        }
    }

    /**
     * Completed events open EditEventActivity with the event itself; others reload their reminder
     * by id from the helper, so event.reminder must be set.
     */
    override fun editEvent(event: Event) {
        if (event.isEventCompleted) {
            val intent = Intent(context, EditEventActivity::class.java).apply {
                putExtra("entity", event as Serializable)
            }
            context.startActivity(intent)
        } else {
            val intent = Intent(context, EditReminderActivity::class.java).apply {
                val reminder = event.reminder!!
                putExtra("entity", HelperFactory.getHelper().get(Reminder::class.java, reminder.id) as Serializable)
            }
            context.startActivity(intent)
        }
    }

    private fun removeEvent(event: Event) {
        removeFromSection(event, findSectionContaining(event))
    }

    /**
     * The index is taken before removal so the removal notice points at the old row; the section
     * is hidden if this emptied it.
     */
    private fun removeFromSection(event: Event, section: Section?) {
        if (section != null) {
            val position = section.events.indexOf(event)
            section.events.remove(event)
            notifyItemRemovedFromSection(section, position)
            removeEmptySection(section)
        }
    }

    /**
     * The date that decides the section is the completion date, else the creation date for
     * unscheduled events, else the schedule. The non-null cast throws when no section has that
     * formatted-date tag.
     */
    private fun findSectionFor(event: Event): Section {
        return when {
            event.isEventCompleted ->
                getSection(DateHelper.formatDate(event.completed!!)) as Section
            event.schedule == null ->
                getSection(DateHelper.formatDate(event.creationDate!!)) as Section
            else ->
                getSection(DateHelper.formatDate(event.schedule!!)) as Section
        }
    }

    override fun rescheduleEvent(event: Event, date: Date) {
        // Read before the dates change, since findSectionFor reads those dates.
        val oldSection = findSectionFor(event)
        if (event.isEventCompleted) {
            event.completed = date
        } else {
            event.defer(date)
        }
        // A section already in the adapter with the new day's tag is used directly; otherwise
        // findSection returns null for a date outside the filter range, or throws when that day
        // was not in the last loaded page.
        var newSection: Section? = getSection(DateHelper.formatDate(date)) as Section?
        if (newSection == null) {
            try {
                newSection = findSection(date)
            } catch (e: IllegalStateException) {
                // The day of the event is not loaded yet, so the whole list is reloaded.
                HelperFactory.getHelper().updateEvent(event)
                reload()
                return
            }

        }
        moveEvent(event, oldSection, newSection)
    }

    /**
     * E.g. with filter.from on the 1st, a date on the 28th of the previous month returns null. A
     * date in range returns its loaded day section, and an unknown day throws
     * IllegalStateException so callers reload.
     */
    private fun findSection(date: Date): Section? {
        if ((historyFilter.from != null && date.before(historyFilter.from))
                || (historyFilter.to != null && date.after(historyFilter.to))) {
            return null
        }
        val dateKey = DateHelper.startOfDay(DateHelper.toCalendar(date)).time
        if (sectionsByDate.containsKey(dateKey)) {
            return sectionsByDate[dateKey]
        } else {
            throw IllegalStateException()
        }
    }

    /**
     * Saves the event first in every case, then updates the list. A null section means that side
     * lies outside the loaded, filtered range.
     */
    private fun moveEvent(event: Event, oldSection: Section?, newSection: Section?) {
        HelperFactory.getHelper().updateEvent(event)
        when {
            // Null => beyond the limited filter range.
            oldSection == null && newSection == null -> return
            // Both-null was handled above, so here the shared section is non-null; re-sorting may
            // shift the row, so a move and then a change are notified.
            oldSection == newSection -> {
                newSection!!
                val oldIndex = newSection.events.indexOf(event)
                newSection.sortEvents(isExpanded)
                val newIndex = newSection.events.indexOf(event)
                notifyItemMovedInSection(newSection, oldIndex, newIndex)
                notifyItemChangedInSection(newSection, newIndex)
            }
            else -> {
                if (oldSection != null) removeFromSection(event, oldSection)
                if (newSection != null) {
                    newSection.events.add(event)
                    newSection.sortEvents(isExpanded)
                    // A section that was hidden and now holds only this event is shown as a whole,
                    // so no separate item insert is notified.
                    if (!insertSectionIfNeeded(newSection)) {
                        notifyItemInsertedInSection(newSection, newSection.events.indexOf(event))
                    }
                }
            }
        }
    }

    override fun deleteEvent(event: Event) {
        // Section and index are captured before removal so the snackbar undo can put the event
        // back at the same row.
        val section = findSectionFor(event)
        val position = section.events.indexOf(event)
        removeEvent(event)
        // The context must be an Activity whose layout has a FrameLayout with id container.
        UiUtils.showDeletedSnackbar((context as Activity).findViewById<View>(R.id.container) as FrameLayout, event, View.OnClickListener {
            section.events.add(position, event)
            // If removal hid the section, undo shows it again and refreshes the whole list.
            if (!section.isVisible()) {
                section.setVisible(true)
                notifyDataSetChanged()
            } else {
                notifyItemInsertedInSection(section, position)
            }
        })
    }

    private fun removeEmptySection(section: Section) {
        if (section.events.isEmpty() && section.isVisible()) {
            // The position is read while the section is still visible, as
            // notifySectionChangedToInvisible needs where it was.
            val position = getSectionPosition(section)
            section.setVisible(false)
            notifySectionChangedToInvisible(section, position)
        }
    }

    private fun insertSectionIfNeeded(section: Section): Boolean {
        // True only when a hidden section has just received its first event.
        if (section.events.size == 1 && !section.isVisible()) {
            section.setVisible(true)
            notifySectionChangedToVisible(section)
            return true
        }
        return false
    }

    override fun onEventStatusChanged(event: Event, oldStatus: EventStatus, newStatus: EventStatus) {
        refreshEvent(event)
    }

    /**
     * A completed event is kept when historyFilter.reminders is set and an incomplete one when
     * historyFilter.events is set; && binds tighter than ||.
     */
    private fun matchesFilter(event: Event): Boolean =
            event.isEventCompleted && historyFilter.reminders || (!event.isEventCompleted && historyFilter.events)

    private fun refreshEvent(event: Event) {
        val oldSection: Section?
        var newSection: Section?
        if (matchesFilter(event)) {
            // Completed: the old section is found by the schedule date's tag and the new one by
            // the completion date's tag, and either may be null.
            if (event.isEventCompleted) {
                oldSection = getSection(DateHelper.formatDate(event.schedule!!)) as Section?
                newSection = getSection(DateHelper.formatDate(event.completed!!)) as Section?
            } else {
                // Not completed: the old section is found by id, since the event's dates no longer
                // show where it was.
                oldSection = findSectionContaining(event)
                newSection = getSection(DateHelper.formatDate(event.schedule!!)) as Section?
                if (newSection == null) {
                    try {
                        newSection = findSection(event.schedule!!)
                    } catch (e: IllegalStateException) {
                        // The day of the event is not loaded yet, so the whole list is reloaded.
                        HelperFactory.getHelper().updateEvent(event)
                        reload()
                        return
                    }
                }
            }
            moveEvent(event, oldSection, newSection)
        } else {
            // Events the filter now excludes leave the list but are still saved.
            removeEvent(event)
            HelperFactory.getHelper().updateEvent(event)
        }
    }

    private fun findSectionContaining(event: Event): Section? {
        // Works on a copy of the sections map and skips non-Section entries such as ad sections;
        // events match by id, not equality.
        for (section in getCopyOfSectionsMap().values) {
            if (section is Section) {
                for (sectionEvent in section.events) {
                    if (sectionEvent.id == event.id) {
                        return section
                    }
                }
            }
        }
        return null
    }

    inner class SectionLoadTask(private val adapter: HistoryAdapter) : AsyncTask<Void, Void, Void>() {

        override fun doInBackground(vararg params: Void?): Void? {
            // Starts each page with an empty map so only this page's days are collected.
            sectionsByDate.clear()
            val events = loadEvents()
            val multiprofile = hasMultipleProfiles()
            for (event in events) {
                // Checked per event; a cancelled load drops its partial sections.
                if (isCancelled) {
                    sectionsByDate.clear()
                    return null
                }
                val date = when {
                    event.isEventCompleted -> event.completed
                    else -> event.schedule
                } ?: event.creationDate
                // Completed events use their completion date, others their schedule, and either
                // falls back to the creation date when null.
                val sectionDate = DateHelper.startOfDay(DateHelper.toCalendar(date!!)).time
                // A day already in the adapter from an earlier page is reused, so a day split
                // across pages stays one section.
                var section = getSection(DateHelper.formatDate(date)) as Section?
                if (section == null) {
                    if (sectionsByDate.containsKey(sectionDate)) {
                        section = sectionsByDate[sectionDate]
                    } else {
                        section = Section(DateHelper.formatDateWithYear(context, sectionDate), callback = adapter,
                                showDate = false, showAvatar = multiprofile)
                        section.setVisible(true)
                        section.setHasHeader(isSectionCollapsible)
                        sectionsByDate[sectionDate] = section
                    }
                }
                section!!.events.add(event)
                // The footer moves along with each newly filled section, so only the last one can
                // show it.
                currentSection?.setHasFooter(false)
                currentSection = section
            }
            // A short page ends paging: with a limit of 30, a page of 12 events marks it complete
            // and hides the footer.
            paging.complete = events.size < paging.limit
            currentSection?.setHasFooter(!paging.complete)
            return null
        }

        override fun onPostExecute(result: Void?) {
            loading = false
            if (isCancelled) return
            // mutableMapOf keeps insertion order, so sections are added in the order loadEvents
            // returned their events.
            for ((key, value) in sectionsByDate) {
                loadedCount += value.events.size
                // Tagged by the same formatted date that getSection lookups use elsewhere.
                addSection(DateHelper.formatDate(key), value)
                if (pageLimit != 0L && loadedCount >= pageLimit) {
                    addSection(NativeAdSection())
                    loadedCount = 0
                }
            }
            notifyDataSetChanged()
        }
    }

    /**
     * One day of events; the adapter edits events directly and sends the matching notifications
     * itself.
     */
    inner class Section(private val title: String,
                        val events: MutableList<Event> = ArrayList(),
                        private val callback: EventActionListener,
                        var showDate: Boolean = true,
                        var showAvatar: Boolean = false,
                        var headerClick: () -> Unit = noOpClick) :
            io.github.luizgrp.sectionedrecyclerviewadapter.Section(SectionParameters.Builder(R.layout.item_event)
                    .headerResourceId(R.layout.item_main_header)
                    .footerResourceId(R.layout.view_progress_bar).build()) {
        /**
         * Visible only when created with events; the footer stays off until the loader turns it
         * on.
         */
        init {
            setVisible(!events.isEmpty())
            setHasFooter(false)
        }

        override fun getItemViewHolder(view: View): RecyclerView.ViewHolder = createItemHolder(view)

        open fun createItemHolder(v: View) = EventViewHolder(v, callback, showDate, showAvatar)

        override fun getContentItemsTotal() = events.size

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val event = events[position]
            (holder as EventViewHolder).apply {
                bind(event)
                if (!isCheckable) applyCompletedState(event.isEventCompleted)
            }
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val header = holder.itemView
            header.findViewById<TextView>(R.id.item_main_header).text = title
            // Compares against noOpClick by identity; with the default, the "all" link is hidden
            // and the header is made non-clickable.
            header.findViewById<TextView>(R.id.item_main_header_all).visibility = if (headerClick != noOpClick)
                View.VISIBLE else View.GONE
            if (headerClick != noOpClick)
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) = headerClick()
                })
            else {
                holder.itemView.setOnClickListener(null)
                holder.itemView.isClickable = false
            }
        }

        /**
         * Replaces the contents and chooses notifications by size; e.g. going from 5 to 3 events
         * changes rows 0 to 2 and removes 2 rows starting at index 3.
         */
        fun updateEvents(newEvents: MutableList<Event>) {
            val oldSize = events.size
            val newSize = newEvents.size
            events.clear()
            events.addAll(newEvents)
            if (newSize == 0) {
                if (oldSize != 0) {
                    // Taken before hiding, as with removeEmptySection.
                    val position = this@HistoryAdapter.getSectionPosition(this)
                    this@HistoryAdapter.notifyItemRangeRemovedFromSection(this, 0, oldSize)
                    setVisible(false)
                    this@HistoryAdapter.notifySectionChangedToInvisible(this, position)
                }
            } else {
                if (oldSize == 0) {
                    setVisible(true)
                    this@HistoryAdapter.notifySectionChangedToVisible(this)
                } else {
                    if (newSize == oldSize)
                        this@HistoryAdapter.notifyItemRangeChangedInSection(this, 0, newSize)
                    else if (newSize < oldSize) {
                        this@HistoryAdapter.notifyItemRangeChangedInSection(this, 0, newSize)
                        this@HistoryAdapter.notifyItemRangeRemovedFromSection(this, newSize, oldSize - newSize)
                    } else {
                        this@HistoryAdapter.notifyItemRangeChangedInSection(this, 0, oldSize)
                        this@HistoryAdapter.notifyItemRangeInsertedInSection(this, oldSize, newSize - oldSize)
                    }
                }
            }
        }

        /**
         * Sort key is the completion date for completed events and the schedule otherwise;
         * compareBy orders null keys first, so they come last when descending. Lists of 0 or 1 are
         * left alone.
         */
        internal fun sortEvents(descending: Boolean) {
            when {
                descending -> if (this@Section.events.size > 1)
                    events.sortWith(compareByDescending { if (it.isEventCompleted) it.completed else it.schedule })
                else -> if (this@Section.events.size > 1)
                    events.sortWith(compareBy { if (it.isEventCompleted) it.completed else it.schedule })
            }
        }
    }

    /**
     * One-item section with the native ad layout and no header.
     */
    inner class NativeAdSection : io.github.luizgrp.sectionedrecyclerviewadapter.Section(
            SectionParameters.Builder(R.layout.view_native_ad).build()) {

        override fun getItemViewHolder(view: View): RecyclerView.ViewHolder = SectionedRecyclerViewAdapter.EmptyViewHolder(view)

        override fun getContentItemsTotal() = 1

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val view: NativeAdViewNewsFeed = holder.itemView.findViewById<View>(R.id.native_ad_view_news_feed) as NativeAdViewNewsFeed
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.native_ad_background))
            val callToActionView: NativeAdViewNewsFeed = holder.itemView.findViewById<View>(R.id.native_ad_view_news_feed) as NativeAdViewNewsFeed
            callToActionView.setCallToActionColor(ContextCompat.getColor(context, R.color.text_dark))
            // Caches a native ad and shows it in the row under the placement "native_history"; the
            // context must be an Activity.
            AdManager.cacheNative(context as Activity)
            AdManager.showNative(holder.itemView.findViewById<View>(R.id.native_ad_view_news_feed) as NativeAdViewNewsFeed, "native_history")
        }
    }

    companion object {
        /**
         * Shared by all adapters and read by loadEvents, findSection and matchesFilter.
         */
        val historyFilter = EventFilter()
    }
}
