package com.meldaro.diaries.ui.navigation.list

import android.support.v7.widget.RecyclerView

/**
 * Lets list rows ask their owner to begin a drag.
 */
interface DragStartListener {

    /**
     * Called when a view is requesting a start of a drag.
     *
     * @param viewHolder The holder of the view to drag.
     */
    fun startDrag(viewHolder: RecyclerView.ViewHolder)
}
