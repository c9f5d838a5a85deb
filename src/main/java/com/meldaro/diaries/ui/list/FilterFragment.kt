/*
 * Shows the history list with a filter panel inflated into the activity's shared collapsing app
 * bar, so expanding the bar opens the filter and collapsing it closes it. The controls (profile
 * switcher, category spinner, event and reminder toggles, date range) edit the shared
 * HistoryAdapter.historyFilter and then call refreshFilteredList, which updates the filter icon,
 * reset item and empty text before calling refreshData. An offset listener registered on attach
 * tracks the bar: it rotates the filter icon, sets the list's bottom margin and keeps filterOpen
 * in step with the expanded and collapsed states. onCreateOptionsMenu must set filterIcon and
 * filterReset before a refresh or offset callback uses them, and ignoreChanges lets several widget
 * updates happen without a reload after each one.
 */
package com.meldaro.diaries.ui.list

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.v4.view.AsyncLayoutInflater
import android.support.v4.view.ViewCompat
import android.support.v4.widget.ContentLoadingProgressBar
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.DateHelper
import com.meldaro.diaries.badge.DiaryUtils
import com.meldaro.diaries.badge.UiUtils
import com.meldaro.diaries.components.adapters.CategoriesAdapter
import com.meldaro.diaries.components.adapters.HistoryAdapter
import com.meldaro.diaries.components.adapters.ProfileSwitcherAdapter
import com.meldaro.diaries.components.interfaces.IHomeUp
import com.meldaro.diaries.components.interfaces.BackPressHandler
import com.meldaro.diaries.components.interfaces.adapters.SpinnerSelectionListener
import com.meldaro.diaries.components.listeners.AppBarStateChangeListener
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.edit.EditEventActivity
import com.meldaro.diaries.ui.views.NDSpinner
import com.meldaro.diaries.ui.views.RecyclerViewEmptySupport
import java.util.Calendar
import java.util.Date

class FilterFragment : HistoryFragment(), BackPressHandler, IHomeUp, OnAddClickListener {

    override fun getTitleResId(): Int = R.string.navigation_history

    //region Components

    private var appBar: AppBarLayout? = null
    /**
     * A single instance, so the very object added in onAttach or initViews can be removed again;
     * removing a different instance would leave the listener on the bar.
     */
    private val appBarListener = AppBarOffsetListener()

    /**
     * Toggles the panel from the toolbar icon: collapses the bar when the filter is open,
     * otherwise expands it with animation.
     */
    private val filterClickListener = View.OnClickListener {
        if (filterOpen) {
            collapseAppBar()
        } else {
            appBar!!.setExpanded(true, true)
        }
    }

    /**
     * True while the app bar is fully expanded, i.e. the filter panel is open; set by the offset
     * listener and cleared by it or by handleBackPress.
     */
    private var filterOpen: Boolean = false
    /**
     * When true, refreshFilteredList returns at once, so a batch of widget updates causes no
     * reload per update.
     */
    private var ignoreChanges: Boolean = false

    /**
     * Set in onCreateOptionsMenu; refreshFilteredList reads both and the offset listener reads
     * filterIcon, so those must not run before the menu exists.
     */
    private lateinit var filterIcon: ImageView
    private lateinit var filterReset: MenuItem

    //endregion

