/*
 * Abstract base for list screens whose bottom edge follows the activity's collapsing app bar. An
 * offset listener on the app bar resizes this fragment's bottom margin; it is added on attach and
 * removed on detach. initViews wires the shared RecyclerViewEmptySupport to its progress bar and
 * empty view and takes the empty text from the subclass. onRefresh simply calls the subclass's
 * loadItems.
 */
package com.meldaro.diaries.ui.navigation.list

import android.content.Context
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.Toolbar
import android.widget.FrameLayout
import com.meldaro.diaries.R
import com.meldaro.diaries.components.interfaces.ProfileChangeListener
import com.meldaro.diaries.components.interfaces.ScreenContract
import com.meldaro.diaries.components.listeners.AppBarStateChangeListener
import com.meldaro.diaries.ui.fragments.BaseNavigationFragment
import com.meldaro.diaries.ui.views.RecyclerViewEmptySupport

abstract class EntityListFragment : BaseNavigationFragment(), ProfileChangeListener, ScreenContract {

    private var appBarLayout: AppBarLayout? = null
    private val appBarListener = object : AppBarStateChangeListener() {
        override fun onStateChanged(appBarLayout: AppBarLayout, state: AppBarStateChangeListener.AppBarState) {
        }

        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            super.onOffsetChanged(appBarLayout, verticalOffset)
            // Offset callbacks can arrive while the fragment is not added, so the margin changes
            // only when it is; view!! still requires the view to exist.
            if (isAdded) {
                val params = view!!.layoutParams as FrameLayout.LayoutParams
                // The margin is the app bar height minus the toolbar height plus the offset, which
                // is zero or negative. For example, with a 300 px app bar and a 112 px toolbar,
                // the margin is 188 when expanded and 0 at offset -188, fully collapsed.
                params.bottomMargin = appBarLayout.height - (activity!!.findViewById<Toolbar>(R.id.toolbar)).height + verticalOffset
                view!!.layoutParams = params
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        appBarLayout = activity!!.findViewById(R.id.app_bar)
        appBarLayout?.addOnOffsetChangedListener(appBarListener)
    }

    override fun onDetach() {
        super.onDetach()
        // This throws if neither onAttach nor initViews found an app bar.
        appBarLayout!!.removeOnOffsetChangedListener(appBarListener)
    }

    override fun initViews() {
        if (appBarLayout == null) {
            appBarLayout = activity!!.findViewById(com.meldaro.diaries.housekeeping.R.id.app_bar)
            // The listener is removed before it is added, so it is never registered twice on the
            // same layout.
            appBarLayout!!.removeOnOffsetChangedListener(appBarListener)
            appBarLayout!!.addOnOffsetChangedListener(appBarListener)
        }
        val root = requireView()
        root.findViewById<RecyclerViewEmptySupport>(R.id.recycler_view).setProgressBar(root.findViewById(R.id.progress_bar))
        root.findViewById<RecyclerViewEmptySupport>(R.id.recycler_view).setEmptyView(root.findViewById(R.id.empty_view))
        root.findViewById<AppCompatTextView>(R.id.empty_view_text).setText(getEmptyTextRes())
        root.findViewById<AppCompatImageView>(R.id.empty_view_image).setImageResource(R.drawable.empty_list_reminders)
    }

    abstract fun loadItems()

    abstract fun getEmptyTextRes(): Int

    override fun getLayoutId(): Int {
        return R.layout.fragment_entity
    }

    override fun onRefresh() {
        loadItems()
    }

    override fun getTitleResId(): Int {
        return 0
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
