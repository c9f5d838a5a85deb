/*
 * Reuses the CategoriesFragment list screen for profiles and swaps in a ProfilesAdapter whose rows
 * can be dragged to reorder them through an ItemTouchHelper. The base initViews calls
 * createAdapter, which builds the adapter and the touch helper together, and then calls
 * loadCategories, which is overridden here to fill the adapter with profiles. The add item goes
 * through launchProfileEditor. That method opens the purchase screen instead of the editor when
 * the profile limit applies.
 */
package com.meldaro.diaries.ui.menu

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v4.widget.ContentLoadingProgressBar
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.Menu
import android.view.MenuInflater
import android.view.View

import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.components.adapters.ProfilesAdapter
import com.meldaro.diaries.components.interfaces.ItemEvents
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.edit.EditProfileActivity
import com.meldaro.diaries.ui.navigation.list.DragStartListener
import com.meldaro.diaries.ui.navigation.list.TasksFragment.TouchCallback
import com.meldaro.diaries.ui.views.RecyclerViewEmptySupport

class ProfilesFragment : CategoriesFragment() {

    companion object {
        /**
         * With two profiles the count is at least 2, so a user who has not purchased and is not in
         * testing mode gets the purchase screen. With one profile the editor opens. That branch
         * casts the activity to MainActivity. The editor is started for a result with request code
         * 101.
         */
        fun launchProfileEditor(activity: Activity) {
            val context = activity as Context
            // without a purchase, adding a profile beyond two opens the purchase screen
            if (!AppPreferences.isPurchased(context) && HelperFactory.getHelper().getProfilesCount() >= 2 && !AppPreferences.isTesting(context)) {
                (activity as MainActivity).showPurchaseScreen()
                return
            }
            val intent = Intent(context, EditProfileActivity::class.java)
            activity.startActivityForResult(intent, 101)
        }
    }

    /**
     * Assigned in createAdapter, which runs from the base initViews. The drag listener reads it
     * only when a drag starts, so the listener can be built before the assignment.
     */
    private lateinit var touchHelper: ItemTouchHelper

    override fun initViews() {
        super.initViews()
        // After the base setup, this hides the progress bar and clears the empty view's text and
        // image, so an empty profile list shows nothing. setImageResource(0) removes the image.
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progress_bar).visibility = View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.empty_view_text).text = ""
        requireView().findViewById<AppCompatImageView>(R.id.empty_view_image).setImageResource(0)
    }

    override fun createAdapter(): RecyclerView.Adapter<*> {
        // activity!! throws if the fragment is not attached when the adapter is created.
        val adapter = ProfilesAdapter(activity!!, R.layout.item_profile, dragStartListener = object : DragStartListener {
            override fun startDrag(viewHolder: RecyclerView.ViewHolder) {
                touchHelper.startDrag(viewHolder)
            }
        })

        touchHelper = ItemTouchHelper(TouchCallback(adapter))
        // Attaching needs the fragment's view, which exists because createAdapter is only called
        // from initViews.
        touchHelper.attachToRecyclerView(requireView().findViewById<RecyclerViewEmptySupport>(R.id.recycler_view))

        // A tapped profile is opened in the editor through this adapter.
        adapter.setItemListener(ProfileClickListener(adapter))

        return adapter
    }

    override fun loadCategories() {

        handler.post {

            // The base method casts the adapter to CategoriesAdapter. This override reads it as
            // ProfilesAdapter to match createAdapter.
            val adapter = requireView().findViewById<RecyclerViewEmptySupport>(R.id.recycler_view).adapter as ProfilesAdapter
            adapter.replaceItems(HelperFactory.getHelper().getProfiles())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        if (isVisible && inflater != null) {
            // Inflates a separate menu resource for profiles, still only while the fragment is
            // visible.
            inflater.inflate(R.menu.add_profile, menu)
        }
    }

    override fun openEditCategory() {
        // Reached through the base onOptionsItemSelected when the selected item id is edit_add.
        // activity!! throws if the fragment is detached.
        launchProfileEditor(activity!!)
    }

    override fun getTitleResId(): Int {
        return R.string.navigation_menu_profiles
    }

    /**
     * Nested class that holds only the adapter, not the fragment. A tapped profile is forwarded to
     * adapter.editProfile.
     */
    private class ProfileClickListener(private val adapter: ProfilesAdapter) : ItemEvents.ItemListener<Profile> {

        override fun onItemSelected(entity: Profile) {
            adapter.editProfile(entity)
        }
    }
}
