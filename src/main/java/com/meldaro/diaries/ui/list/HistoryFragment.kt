/*
 * Shows a paged list for one reminder in a recycler view that has its own progress bar and empty
 * view. The adapter is built on attach by the overridable createAdapter and bound in initViews. A
 * scroll listener asks it for the next page near the end of the list, refreshData posts a full
 * reload, and onDestroyView cancels any load still running.
 */
package com.meldaro.diaries.ui.list

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import com.meldaro.diaries.R
import com.meldaro.diaries.components.adapters.HistoryAdapter
import com.meldaro.diaries.components.adapters.ReminderHistoryAdapter
import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.ui.fragments.BaseFragment
import kotlinx.android.synthetic.main.fragment_history.*

open class HistoryFragment : BaseFragment() {

    private lateinit var adapter: HistoryAdapter

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Created on attach, before initViews, so the lateinit adapter already exists when the
        // scroll listener and onDestroyView use it.
        adapter = createAdapter()
    }

    override fun initViews() {
        recycler_view.setProgressBar(progress_bar)
        recycler_view.setEmptyView(empty_view)
        val layoutManager = recycler_view.layoutManager as LinearLayoutManager
        recycler_view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val itemsCount = layoutManager.itemCount
                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

                // Loads when the last visible position is within two of the end. With 20 items,
                // position 18 visible gives 20 <= 20 and triggers. The loading and paging-complete
                // flags stop repeat requests.
                if (!adapter.loading && !adapter.isPagingComplete && itemsCount <= lastVisibleItemPosition + 2) {
                    // Set before the posted call, so scroll events that arrive in between do not
                    // queue a second load.
                    adapter.loading = true
                    recyclerView.post { adapter.loadNextPage() }
                }
            }
        })
        empty_view_text.setText(R.string.events_list_empty)
        empty_view_image.setImageDrawable(null)

        recycler_view.adapter = adapter

        refreshData()
    }

    override fun refreshData() {
        // Posted, so the view may be gone when this runs; the null-safe cast then skips the
        // reload.
        handler.post {
            (recycler_view?.adapter as HistoryAdapter?)?.reload()
        }
    }

    override fun onDestroyView() {
        adapter.cancelLoading()
        super.onDestroyView()
    }

    override fun getTitleResId(): Int {
        return R.string.general_multiple_events
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_history
    }

    protected open fun createAdapter(): HistoryAdapter {
        // Requires an "entity" argument holding a Reminder, whose id is passed to the adapter.
        val reminder = arguments?.getSerializable("entity") as Reminder
        return ReminderHistoryAdapter(context!!, reminder.id)
    }
}
