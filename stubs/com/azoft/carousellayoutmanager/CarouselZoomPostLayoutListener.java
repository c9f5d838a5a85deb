// Stand-in for the azoft carousel layout manager (com.azoft.carousellayoutmanager), which is not
// served here: shrinks each item by 17% per position away from the centre, and shifts it outwards
// by what the shrinking took, so neighbours keep their visible edge.
package com.azoft.carousellayoutmanager;

import android.support.annotation.NonNull;
import android.view.View;

public class CarouselZoomPostLayoutListener implements CarouselLayoutManager.PostLayoutListener {

    private static final float SCALE_MULTIPLIER = 0.17f;

    public CarouselZoomPostLayoutListener() {
    }

    @Override
    public ItemTransformation transformChild(@NonNull View child, float itemPositionToCenterDiff, int orientation) {
        float scale = 1.0f - SCALE_MULTIPLIER * Math.abs(itemPositionToCenterDiff);
        float translateX = 0;
        float translateY = 0;
        if (CarouselLayoutManager.VERTICAL == orientation) {
            translateY = Math.signum(itemPositionToCenterDiff) * child.getMeasuredHeight() * (1 - scale) / 2f;
        } else {
            translateX = Math.signum(itemPositionToCenterDiff) * child.getMeasuredWidth() * (1 - scale) / 2f;
        }
        return new ItemTransformation(scale, scale, translateX, translateY);
    }
}
