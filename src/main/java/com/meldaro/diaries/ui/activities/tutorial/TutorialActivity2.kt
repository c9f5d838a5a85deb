/*
 * Runs a three-page tutorial whose middle page lets the user build a list of profiles in a
 * RecyclerView, and whose last page saves them. When the user moves on from the last page,
 * onLastPageNext locks the screen, shows a spinner and runs TutorialProfilesSaveTask on the
 * adapter's items. When that task calls back, the first stored profile becomes the current one and
 * the tutorial finishes. Avatar images from the base class go to the adapter's selected profile
 * and its avatar view. The adapter is lateinit and is set only when page 1 is inflated, so it must
 * exist before the last page or the avatar callbacks use it.
 */
package com.meldaro.diaries.ui.activities.tutorial

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v4.widget.ContentLoadingProgressBar
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.ContextUtils
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.logic.analytics.AnalyticsTracker
import com.meldaro.library.utils.views.NonSwipeableViewPager
import me.relex.circleindicator.CircleIndicator
import java.io.File

class TutorialActivity2 : TutorialActivity() {
    private lateinit var adapter: ProfileAdapter

    /**
     * One colour per page, in the same order as the positions in createPageView; the page 4
     * resources serve position 2.
     */
    override fun getPageColors(): IntArray {
        return intArrayOf(
            ContextCompat.getColor(this, R.color.tutorial_page_1),
            ContextCompat.getColor(this, R.color.tutorial_page_2),
            ContextCompat.getColor(this, R.color.tutorial_page_4)
        )
    }

    override fun getPageStatusBarColors(): IntArray {
        return intArrayOf(
            ContextCompat.getColor(this, R.color.tutorial_page_1_statusbar),
            ContextCompat.getColor(this, R.color.tutorial_page_2_statusbar),
            ContextCompat.getColor(this, R.color.tutorial_page_4_statusbar)
        )
    }

    /**
     * Position 0 is the intro, 1 is the profile list, wired up by initLayout, and 2 is the saving
     * page; any other index throws.
     */
    override fun createPageView(position: Int, container: ViewGroup): View {
        var res: View
        when (position) {
            0 -> {
                res = layoutInflater.inflate(R.layout.layout_tutorial_page_1, container, false)
            }
            1 -> {
                res = layoutInflater.inflate(R.layout.layout_tutorial_page_2_new, container, false)
                initLayout(res)
            }
            2 -> {
                res = layoutInflater.inflate(R.layout.layout_tutorial_page_4, container, false)
                val text = res.findViewById<TextView>(R.id.tutorial_text_4)
                text.setText(R.string.tutorial_page_4_new)
                val progress = res.findViewById<ContentLoadingProgressBar>(R.id.progress_bar)
                // The final page starts with its spinner hidden; onLastPageNext shows it once
                // saving begins.
                progress.hide()
            }
            else -> throw IllegalArgumentException("No page for index $position")
        }
        return res
    }

    fun initLayout(layout: View) {
        // Each time page 1 is inflated a new adapter is created, so the field always refers to the
        // list built most recently.
        adapter = ProfileAdapter(this)
        val list = layout.findViewById<RecyclerView>(R.id.tutorial_profiles_list)
        list.adapter = adapter
        // The decoration draws the header layout as part of the profile list.
        val decoration = ProfileHeaderDecoration(
            this,
            layout.findViewById(R.id.tutorial_profiles_list),
            R.layout.view_tutorial_profiles_header
        )
        layout.findViewById<RecyclerView>(R.id.tutorial_profiles_list)
            .addItemDecoration(decoration)
        // The add button is re-checked only when rows are inserted or removed; changes to a row's
        // contents do not affect it.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                updateAddButton()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                updateAddButton()
            }

            // Without a purchase only two profiles can be added
            private fun updateAddButton() {
                // For example, an unpurchased app with 2 profiles disables the button, while a
                // purchased app keeps it enabled at any count.
                if (!AppPreferences.isPurchased(this@TutorialActivity2) && adapter.itemCount >= 2) {
                    layout.findViewById<TextView>(R.id.tutorial_profiles_add).isEnabled = false
                } else {
                    layout.findViewById<TextView>(R.id.tutorial_profiles_add).isEnabled = true
                }
            }
        })
        layout.findViewById<TextView>(R.id.tutorial_profiles_add).setOnClickListener {
            ContextUtils.hideKeyboard(currentFocus)
            currentFocus?.clearFocus()
            // addItem returns the new row's index. When it is 1, meaning the second item, the
            // existing first row is rebound as well before the insertion is announced.
            val position = adapter.addItem(ProfileItem())
            if (position == 1) {
                adapter.notifyItemChanged(0)
            }
            adapter.notifyItemInserted(position)
            // Scrolling to the new row keeps it visible even when the list is longer than the
            // screen.
            layout.findViewById<RecyclerView>(R.id.tutorial_profiles_list).scrollToPosition(position)
        }
    }

    override fun onPageStateChanged(position: Int, state: Int) {
    }

    override fun onLastPageNext() {
        val text = findViewById<TextView>(R.id.tutorial_text_4)
        // The text, skip and next buttons and the indicator are hidden and paging is turned off,
        // so the user can neither leave this page nor start another save while the task runs.
        text.visibility = View.INVISIBLE
        val progress = findViewById<ContentLoadingProgressBar>(R.id.progress_bar)
        progress.show()
        findViewById<TextView>(R.id.tutorial_button_skip).visibility = View.INVISIBLE
        findViewById<FloatingActionButton>(R.id.tutorial_button_next).visibility = View.INVISIBLE
        findViewById<CircleIndicator>(R.id.indicator).visibility = View.INVISIBLE
        findViewById<NonSwipeableViewPager>(R.id.view_pager).setPagingEnabled(false)
        AnalyticsTracker.trackEvent(this, "tutorial", ContextUtils.createArgsBundle("result", "tutorial_completed"))
        // With no profiles, no task runs and no current profile is set; the tutorial simply
        // finishes.
        if (adapter.itemCount != 0) {
            val task = TutorialProfilesSaveTask(this, adapter.items) {
                // This runs on the UI thread after the save, and the first profile read back from
                // the database becomes the current one.
                val profile = HelperFactory.getHelper().getFirstProfile()
                AppPreferences.setCurrentProfile(this@TutorialActivity2, profile!!.id)
                finishTutorial()
            }
            task.execute()
        } else {
            finishTutorial()
        }
    }

    /**
     * Three pages: intro, profile list and the final saving page.
     */
    override fun getPageCount(): Int {
        return 3
    }

    /**
     * Either target may be null, in which case that part is skipped; a stored photo is later
     * written by the save task as the profile's avatar file.
     */
    override fun onAvatarBitmapSelected(bitmap: Bitmap) {
        val imageView = adapter.avatarView
        imageView?.setImageBitmap(bitmap)
        val currentProfile = adapter.selectedProfile
        currentProfile?.photo = bitmap
    }

    /**
     * A null name or a missing file does nothing; the temporary file is deleted after decoding, so
     * it is used only once.
     */
    override fun loadAvatar(tempFileName: String?) {
        if (tempFileName != null) {
            val tmp = File(filesDir, tempFileName)
            if (tmp.exists()) {
                val bitmap = BitmapFactory.decodeFile(tmp.absolutePath)
                val imageView = adapter.avatarView
                imageView?.setImageBitmap(bitmap)
                val currentProfile = adapter.selectedProfile
                currentProfile?.photo = bitmap
                tmp.delete()
            }
        }
    }

}
