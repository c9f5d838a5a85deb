/*
 * Draws one inflated header view in the gap above the adapter's first item of a RecyclerView,
 * without making the header an adapter item. The constructor measures the header once;
 * getItemOffsets reserves that measured height above position 0, and onDraw paints the header into
 * the gap, so both depend on the same measurement.
 */
package com.meldaro.diaries.ui.activities.tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.meldaro.diaries.R;

public class ProfileHeaderDecoration extends RecyclerView.ItemDecoration {

    private View headerView;

    public ProfileHeaderDecoration(Context context, RecyclerView parent, int headerLayout) {
        headerView = LayoutInflater.from(context)
                .inflate(headerLayout, parent, false);
        // Width is fixed to the tutorial_header_width dimension and height is unspecified, so the
        // measured height is whatever the layout needs at that width; it is computed only here.
        headerView.measure(
                View.MeasureSpec.makeMeasureSpec(context.getResources().getDimensionPixelSize(R.dimen.tutorial_header_width),
                        View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        headerView.layout(parent.getLeft(), 0, parent.getRight(), headerView.getMeasuredHeight());

        // Draw the header above the first item
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(view);
            if (position == 0) {
                c.save();
                final int height = headerView.getMeasuredHeight();
                int left = 0;
                // Shifts the canvas origin to the first item's top minus the header height so the
                // header fills the reserved gap; once item 0 scrolls off screen no child matches
                // and nothing is drawn.
                c.translate(left, view.getTop() - height);
                headerView.draw(c);
                c.restore();
                break;
            }
        }

    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);
        if (position == 0) {
            outRect.set(0, headerView.getMeasuredHeight(), 0, 0);
            return;
        }
        outRect.setEmpty();
    }
}
