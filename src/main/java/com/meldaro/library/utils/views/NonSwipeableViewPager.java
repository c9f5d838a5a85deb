package com.meldaro.library.utils.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager whose swiping can be switched off, so pages change only from code, and whose page
 * change can take a fixed duration.
 */
public class NonSwipeableViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, no touch is consumed, so parents still get the events.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting lets child views keep their touches while paging is off.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    /**
     * Replaces the pager's private scroller with one that always scrolls for the given number of
     * milliseconds. If the field cannot be reached the default speed stays.
     */
    public void setSlowSpeed(int duration) {
        try {
            // mScroller is a private field of the support ViewPager. If it is renamed, the lookup
            // fails and this call quietly does nothing.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            // Each call installs a new scroller, replacing the previous one.
            scroller.set(this, new FixedSpeedScroller(getContext(), duration));
        } catch (ReflectiveOperationException ignored) {

        }
    }

    private static class FixedSpeedScroller extends Scroller {
        private final int duration;

        FixedSpeedScroller(Context context, int duration) {
            super(context, new DecelerateInterpolator());
            this.duration = duration;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The caller's duration is ignored, so every smooth scroll takes the same time,
            // whatever the distance.
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }
}
