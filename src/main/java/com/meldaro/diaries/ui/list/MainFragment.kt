/*
 * Shows the main multi-section list and reloads it when a profile is selected. A reload that
 * arrives while no view exists is deferred through needsReload until initViews builds a new
 * adapter. The fragment adds a profile-adding menu entry only when it is the fragment hosted in
 * the container, and its add button opens the reminder editor. An app bar offset listener is
 * registered in initViews and removed in onDetach; it resizes the bottom margin of the fragment's
 * root view as the bar scrolls.
 */
package com.meldaro.diaries.ui.list

import android.content.Intent
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout

import com.meldaro.diaries.R
import com.meldaro.diaries.components.adapters.MainMultiSectionAdapter
import com.meldaro.diaries.components.interfaces.ProfileChangeListener
import com.meldaro.diaries.components.listeners.AppBarStateChangeListener
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.ui.activities.edit.EditReminderActivity
import com.meldaro.diaries.ui.fragments.BaseFragment
import com.meldaro.diaries.ui.menu.ProfilesFragment
import kotlinx.android.synthetic.main.fragment_main.*

class MainFragment : BaseFragment(), ProfileChangeListener, OnAddClickListener {

    override fun initViews() {
        setHasOptionsMenu(true)

        main_recycler_view.setProgressBar(progress_bar)
        main_recycler_view.setEmptyView(empty_view)
        empty_view_text.setText(R.string.main_list_empty)
        empty_view_image.setImageResource(R.drawable.empty_list_main)

        main_recycler_view.adapter = MainMultiSectionAdapter(context!!)

        if (needsReload) {
            (main_recycler_view.adapter as MainMultiSectionAdapter).reload()
            needsReload = false
        }

        // Looks up the app bar in the activity's layout, so the hosting activity must contain
        // R.id.app_bar.
        activity!!.findViewById<AppBarLayout>(R.id.app_bar).addOnOffsetChangedListener(appBarListener)
    }

    override fun onDetach() {
        super.onDetach()
        activity!!.findViewById<AppBarLayout>(R.id.app_bar).removeOnOffsetChangedListener(appBarListener)
    }

    private var needsReload = false

    override fun refreshData() {
        handler.post {
            // A refresh can arrive while no view exists. The reload is then deferred through
            // needsReload and run by initViews once a new adapter is attached.
            if (main_recycler_view == null) {
                needsReload = true
            } else {
                (main_recycler_view.adapter as MainMultiSectionAdapter).reload()
            }
        }
    }

    override fun getTitleResId(): Int {
        return 0
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_main
    }

    override fun onProfileSelected(profile: Profile) {
        refreshData()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Do not add profile adding in nested fragments
        val containerFragment = fragmentManager?.findFragmentById(android.support.design.R.id.container)
        // Nested copies of this fragment are not the one found in the container, so only the
        // top-level instance adds the entry.
        if (containerFragment == this) {
            inflater.inflate(R.menu.add_profile, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.edit_add_profile -> {
                ProfilesFragment.launchProfileEditor(activity!!)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onAddButtonClick(source: View) {
        // Opens the reminder editor after a short delay
        source.postDelayed({
            // The fragment may have been detached during the delay; with no context, the editor is
            // not opened.
            val intent = Intent(context ?: return@postDelayed, EditReminderActivity::class.java)
            // Started through the activity, so the result goes to the activity's onActivityResult
            // rather than to this fragment's.
            activity?.startActivityForResult(intent, 103)
        }, 280)
    }

    private val appBarListener = object : AppBarStateChangeListener() {
        // Only raw offsets are used; collapse-state changes are ignored.
        override fun onStateChanged(appBarLayout: AppBarLayout, state: AppBarStateChangeListener.AppBarState) {}

        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            super.onOffsetChanged(appBarLayout, verticalOffset)
            if (isAdded) {
                val v = view!!
                val params = v.layoutParams as FrameLayout.LayoutParams
                // verticalOffset is 0 when the bar is expanded and negative as it collapses. With
                // a 300px bar, a 100px toolbar and offset 0, the margin is 200; at offset -200 it
                // is 0.
                params.bottomMargin = appBarLayout.height - activity!!.findViewById<Toolbar>(R.id.toolbar).height + verticalOffset
                v.layoutParams = params
            }
        }
    }
}
