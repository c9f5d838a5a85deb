/*
 * Shows the current profile's events that have no date in a list whose items can be reordered by
 * dragging. initViews builds the adapter, attaches an ItemTouchHelper driven by TouchCallback, and
 * then loads the list. Loading is posted to the handler, so the adapter receives the list after
 * the current call returns. During a drag, TouchCallback passes every step to the adapter's
 * onItemMove. When the drag ends with a net change, it calls onItemDropped once with the first and
 * last positions.
 */
package com.meldaro.diaries.ui.navigation.list

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.components.adapters.EventAdapter
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.ui.activities.edit.EditReminderActivity
import com.meldaro.diaries.ui.list.OnAddClickListener
import com.meldaro.diaries.ui.views.RecyclerViewEmptySupport

class TasksFragment : EntityListFragment(), OnAddClickListener {

    private lateinit var adapter: EventAdapter
    private lateinit var touchHelper: ItemTouchHelper

    override fun initViews() {
        super.initViews()
        setHasOptionsMenu(false)
        // The listener reads touchHelper only when a drag starts, so the later assignment below is
        // already in place by the time a user can drag.
        adapter = EventAdapter(context!!, object : DragStartListener {
            override fun startDrag(viewHolder: RecyclerView.ViewHolder) {
                touchHelper.startDrag(viewHolder)
            }
        }, this)

        val recyclerView = view!!.findViewById<RecyclerViewEmptySupport>(R.id.recycler_view)
        recyclerView.adapter = adapter
        touchHelper = ItemTouchHelper(TouchCallback(adapter))
        touchHelper.attachToRecyclerView(recyclerView)

        loadItems()
    }

    override fun loadItems() {
        // Posting defers the database query. A call made during initViews therefore fills the
        // adapter afterwards, not synchronously.
        handler.post { loadTasks() }
    }

    private fun loadTasks() {
        val helper = HelperFactory.getHelper()
        // toMutableList copies the result into a new mutable list before it is handed to the
        // adapter.
        adapter.submitList(helper.getEventsWithoutDate(AppPreferences.getCurrentProfileId(context!!)).toMutableList())
    }

    override fun onProfileSelected(profile: Profile) {
        loadItems()
        // This is posted after loadItems' own post on the same handler, so it runs once the new
        // profile's list has been submitted.
        handler.post { adapter.notifyDataSetChanged() }
    }

    override fun getEmptyTextRes(): Int {
        return R.string.tasks_list_empty
    }

    override fun onAddButtonClick(view: View) {
        // Opens the task editor after a short delay
        view.postDelayed({
            // If the fragment has lost its context by the time the delay ends, the lambda returns
            // and nothing is started.
            val intent = Intent(context ?: return@postDelayed, EditReminderActivity::class.java)
            intent.putExtra("add_task", true)
            activity?.startActivityForResult(intent, 103)
        }, 280L)
    }

    override fun showsAddButton(): Boolean {
        return true
    }

    class TouchCallback(private val adapter: ItemTouchAdapter) : ItemTouchHelper.Callback(){
        // Start and end positions of the current drag, -1 when no drag is in progress
        private var fromPosition = -1
        /**
         * Each onMove step overwrites the target, while the source keeps its first value.
         */
        private var toPosition = -1

        override fun isLongPressDragEnabled(): Boolean {
            return true
        }

        override fun isItemViewSwipeEnabled(): Boolean {
            return true
        }

        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            val dragFlags: Int
            val root = viewHolder.itemView
            val event: Event? = root.tag as? Event

            val completed = event?.isEventCompleted ?: false
            dragFlags = if (completed) 0 else ItemTouchHelper.UP or ItemTouchHelper.DOWN

            // Swipe flags are 0, so no swipe is ever reported despite isItemViewSwipeEnabled.
            // Events that are not tagged on the view count as not completed and stay draggable.
            return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, 0)
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val from = viewHolder.adapterPosition
            val to = target.adapterPosition
            // Example: dragging from 2 to 4 calls onMove(2,3) and then onMove(3,4), which leaves
            // fromPosition 2 and toPosition 4.
            if (fromPosition == -1) fromPosition = from
            toPosition = to
            return adapter.onItemMove(from, to)
        }

        private fun moveItem(from: Int, to: Int) {
            adapter.onItemDropped(from, to)
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // Swiping is not handled
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            // A drag that returns to its start, or a plain touch with no move, gives no drop call.
            if (fromPosition != -1 && toPosition != -1 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition)
            }

            // Resetting both positions keeps the next drag from inheriting this drag's start.
            fromPosition = -1
            toPosition = -1
        }
    }

}
