// Stand-in for the azoft carousel layout manager (com.azoft.carousellayoutmanager), which is not
// served here: when a scroll of a CarouselLayoutManager list comes to rest between items, smoothly
// scrolls the nearest item into the centre.
package com.azoft.carousellayoutmanager;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

public class CenterScrollListener extends RecyclerView.OnScrollListener {

    private boolean mAutoSet = true;

    public CenterScrollListener() {
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof CarouselLayoutManager)) {
            mAutoSet = true;
            return;
        }
        CarouselLayoutManager lm = (CarouselLayoutManager) layoutManager;
        if (!mAutoSet && RecyclerView.SCROLL_STATE_IDLE == newState) {
            int scrollNeeded = lm.getOffsetCenterView();
            if (CarouselLayoutManager.HORIZONTAL == lm.getOrientation()) {
                recyclerView.smoothScrollBy(scrollNeeded, 0);
            } else {
                recyclerView.smoothScrollBy(0, scrollNeeded);
            }
            mAutoSet = true;
        }
        if (RecyclerView.SCROLL_STATE_DRAGGING == newState || RecyclerView.SCROLL_STATE_SETTLING == newState) {
            mAutoSet = false;
        }
    }
}
