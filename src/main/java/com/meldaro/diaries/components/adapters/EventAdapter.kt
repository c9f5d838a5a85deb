/*
 * Feeds a RecyclerView with events through ListAdapter's diffing, while also keeping its own
 * reference to the submitted mutable list. Deletion, undo and drag reordering edit that list in
 * place. Toggling completion or changing status saves the event, asks the tasks fragment to
 * reload, and may offer a share dialog; editing opens an editor activity with the event as an
 * extra. Drag reordering has two steps: onItemMove swaps neighbours and adjusts their position
 * fields in memory, and onItemDropped later writes the affected range to the database. Every
 * holder is a ReminderHasNoProfileViewHolder whose drag handle starts a drag on touch-down.
 */
package com.meldaro.diaries.components.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v4.view.MotionEventCompat
import android.support.v7.recyclerview.extensions.ListAdapter
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.BuildFlavor
import com.meldaro.diaries.badge.UiUtils
import com.meldaro.diaries.components.interfaces.callbacks.EventActionListener
import com.meldaro.diaries.components.event.EventViewHolder
import com.meldaro.diaries.components.event.ReminderHasNoProfileViewHolder
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.ui.activities.edit.EditEventActivity
import com.meldaro.diaries.ui.dialogs.ShareDialogFragment
import com.meldaro.diaries.ui.navigation.list.ItemTouchAdapter
import com.meldaro.diaries.ui.navigation.list.DragStartListener
import com.meldaro.diaries.ui.navigation.list.TasksFragment
import java.io.Serializable
import java.util.Collections
import java.util.Date

/**
 * Provides RecyclerView with logic about displaying events. Implements [EventActionListener],
 * [ItemTouchAdapter] and extends [ListAdapter] to use diffUtils.
 */
