// Stand-in for the azoft carousel layout manager (com.azoft.carousellayoutmanager), which is not
// served here: lays out items of one size in a row (or column) centred on the current scroll
// position. The centre item sits in the middle and is drawn on top; up to maxVisibleItems items
// on each side close in towards it, the nearer ones slowed down so they do not separate. A
// PostLayoutListener may scale and shift each item by its distance from the centre. Scrolling
// moves one item size per position, bounded at the ends (or wrapping round in a circle layout);
// the item nearest the centre is the centre item.
package com.azoft.carousellayoutmanager;

import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class CarouselLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider {

    public static final int HORIZONTAL = OrientationHelper.HORIZONTAL;
    public static final int VERTICAL = OrientationHelper.VERTICAL;

    private static final int INVALID_POSITION = -1;
    private static final int MAX_VISIBLE_ITEMS = 2;

    private final int mOrientation;
    private final boolean mCircleLayout;

    private Integer mDecoratedChildWidth;
    private Integer mDecoratedChildHeight;
    private boolean mDecoratedChildSizeInvalid;
    private int mPendingScrollPosition = INVALID_POSITION;
    private int mMaxVisibleItems = MAX_VISIBLE_ITEMS;
    private int mScrollOffset;
    private PostLayoutListener mViewPostLayout;
    private int mCenterItemPosition = INVALID_POSITION;
    private int mItemsCount;

    // Items to lay out, in drawing order (the centre item last): adapter position and distance
    // from the centre in items.
    private int[] mLayoutPositions = new int[0];
    private float[] mLayoutPositionDiffs = new float[0];

    /**
     * @param circleLayout whether the first item follows the last one, so scrolling never ends
     */
    public CarouselLayoutManager(int orientation, boolean circleLayout) {
        if (HORIZONTAL != orientation && VERTICAL != orientation) {
            throw new IllegalArgumentException("orientation should be HORIZONTAL or VERTICAL");
        }
        mOrientation = orientation;
        mCircleLayout = circleLayout;
    }

    public void setPostLayoutListener(@Nullable PostLayoutListener postLayoutListener) {
        mViewPostLayout = postLayoutListener;
        requestLayout();
    }

    /**
     * @param maxVisibleItems how many items are laid out on each side of the centre item
     */
    public void setMaxVisibleItems(int maxVisibleItems) {
        if (0 >= maxVisibleItems) {
            throw new IllegalArgumentException("maxVisibleItems can't be less then 1");
        }
        mMaxVisibleItems = maxVisibleItems;
        requestLayout();
    }

    public int getOrientation() {
        return mOrientation;
    }

    /**
     * Adapter position of the item nearest the centre, or INVALID_POSITION before the first layout.
     */
    public int getCenterItemPosition() {
        return mCenterItemPosition;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return 0 != getChildCount() && HORIZONTAL == mOrientation;
    }

    @Override
    public boolean canScrollVertically() {
        return 0 != getChildCount() && VERTICAL == mOrientation;
    }

    @Override
    public void scrollToPosition(int position) {
        if (0 > position) {
            throw new IllegalArgumentException("position can't be less then 0. position is : " + position);
        }
        mPendingScrollPosition = position;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.State state, int position) {
        LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int calculateDyToMakeVisible(View view, int snapPreference) {
                return canScrollVertically() ? getOffsetForCurrentView(view) : 0;
            }

            @Override
            public int calculateDxToMakeVisible(View view, int snapPreference) {
                return canScrollHorizontally() ? getOffsetForCurrentView(view) : 0;
            }
        };
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }

    @Override
    @Nullable
    public PointF computeScrollVectorForPosition(int targetPosition) {
        if (0 == getChildCount()) {
            return null;
        }
        int direction = (int) -Math.signum(getScrollDirection(targetPosition));
        return HORIZONTAL == mOrientation ? new PointF(direction, 0) : new PointF(0, direction);
    }

    /**
     * Items from the target to the current position: positive when the target is before it. In a
     * circle layout, the shorter way round.
     */
    private float getScrollDirection(int targetPosition) {
        float currentScrollPosition = makeScrollPositionInRange0ToCount(getCurrentScrollPosition(), mItemsCount);
        float direct = currentScrollPosition - targetPosition;
        if (mCircleLayout) {
            float roundabout = Math.abs(direct) - mItemsCount;
            if (Math.abs(direct) > Math.abs(roundabout)) {
                return Math.signum(direct) * roundabout;
            }
        }
        return direct;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return HORIZONTAL == mOrientation ? 0 : scrollBy(dy, recycler, state);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return VERTICAL == mOrientation ? 0 : scrollBy(dx, recycler, state);
    }

    protected int scrollBy(int diff, @NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state) {
        if (null == mDecoratedChildWidth || null == mDecoratedChildHeight) {
            return 0;
        }
        if (0 == getChildCount() || 0 == diff) {
            return 0;
        }
        int resultScroll;
        if (mCircleLayout) {
            resultScroll = diff;
            mScrollOffset += resultScroll;
            int maxOffset = getScrollItemSize() * mItemsCount;
            while (0 > mScrollOffset) {
                mScrollOffset += maxOffset;
            }
            while (mScrollOffset > maxOffset) {
                mScrollOffset -= maxOffset;
            }
            mScrollOffset -= resultScroll;
        } else {
            int maxOffset = getMaxScrollOffset();
            if (0 > mScrollOffset + diff) {
                resultScroll = -mScrollOffset;
            } else if (mScrollOffset + diff > maxOffset) {
                resultScroll = maxOffset - mScrollOffset;
            } else {
                resultScroll = diff;
            }
        }
        if (0 != resultScroll) {
            mScrollOffset += resultScroll;
            fillData(recycler, state);
        }
        return resultScroll;
    }

    @Override
    public void onMeasure(@NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state, int widthSpec, int heightSpec) {
        mDecoratedChildSizeInvalid = true;
        super.onMeasure(recycler, state, widthSpec, heightSpec);
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        super.onAdapterChanged(oldAdapter, newAdapter);
        removeAllViews();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (0 == state.getItemCount()) {
            removeAndRecycleAllViews(recycler);
            mCenterItemPosition = INVALID_POSITION;
            return;
        }
        detachAndScrapAttachedViews(recycler);

        if (null == mDecoratedChildWidth || mDecoratedChildSizeInvalid) {
            // Every item is taken to be the size of the first one measured.
            boolean shouldRecycle = recycler.getScrapList().isEmpty();
            View view;
            if (shouldRecycle) {
                int itemsCount = state.getItemCount();
                view = recycler.getViewForPosition(INVALID_POSITION == mPendingScrollPosition
                        ? 0 : Math.max(0, Math.min(itemsCount - 1, mPendingScrollPosition)));
                addView(view);
            } else {
                view = recycler.getScrapList().get(0).itemView;
            }
            measureChildWithMargins(view, 0, 0);
            int decoratedChildWidth = getDecoratedMeasuredWidth(view);
            int decoratedChildHeight = getDecoratedMeasuredHeight(view);
            if (shouldRecycle) {
                detachAndScrapView(view, recycler);
            }
            if (null != mDecoratedChildWidth && (mDecoratedChildWidth != decoratedChildWidth
                    || mDecoratedChildHeight != decoratedChildHeight) && INVALID_POSITION == mPendingScrollPosition) {
                // The scroll offset is in item sizes, so the centre item is selected again.
                mPendingScrollPosition = mCenterItemPosition;
            }
            mDecoratedChildWidth = decoratedChildWidth;
            mDecoratedChildHeight = decoratedChildHeight;
            mDecoratedChildSizeInvalid = false;
        }

        if (INVALID_POSITION != mPendingScrollPosition) {
            mScrollOffset = calculateScrollForSelectingPosition(mPendingScrollPosition, state);
            mPendingScrollPosition = INVALID_POSITION;
        } else if (state.didStructureChange() && INVALID_POSITION != mCenterItemPosition) {
            mScrollOffset = calculateScrollForSelectingPosition(mCenterItemPosition, state);
        }

        fillData(recycler, state);
    }

    private int calculateScrollForSelectingPosition(int itemPosition, RecyclerView.State state) {
        int fixedItemPosition = Math.max(0, Math.min(state.getItemCount() - 1, itemPosition));
        return fixedItemPosition * getScrollItemSize();
    }

    private void fillData(@NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state) {
        float currentScrollPosition = getCurrentScrollPosition();
        generateLayoutOrder(currentScrollPosition, state);
        detachAndScrapAttachedViews(recycler);

        int width = getWidthNoPadding();
        int height = getHeightNoPadding();
        // The centre slot; the other items are offset from it along the orientation.
        int childStart = getPaddingLeft() + (width - mDecoratedChildWidth) / 2;
        int childTop = getPaddingTop() + (height - mDecoratedChildHeight) / 2;
        for (int i = 0; i < mLayoutPositions.length; i++) {
            int offset = getCardOffsetByPositionDiff(mLayoutPositionDiffs[i]);
            int start = childStart + (HORIZONTAL == mOrientation ? offset : 0);
            int top = childTop + (VERTICAL == mOrientation ? offset : 0);
            fillChildItem(start, top, start + mDecoratedChildWidth, top + mDecoratedChildHeight,
                    mLayoutPositions[i], mLayoutPositionDiffs[i], recycler, i);
        }
        // Views scrolled out of the layout go back to the pool.
        for (RecyclerView.ViewHolder viewHolder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(viewHolder.itemView);
        }

        mCenterItemPosition = Math.round(makeScrollPositionInRange0ToCount(currentScrollPosition, state.getItemCount()));
    }

    private void fillChildItem(int start, int top, int end, int bottom, int adapterPosition, float positionDiff,
                               RecyclerView.Recycler recycler, int drawingOrder) {
        View view = recycler.getViewForPosition(adapterPosition);
        addView(view);
        measureChildWithMargins(view, 0, 0);
        ViewCompat.setElevation(view, drawingOrder);
        ItemTransformation transformation = null == mViewPostLayout
                ? null : mViewPostLayout.transformChild(view, positionDiff, mOrientation);
        if (null == transformation) {
            view.layout(start, top, end, bottom);
        } else {
            view.layout(Math.round(start + transformation.mTranslationX), Math.round(top + transformation.mTranslationY),
                    Math.round(end + transformation.mTranslationX), Math.round(bottom + transformation.mTranslationY));
            view.setScaleX(transformation.mScaleX);
            view.setScaleY(transformation.mScaleY);
        }
    }

    /**
     * Scroll position in items (1.5 is halfway between the second and third item).
     */
    protected float getCurrentScrollPosition() {
        if (0 == getMaxScrollOffset()) {
            return 0;
        }
        return 1.0f * mScrollOffset / getScrollItemSize();
    }

    protected int getMaxScrollOffset() {
        return getScrollItemSize() * (mItemsCount - 1);
    }

    private void generateLayoutOrder(float currentScrollPosition, @NonNull RecyclerView.State state) {
        mItemsCount = state.getItemCount();
        float absCurrentScrollPosition = makeScrollPositionInRange0ToCount(currentScrollPosition, mItemsCount);
        int centerItem = Math.round(absCurrentScrollPosition);

        if (mCircleLayout && 1 < mItemsCount) {
            int layoutCount = Math.min(mMaxVisibleItems * 2 + 1, mItemsCount);
            initLayoutOrder(layoutCount);
            int countLayoutHalf = layoutCount / 2;
            // before the centre item, farthest first
            for (int i = 1; i <= countLayoutHalf; ++i) {
                int position = Math.round(absCurrentScrollPosition - i + mItemsCount) % mItemsCount;
                setLayoutOrder(countLayoutHalf - i, position, centerItem - absCurrentScrollPosition - i);
            }
            // after the centre item, farthest first
            for (int i = layoutCount - 1; i >= countLayoutHalf + 1; --i) {
                int position = Math.round(absCurrentScrollPosition - i + layoutCount) % mItemsCount;
                setLayoutOrder(i - 1, position, centerItem - absCurrentScrollPosition + layoutCount - i);
            }
            setLayoutOrder(layoutCount - 1, centerItem, centerItem - absCurrentScrollPosition);
        } else {
            int firstVisible = Math.max(centerItem - mMaxVisibleItems, 0);
            int lastVisible = Math.min(centerItem + mMaxVisibleItems, mItemsCount - 1);
            int layoutCount = lastVisible - firstVisible + 1;
            initLayoutOrder(layoutCount);
            for (int i = firstVisible; i <= lastVisible; ++i) {
                if (i == centerItem) {
                    setLayoutOrder(layoutCount - 1, i, i - absCurrentScrollPosition);
                } else if (i < centerItem) {
                    setLayoutOrder(i - firstVisible, i, i - absCurrentScrollPosition);
                } else {
                    setLayoutOrder(layoutCount - (i - centerItem) - 1, i, i - absCurrentScrollPosition);
                }
            }
        }
    }

    private void initLayoutOrder(int layoutCount) {
        if (mLayoutPositions.length != layoutCount) {
            mLayoutPositions = new int[layoutCount];
            mLayoutPositionDiffs = new float[layoutCount];
        }
    }

    private void setLayoutOrder(int arrayPosition, int itemAdapterPosition, float itemPositionDiff) {
        mLayoutPositions[arrayPosition] = itemAdapterPosition;
        mLayoutPositionDiffs[arrayPosition] = itemPositionDiff;
    }

    private int getWidthNoPadding() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getHeightNoPadding() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private static float makeScrollPositionInRange0ToCount(float currentScrollPosition, int count) {
        float absCurrentScrollPosition = currentScrollPosition;
        while (0 > absCurrentScrollPosition) {
            absCurrentScrollPosition += count;
        }
        while (Math.round(absCurrentScrollPosition) >= count) {
            absCurrentScrollPosition -= count;
        }
        return absCurrentScrollPosition;
    }

    /**
     * Distance of an item from the centre slot, in pixels, for its distance in items. The items
     * at maxVisibleItems reach the edge of the layout.
     */
    protected int getCardOffsetByPositionDiff(float itemPositionDiff) {
        double smoothPosition = convertItemPositionDiffToSmoothPositionDiff(itemPositionDiff);
        int dimenDiff = VERTICAL == mOrientation
                ? (getHeightNoPadding() - mDecoratedChildHeight) / 2
                : (getWidthNoPadding() - mDecoratedChildWidth) / 2;
        return (int) Math.round(Math.signum(itemPositionDiff) * dimenDiff * smoothPosition);
    }

    protected double convertItemPositionDiffToSmoothPositionDiff(float itemPositionDiff) {
        float absItemPositionDiff = Math.abs(itemPositionDiff);
        // Items near the centre line move like a square, so they slow down and do not separate;
        // the others like a square root.
        if (absItemPositionDiff > StrictMath.pow(1.0f / mMaxVisibleItems, 1.0f / 3)) {
            return StrictMath.pow(absItemPositionDiff / mMaxVisibleItems, 1 / 2.0f);
        } else {
            return StrictMath.pow(absItemPositionDiff, 2.0f);
        }
    }

    protected int getScrollItemSize() {
        return VERTICAL == mOrientation ? mDecoratedChildHeight : mDecoratedChildWidth;
    }

    /**
     * Scroll distance that brings the nearest item to the centre.
     */
    protected int getOffsetCenterView() {
        return Math.round(getCurrentScrollPosition()) * getScrollItemSize() - mScrollOffset;
    }

    /**
     * Scroll distance that brings this child view to the centre.
     */
    protected int getOffsetForCurrentView(@NonNull View view) {
        int targetPosition = getPosition(view);
        float directionDistance = getScrollDirection(targetPosition);
        return Math.round(directionDistance * getScrollItemSize());
    }

    /**
     * Changes each laid-out item by its distance from the centre.
     */
    public interface PostLayoutListener {

        /**
         * @param itemPositionToCenterDiff distance from the centre in items, negative before it
         * @return the change to apply, or null for none
         */
        ItemTransformation transformChild(@NonNull View child, float itemPositionToCenterDiff, int orientation);
    }
}