    //region Life

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The app bar belongs to the activity, so it can be found and listened to as soon as the
        // fragment attaches, before its own view exists.
        appBar = activity!!.findViewById(R.id.app_bar)
        appBar?.addOnOffsetChangedListener(appBarListener)
    }

    override fun initViews() {
        // Fallback for when onAttach found no app bar; removing before adding keeps the listener
        // from being registered twice on the same bar.
        if (appBar == null) {
            appBar = activity!!.findViewById(com.meldaro.diaries.housekeeping.R.id.app_bar)
            appBar!!.removeOnOffsetChangedListener(appBarListener)
            appBar!!.addOnOffsetChangedListener(appBarListener)
        }
        super.initViews()
        // Needed so onCreateOptionsMenu runs and creates filterIcon and filterReset.
        setHasOptionsMenu(true)
        requireView().findViewById<AppCompatTextView>(R.id.empty_view_text)
                .setText(R.string.history_list_empty)
        requireView().findViewById<AppCompatImageView>(R.id.empty_view_image)
                .setImageResource(R.drawable.empty_list_history)

        // AsyncLayoutInflater inflates the panel off the main thread and hands it over in the
        // callback, so the panel and its views appear later than the rest of this fragment.
        val inflater = AsyncLayoutInflater(context!!)
        inflater.inflate(R.layout.layout_filter,
                appBar!!.findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout), AsyncLayoutInflater.OnInflateFinishedListener { view, resid, parent ->
            if (!this@FilterFragment.isAdded) return@OnInflateFinishedListener
            // The isAdded check above drops the result if the fragment was removed while
            // inflating; index 0 puts the panel first among the toolbar layout's children, so it
            // is drawn beneath the others.
            parent!!.addView(view, 0)
            setupFilterViews(view)
            val supportActionBar = (activity as MainActivity).supportActionBar
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            // Once the panel exists, showFilterLayout makes it visible and collapses the bar, so
            // the screen starts with the filter closed.
            showFilterLayout()
        })
    }

    /**
     * Expands the bar again before MainActivity pops to its top screen, and returns true to report
     * the up press as handled.
     */
    override fun handleHomeUp(): Boolean {
        appBar!!.setExpanded(true, true)
        (activity!! as MainActivity).popToTop()
        return true
    }

    private inner class AppBarOffsetListener : AppBarStateChangeListener() {
        override fun onStateChanged(appBarLayout: AppBarLayout, state: AppBarState) {
            // Collapsed means the panel is closed; showFilterLayout then acts only if the panel is
            // still hidden.
            if (state == AppBarState.COLLAPSED) {
                filterOpen = false
                showFilterLayout()
            }
            if (state == AppBarState.EXPANDED) {
                filterOpen = true
            }
        }

        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            super.onOffsetChanged(appBarLayout, verticalOffset)
            if (!this@FilterFragment.isAdded) return
            // heightToolbar is how much taller the bar is than the plain toolbar. Rotation runs
            // linearly from 90 at offset 0 to 0 at offset -heightToolbar: with heightToolbar 300
            // and offset -150 the icon sits at 90 + 0.3 * -150 = 45 degrees.
            val heightToolbar = appBarLayout.height - activity!!.findViewById<Toolbar>(R.id.toolbar).height
            filterIcon.rotation = 90f + (90f / heightToolbar) * (verticalOffset)

            // The cast requires the root view's layout params to be FrameLayout.LayoutParams. The
            // bottom margin shrinks with the bar: with heightToolbar 300 it is 300 when expanded,
            // 150 at offset -150 and 0 at offset -300.
            view!!.layoutParams = view!!.layoutParams.apply {
                this as FrameLayout.LayoutParams
                bottomMargin = heightToolbar + verticalOffset
            }
        }
    }

    override fun createAdapter(): HistoryAdapter {
        return HistoryAdapter(context!!)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Undoes what initViews added to the shared activity app bar. That bar outlives this
        // fragment, so the next screen would otherwise inherit the filter layout and hidden
        // switcher.
        appBar!!.findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).run { removeView(appBar!!.findViewById(R.id.filter_layout)) }
        appBar!!.findViewById<RecyclerView>(R.id.profile_switcher).visibility = View.VISIBLE
        appBar!!.findViewById<Toolbar>(R.id.toolbar).visibility = View.VISIBLE
    }

    override fun onDetach() {
        super.onDetach()
        // The activity's app bar outlives this fragment, so the listener must be taken off here or
        // it would keep calling into a detached fragment.
        appBar!!.removeOnOffsetChangedListener(appBarListener)
    }

    //endregion

    //region Initialization

    private fun setupFilterViews(view: View) {
        view.findViewById<ImageView>(R.id.filter_date_icon).setImageResource(R.drawable.icon_calendar)

        // The profile switcher is shown only when more than one profile exists; its adapter
        // receives historyFilter itself, and the Runnable reloads the list after each change.
        if (HelperFactory.getHelper().getProfilesCount() > 1L) {
            view.findViewById<RecyclerView>(R.id.filter_profiles).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            view.findViewById<RecyclerView>(R.id.filter_profiles).adapter = ProfileSwitcherAdapter(HistoryAdapter.historyFilter,
                    HelperFactory.getHelper().getProfiles().toMutableList(), Runnable { refreshFilteredList() })
        } else {
            view.findViewById<RecyclerView>(R.id.filter_profiles).visibility = View.GONE
        }

        view.findViewById<ImageView>(R.id.edit_category_icon).setImageResource(R.drawable.edit_category)
        // Tints the spinner white, and getView below colours the closed spinner's text white;
        // dropdown rows keep the adapter's own look.
        ViewCompat.setBackgroundTintList(view.findViewById<NDSpinner>(R.id.edit_category), ColorStateList.valueOf(Color.WHITE))
        val categories = HelperFactory.getHelper().getCategories().toMutableList()
        view.findViewById<NDSpinner>(R.id.edit_category).adapter =
                object : CategoriesAdapter(context!!, categories, true, false, true) {
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                        val view = super.getView(position, convertView, parent)
                        view.findViewById<TextView>(android.R.id.text1).setTextColor(Color.WHITE)
                        return view
                    }

                    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
                        return super.getDropDownView(position, convertView, parent)
                    }
                }

        // selectedIds is built with the chosen category's id first and its children after it, so
        // element 0 restores the spinner to the parent category.
        if (HistoryAdapter.historyFilter.selectedIds.isNotEmpty()) {
            UiUtils.selectSpinnerItemById(view.findViewById<NDSpinner>(R.id.edit_category), HistoryAdapter.historyFilter.selectedIds[0])
        }
        view.findViewById<NDSpinner>(R.id.edit_category).onItemSelectedListener = object : SpinnerSelectionListener() {

            // blockSelection is called at construction; a callback that arrives while
            // ignoringSelection is true only calls allowSelection and returns, leaving the saved
            // filter untouched.
            init {
                blockSelection()
            }

            override fun onItemSelected(adapterView: AdapterView<*>, selectedView: View?, position: Int, id: Long) {
                if (ignoringSelection) {
                    allowSelection()
                    return
                }
                // Rebuilds selectedIds from scratch: id -2 is stored alone, id -1 leaves the list
                // empty, and any other id is stored with whatever child ids
                // collectChildCategoryIds appends, e.g. choosing 5 gives [5, 8, 9] if it appends 8
                // and 9.
                HistoryAdapter.historyFilter.selectedIds.clear()
                if (id == -2L) {
                    HistoryAdapter.historyFilter.selectedIds.add(id)
                } else if (id != -1L) {
                    val categoryIds = mutableListOf(id)
                    DiaryUtils.collectChildCategoryIds(categories, categoryIds, id)
                    HistoryAdapter.historyFilter.selectedIds.addAll(categoryIds)
                }
                refreshFilteredList()
            }
        }

        // Each toggle flips its selected state and copies it into the filter, so the button's look
        // and the filter flag stay equal.
        view.findViewById<TextView>(R.id.filter_button_events).setOnClickListener {
            it.isSelected = !it.isSelected
            HistoryAdapter.historyFilter.events = it.isSelected
            refreshFilteredList()
        }
        view.findViewById<TextView>(R.id.filter_button_reminders).setOnClickListener {
            it.isSelected = !it.isSelected
            HistoryAdapter.historyFilter.reminders = it.isSelected
            refreshFilteredList()
        }
        // Both labels open the same picker; the flag decides whether the chosen date becomes the
        // start or the end of the range.
        view.findViewById<TextView>(R.id.filter_date_from).setOnClickListener {
            showDatePicker(true)
        }
        view.findViewById<TextView>(R.id.filter_date_to).setOnClickListener {
            showDatePicker(false)
        }

        // While the widgets are being filled from the saved filter, refreshFilteredList must not run.
        // Each update would otherwise trigger a separate list reload, and this setup path can also
        // run before the options menu has created filterReset.
        ignoreChanges = true
        with(view.findViewById<TextView>(R.id.filter_button_events)) {
            isSelected = HistoryAdapter.historyFilter.events
        }
        with(view.findViewById<TextView>(R.id.filter_button_reminders)) {
            isSelected = HistoryAdapter.historyFilter.reminders
        }
        updateDateFilter(true, HistoryAdapter.historyFilter.from)
        updateDateFilter(false, HistoryAdapter.historyFilter.to)
        ignoreChanges = false
    }

    private fun showDatePicker(isFrom: Boolean) {
        // The picker opens on the current bound when it is set. A from picker with no from date
        // falls through to the to date if one exists, and otherwise opens on today.
        val calendar = Calendar.getInstance()
        if (isFrom && HistoryAdapter.historyFilter.from != null) {
            calendar.time = HistoryAdapter.historyFilter.from
        } else if (HistoryAdapter.historyFilter.to != null) {
            calendar.time = HistoryAdapter.historyFilter.to
        }
        val dialog = DatePickerDialog(context, DatePickerDialog.OnDateSetListener { picker, year, month, dayOfMonth ->
            if (!picker.isShown) {
                return@OnDateSetListener
            }
            calendar.set(year, month, dayOfMonth)
            // A from date is moved to the start of its day and a to date to the end of its day, so
            // picking the same day for both keeps that whole day in range.
            updateDateFilter(isFrom, if (isFrom) DateHelper.startOfDay(calendar).time else DateHelper.setEndOfDay(calendar).time)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        // Cancel closes the dialog without touching the filter, while the neutral button clears
        // this bound by passing null.
        dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.dialog_button_cancel), CancelDialogListener(dialog))
        dialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, getString(R.string.dialog_button_clear), DialogInterface.OnClickListener { _, _ -> updateDateFilter(isFrom, null) })
        dialog.show()
    }

    /**
     * Holds the dialog itself so the negative button cancels it directly rather than through the
     * interface passed to onClick.
     */
    private class CancelDialogListener(private val dialog: DatePickerDialog) : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, which: Int) {
            dialog.cancel()
        }
    }
    //endregion

    //region Current

    private fun updateDateFilter(isFrom: Boolean, date: Date?) {
        // Writes the bound into the shared filter and mirrors it in the matching label, showing
        // the not-set text for null; the labels are found through appBar because they live in the
        // panel added to the bar.
        if (isFrom) {
            HistoryAdapter.historyFilter.from = date
            appBar!!.findViewById<TextView>(R.id.filter_date_from).text = when (date) {
                null -> getString(R.string.main_list_filter_not_set)
                else -> DateHelper.formatDateFull(context!!, date)
            }
        } else {
            HistoryAdapter.historyFilter.to = date
            appBar!!.findViewById<TextView>(R.id.filter_date_to).text = when (date) {
                null -> getString(R.string.main_list_filter_not_set)
                else -> DateHelper.formatDateFull(context!!, date)
            }
        }
        // Under ignoreChanges this call returns at once, which is how setupFilterViews and
        // resetFilter set both bounds without a reload each.
        refreshFilteredList()
    }

    private fun refreshFilteredList() {
        // resetFilter calls this once after clearing the flag; setupFilterViews does not, because
        // it only restores the widgets to the saved filter.
        if (ignoreChanges) {
            return
        }

        // The progress bar is shown and both the list and empty view are hidden until refreshData
        // repopulates them.
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        requireView().findViewById<RecyclerViewEmptySupport>(R.id.recycler_view).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE

        // isActive picks the activated icon, shows the reset item and switches the empty text to
        // the filter message, so an empty result reads differently when a filter narrows it.
        val isFiltered = HistoryAdapter.historyFilter.isActive
        filterIcon.setImageResource(if (isFiltered) R.drawable.icon_filter_activated else R.drawable.icon_filter)
        filterReset.isVisible = isFiltered

        requireView().findViewById<AppCompatTextView>(R.id.empty_view_text)
                .setText(if (isFiltered) R.string.filter_list_empty else R.string.history_list_empty)

        refreshData()
    }

    //endregion

    //region Filter

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The reset item is visible only while the shared filter is active; the filter icon is the
        // action view of its menu item and toggles the app bar on click.
        inflater.inflate(R.menu.filter, menu)
        filterReset = menu.findItem(R.id.filter_reset)
        filterReset.isVisible = HistoryAdapter.historyFilter.isActive
        filterIcon = menu.findItem(R.id.filter_button).actionView as ImageView
        filterIcon.setOnClickListener(filterClickListener)
    }

    /**
     * Only the reset item is handled here; any other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.filter_reset -> {
                resetFilter()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun resetFilter() {
        // Resets the shared filter and then brings the panel widgets in line with it under
        // ignoreChanges, so the two date updates do not reload; the single refreshFilteredList at
        // the end reloads once.
        ignoreChanges = true
        HistoryAdapter.historyFilter.reset()
        updateDateFilter(true, HistoryAdapter.historyFilter.from)
        updateDateFilter(false, HistoryAdapter.historyFilter.to)
        appBar!!.findViewById<TextView>(R.id.filter_button_events).isSelected = true
        appBar!!.findViewById<TextView>(R.id.filter_button_reminders).isSelected = true
        // The profile switcher's adapter holds the same historyFilter, so redrawing it shows the
        // reset choice; position 0 returns the category spinner to its first entry.
        appBar!!.findViewById<RecyclerView>(R.id.filter_profiles).adapter?.notifyDataSetChanged()
        appBar!!.findViewById<NDSpinner>(R.id.edit_category).setSelection(0)
        ignoreChanges = false
        refreshFilteredList()
    }

    //endregion

    //region Toolbar

    override fun handleBackPress() =
            if (filterOpen) {
                // Back closes an open filter and is consumed, with filterOpen set false at once
                // rather than waiting for the collapsed state; when the filter is closed, false
                // passes the press on.
                collapseAppBar()
                filterOpen = !filterOpen
                true
            } else {
                false
            }

    private fun collapseAppBar() {
        // Animated collapse; the offset listener then reports COLLAPSED, which also sets
        // filterOpen false.
        appBar!!.setExpanded(false, true)
    }

    //endregion

    //region Button

    override fun onAddButtonClick(view: View) {
        // Starts the editor after a 280 ms delay on the clicked view; if the fragment has lost its
        // context by then, nothing is started.
        view.postDelayed({
            val intent = Intent(context ?: return@postDelayed, EditEventActivity::class.java)
            startActivityForResult(intent, 103)
        }, 280L)
    }

    //endregion

    //region UI

    private fun showFilterLayout() {
        // The panel is added asynchronously, so this does nothing until it exists. It acts only
        // when the panel is hidden and the filter closed: the panel becomes visible, the profile
        // switcher turns INVISIBLE and keeps its space, and the bar collapses without animation.
        if (appBar?.findViewById<LinearLayout>(R.id.filter_layout) != null) {
            if (appBar!!.findViewById<LinearLayout>(R.id.filter_layout).visibility != View.VISIBLE && !filterOpen) {
                appBar!!.findViewById<LinearLayout>(R.id.filter_layout).visibility = View.VISIBLE
                appBar!!.findViewById<RecyclerView>(R.id.profile_switcher).visibility = View.INVISIBLE
                appBar!!.setExpanded(false, false)
            }
        }
    }

    //endregion
}