class EventAdapter(private val context: Context, private val onStartDragListener: DragStartListener,
                   private val tasksFragment: TasksFragment)
    : ListAdapter<Event, RecyclerView.ViewHolder>(EventDiffCallback()), EventActionListener, ItemTouchAdapter {

    /**
     * Holds the same list object last passed to submitList, and stays null until the first submit,
     * so the !! uses below throw if they run before that.
     */
    private var events: MutableList<Event>? = null

    /**
     * Updates data source. Implemented to use DiffUtils.
     */
    override fun submitList(list: MutableList<Event>?) {
        // The reference is kept so the deletion and drag handlers can edit the list directly;
        // super.submitList then hands it to ListAdapter's diffing.
        this.events = list
        super.submitList(list)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // This cast holds because createEventHolder always returns an EventViewHolder.
        bindEventHolder(holder as EventViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createEventHolder(parent, viewType)
    }

    override fun toggleCompleted(event: Event) {
        // The status is read before the completed flag flips and again after it, so
        // onEventStatusChanged receives both the old and the new value.
        val oldStatus = event.status
        event.isEventCompleted = !event.isEventCompleted
        onEventStatusChanged(event, oldStatus, event.status)
    }

    override fun editEvent(event: Event) {
        val intent = Intent(context, EditEventActivity::class.java)
        intent.putExtra("entity", event as Serializable)
        context.startActivity(intent)
    }

    override fun deleteEvent(event: Event) {
        // removeEvent returns -1 when no listed event has this id, and in that case no snackbar is
        // shown.
        val eventPosition = removeEvent(event)
        if (eventPosition != -1) {
            // The context must be an Activity whose layout contains R.id.container, because the
            // snackbar is anchored to that frame.
            val layout = (context as Activity).findViewById<FrameLayout>(R.id.container)
            UiUtils.showDeletedSnackbar(layout, event, View.OnClickListener {
                // Undo puts the same event object back at the index it was removed from and
                // notifies only that insertion.
                events!!.add(eventPosition, event)
                notifyItemInserted(eventPosition)
            })
        }
    }

    private fun removeEvent(event: Event): Int {
        // Matching is by id rather than by object, so a different instance with the same id still
        // finds its row. For example, with ids [4, 7, 9] and an event with id 7, index 1 is
        // removed, row 1 is notified, and 1 is returned.
        var eventPosition = -1
        var i = 0
        for (e in events!!) {
            if (e.id == event.id) {
                eventPosition = i
                break
            }
            i++
        }

        if (eventPosition != -1) {
            events!!.removeAt(eventPosition)
            notifyItemRemoved(eventPosition)
        }
        return eventPosition
    }

    override fun onEventStatusChanged(event: Event, oldStatus: EventStatus, newStatus: EventStatus) {
        // The event is flagged as modified before the helper saves it. The fragment then reloads
        // its whole list instead of this row being updated locally.
        event.modified = true
        HelperFactory.getHelper().updateEvent(event)

        tasksFragment.loadItems()

        if (event.isEventCompleted) {
            maybeShowShareDialog()
        }
    }

    /**
     * Shows [ShareDialogFragment] if conditions are met
     */
    private fun maybeShowShareDialog() {
        // The dialog appears only in the housekeeping flavor, only when nothing has been shared
        // yet, and only when the completed-task count is a multiple of 10, such as 10 or 20; a
        // count of 0 also passes.
        if (BuildFlavor.isHousekeeping && !AppPreferences.isShared(context)) {
            if (HelperFactory.getHelper().getNumberOfCompletedTasks() % 10 == 0L) {
                val dialog = ShareDialogFragment()
                dialog.show(tasksFragment.fragmentManager, ShareDialogFragment::class.java.name)
            }
        }
    }

    override fun rescheduleEvent(event: Event, date: Date) {
        // do nothing
    }

    /**
     * Creates a [ReminderHasNoProfileViewHolder] and configures it.
     */
    fun createEventHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_event, parent, false)
        val holder = ReminderHasNoProfileViewHolder(view, this)
        // Only ACTION_DOWN starts a drag. The listener returns false, so the handle does not
        // consume the touch.
        holder.dragHandle.setOnTouchListener { v, event ->
            if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                onStartDragListener.startDrag(holder)
            }
            false
        }
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.background))
        return holder
    }

    /**
     * Binds data from the underlying data source to the given [EventViewHolder] then
     * sets [item][getItem] to the tag of the holder's itemView.
     */
    fun bindEventHolder(holder: EventViewHolder, position: Int) {
        val event = getItem(position)
        holder.bind(event)
        // The tag is the item at the same position, so code that reads itemView.tag gets the event
        // that was just bound.
        holder.itemView.tag = getItem(position)
    }

    /**
     * Processes the moving events in the stored list and list itself.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        // Returning false rejects the move when the slot does not change or when the target row is
        // completed, so no item can be dropped onto a completed one.
        if (fromPosition == toPosition) {
            return false
        }

        val events = this.events!!
        if (events[toPosition].isEventCompleted) {
            return false
        }

        // Dragging down swaps each neighbour pair in turn. For example, moving from 1 to 3 with
        // positions [0,1,2,3] carries the dragged item up to position 3, while each of the two
        // items it passes drops by 1.
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                events[i].position = events[i].position + 1
                events[i + 1].position = events[i + 1].position - 1
                Collections.swap(events, i, i + 1)
            }
        } else if (fromPosition >= toPosition + 1) {
            for (i in fromPosition downTo toPosition + 1) {
                events[i].position = events[i].position - 1
                events[i - 1].position = events[i - 1].position + 1
                Collections.swap(events, i, i - 1)
            }
        }
        // One notification covers the whole move. Positions are written to the DB only in
        // onItemDropped.
        notifyItemMoved(fromPosition, toPosition)
        return true
    }

    /**
     * Saves all events between the given positions to the DB.
     */
    override fun onItemDropped(fromPosition: Int, toPosition: Int) {
        // The sublist covers both ends inclusively whatever the drag direction; for example, a
        // drop from 5 to 3 saves indices 3 to 5 through the generic update.
        for (event in events!!.subList(Math.min(fromPosition, toPosition), Math.max(fromPosition, toPosition) + 1)) {
            HelperFactory.getHelper().update(event, Event::class.java)
        }
    }
}
