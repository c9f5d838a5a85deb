/*
 * Shows reminders in a RecyclerView from EntityAdapter's items list, creating ReminderViewHolders
 * that call back into this adapter. Finishing and deleting go through confirmation dialogs whose
 * confirm actions change items and notify the affected rows. Editing opens an editor activity, and
 * showing a reminder's events swaps in a history fragment; both depend on the context given to the
 * constructor.
 */
package com.meldaro.diaries.components.adapters

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.ContextUtils
import com.meldaro.diaries.badge.DiaryUtils
import com.meldaro.diaries.components.interfaces.callbacks.ReminderCallback
import com.meldaro.diaries.components.event.ReminderViewHolder
import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.edit.EditReminderActivity
import com.meldaro.diaries.ui.dialogs.DeleteReminderDialog
import com.meldaro.diaries.ui.dialogs.ReminderActionDialog
import com.meldaro.diaries.ui.list.HistoryFragment
import java.io.Serializable

/**
 * Provides RecyclerView with logic about displaying reminders. Implements [ReminderCallback].
 */
class ReminderAdapter(private val context: Context, reminders: MutableList<Reminder> = ArrayList()) :
        EntityAdapter<Reminder>(reminders), ReminderCallback {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createReminderHolder(parent, viewType)
    }

    fun createReminderHolder(parent: ViewGroup, viewType: Int): ReminderViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_reminder, parent, false)
        return ReminderViewHolder(view, this)
    }

    override fun finishReminder(reminder: Reminder) {
        ReminderActionDialog(context, reminder).setConfirmAction(Runnable {
            // The row is redrawn at its old index first. The list is then re-sorted, and the move
            // is reported from the old index to the new one; if sorting leaves the reminder where
            // it was, both indices are the same.
            val beforeMoving = items.indexOf(reminder)
            notifyItemChanged(beforeMoving)
            DiaryUtils.sortReminders(items)
            val afterMoving = items.indexOf(reminder)
            notifyItemMoved(beforeMoving, afterMoving)
        }).show()
    }

    override fun editReminder(reminder: Reminder) {
        val intent = Intent(context, EditReminderActivity::class.java)
        intent.putExtra("entity", reminder as Serializable)
        context.startActivity(intent)
    }

    override fun deleteReminder(reminder: Reminder) {
        DeleteReminderDialog(context, reminder).setConfirmAction(Runnable {
            // The index is taken before removal because removing the reminder shifts later rows
            // up; indexOf and remove both match by equality.
            val pos = items.indexOf(reminder)
            items.remove(reminder)
            notifyItemRemoved(pos)
        }).show()
    }

    override fun showReminderEvents(reminder: Reminder) {
        val historyFragment = HistoryFragment()
        // The reminder is passed to the history fragment under the "entity" key; the next calls
        // require the context to be a MainActivity.
        historyFragment.arguments = ContextUtils.createArgsBundle("entity", reminder)
        (context as MainActivity).showFragment(historyFragment, addToBackStack = false)
        (context as MainActivity).setAppBarState(hideUsersSpinner = true, disableCollapse = true)
    }
}
