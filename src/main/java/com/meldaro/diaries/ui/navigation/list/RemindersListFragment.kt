/*
 * Lists the current profile's reminders. initViews installs a ReminderAdapter and loads right
 * away, and both a refresh and a profile change reload the sorted reminders into it.
 */
package com.meldaro.diaries.ui.navigation.list

import android.content.Intent
import android.view.View
import com.meldaro.diaries.R
import com.meldaro.diaries.components.adapters.EntityAdapter
import com.meldaro.diaries.components.adapters.ReminderAdapter
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.ui.activities.edit.EditReminderActivity
import com.meldaro.diaries.ui.list.OnAddClickListener
import com.meldaro.diaries.ui.views.RecyclerViewEmptySupport

class RemindersListFragment : EntityListFragment(), OnAddClickListener {

    override fun initViews() {
        super.initViews()
        requireView().findViewById<RecyclerViewEmptySupport>(R.id.recycler_view).adapter = ReminderAdapter(context!!)
        loadItems()
    }

    override fun loadItems() {
        // The load is posted to the handler. When it runs, the safe calls skip the update if the
        // view is gone or the adapter is not an EntityAdapter.
        handler.post {
            ((view?.findViewById<RecyclerViewEmptySupport>(R.id.recycler_view))?.adapter as? EntityAdapter<Reminder>)?.replaceItems(HelperFactory.getHelper().getSortedRemindersForCurrentProfile().toMutableList())
        }
    }

    override fun getEmptyTextRes(): Int {
        return R.string.reminders_list_empty
    }

    override fun onAddButtonClick(view: View) {
        // The editor opens after 280 ms and is skipped if the fragment has lost its context by
        // then. Request code 103 goes to the activity, so the result returns there rather than
        // here.
        view.postDelayed({
            val intent = Intent(context ?: return@postDelayed, EditReminderActivity::class.java)
            activity?.startActivityForResult(intent, 103)
        }, 280)
    }

    override fun onProfileSelected(profile: Profile) {
        loadItems()
    }

    override fun showsAddButton(): Boolean {
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
