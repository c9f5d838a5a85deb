/*
 * Switches between a list, its empty view and its progress bar by watching the adapter. setAdapter
 * moves one observer from the old adapter to the new one, and every adapter notification marks the
 * list loaded and recomputes visibility. setEmptyView and setProgressBar recompute too, so the
 * three setters may be called in any order.
 */
package com.meldaro.diaries.ui.views

import android.content.Context
import android.support.v4.widget.ContentLoadingProgressBar
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View

/**
 * A list that shows its progress bar until the adapter first reports a change, then its empty
 * view while the adapter has no items, and itself otherwise.
 */
class RecyclerViewEmptySupport : RecyclerView {

    private var emptyView: View? = null
    private var progressBar: ContentLoadingProgressBar? = null
    /**
     * Set by the first adapter notification and never cleared, even when a different adapter is
     * attached later.
     */
    private var loaded = false

    private val observer = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            loaded = true
            updateViews()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = onChanged()

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = onChanged()

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = onChanged()

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = onChanged()
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        // this.adapter still names the outgoing adapter here, so the observer leaves it before the
        // swap.
        this.adapter?.unregisterAdapterDataObserver(observer)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(observer)
        updateViews()
    }

    fun setEmptyView(emptyView: View) {
        this.emptyView = emptyView
        updateViews()
    }

    fun setProgressBar(progressBar: ContentLoadingProgressBar) {
        this.progressBar = progressBar
        updateViews()
    }

    private fun updateViews() {
        // Until the first notification the list's own visibility is left as it is.
        if (!loaded) {
            emptyView?.visibility = View.GONE
            progressBar?.show()
            return
        }
        progressBar?.hide()
        // A null adapter counts as empty.
        val empty = adapter == null || adapter!!.itemCount == 0
        emptyView?.visibility = if (empty) View.VISIBLE else View.GONE
        visibility = if (empty) View.GONE else View.VISIBLE
    }
}
