// Stand-in for the q.rorbin badgeview library (q.rorbin.badgeview), which is not served here: a
// view that puts itself over its target and draws the badge there: a red circle (a rounded
// rectangle for longer texts) with white text, or a dot for an empty text. The target is moved
// into a container that takes its place, index and layout params, with this view over it at the
// same size.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

public class QBadgeView extends View implements Badge {

    private int badgeBackgroundColor = 0xFFE84E40;
    private int badgeTextColor = Color.WHITE;
    private float badgeTextSize;
    private float badgePadding;
    private int badgeGravity = Gravity.END | Gravity.TOP;
    private float gravityOffsetX;
    private float gravityOffsetY;
    private String badgeText;

    private final Paint badgeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint badgeBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF badgeTextRect = new RectF();
    private final RectF badgeBackgroundRect = new RectF();
    private final PointF badgeCenter = new PointF();
    private Paint.FontMetrics badgeTextFontMetrics = new Paint.FontMetrics();

    public QBadgeView(Context context) {
        this(context, null);
    }

    public QBadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QBadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        badgeTextSize = dp2px(11);
        badgePadding = dp2px(5);
        gravityOffsetX = dp2px(1);
        gravityOffsetY = dp2px(1);
        badgeTextPaint.setTextAlign(Paint.Align.CENTER);
        badgeTextPaint.setFakeBoldText(true);
        badgeBackgroundPaint.setStyle(Paint.Style.FILL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public Badge setBadgeText(String badgeText) {
        this.badgeText = badgeText;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeGravity(int gravity) {
        badgeGravity = gravity;
        invalidate();
        return this;
    }

    @Override
    public Badge setGravityOffset(float offset, boolean isDpValue) {
        return setGravityOffset(offset, offset, isDpValue);
    }

    @Override
    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        gravityOffsetX = isDpValue ? dp2px(offsetX) : offsetX;
        gravityOffsetY = isDpValue ? dp2px(offsetY) : offsetY;
        invalidate();
        return this;
    }

    @Override
    public Badge bindTarget(View targetView) {
        if (targetView == null) {
            throw new IllegalStateException("targetView can not be null");
        }
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        ViewParent targetParent = targetView.getParent();
        if (!(targetParent instanceof ViewGroup)) {
            throw new IllegalStateException("targetView must have a parent");
        }
        if (targetParent instanceof BadgeContainer) {
            ((BadgeContainer) targetParent).addView(this);
        } else {
            ViewGroup targetContainer = (ViewGroup) targetParent;
            int index = targetContainer.indexOfChild(targetView);
            ViewGroup.LayoutParams targetParams = targetView.getLayoutParams();
            targetContainer.removeView(targetView);
            BadgeContainer badgeContainer = new BadgeContainer(getContext());
            if (targetContainer instanceof RelativeLayout) {
                // Siblings may be laid out relative to the target's id.
                badgeContainer.setId(targetView.getId());
            }
            targetContainer.addView(badgeContainer, index, targetParams);
            badgeContainer.addView(targetView);
            badgeContainer.addView(this);
        }
        return this;
    }

    /**
     * Hides the badge (at once: no animation is drawn).
     */
    @Override
    public void hide(boolean animate) {
        // The animate argument is ignored; the library plays an explode animation when it is true
        // and the view is attached to an activity.
        setBadgeText(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (badgeText == null) {
            return;
        }
        measureText();
        float radius = getBadgeCircleRadius();
        findBadgeCenter();
        if (badgeText.length() <= 1) {
            badgeBackgroundRect.set(badgeCenter.x - radius, badgeCenter.y - radius,
                    badgeCenter.x + radius, badgeCenter.y + radius);
            badgeBackgroundPaint.setColor(badgeBackgroundColor);
            canvas.drawCircle(badgeCenter.x, badgeCenter.y, radius, badgeBackgroundPaint);
        } else {
            badgeBackgroundRect.set(badgeCenter.x - (badgeTextRect.width() / 2f + badgePadding),
                    badgeCenter.y - (badgeTextRect.height() / 2f + badgePadding * 0.5f),
                    badgeCenter.x + (badgeTextRect.width() / 2f + badgePadding),
                    badgeCenter.y + (badgeTextRect.height() / 2f + badgePadding * 0.5f));
            float cornerRadius = badgeBackgroundRect.height() / 2f;
            badgeBackgroundPaint.setColor(badgeBackgroundColor);
            canvas.drawRoundRect(badgeBackgroundRect, cornerRadius, cornerRadius, badgeBackgroundPaint);
        }
        if (!badgeText.isEmpty()) {
            badgeTextPaint.setColor(badgeTextColor);
            canvas.drawText(badgeText, badgeCenter.x,
                    (badgeBackgroundRect.bottom + badgeBackgroundRect.top
                            - badgeTextFontMetrics.bottom - badgeTextFontMetrics.top) / 2f,
                    badgeTextPaint);
        }
    }

    private void measureText() {
        if (TextUtils.isEmpty(badgeText)) {
            badgeTextRect.set(0, 0, 0, 0);
        } else {
            badgeTextPaint.setTextSize(badgeTextSize);
            badgeTextFontMetrics = badgeTextPaint.getFontMetrics();
            badgeTextRect.set(0, 0, badgeTextPaint.measureText(badgeText),
                    badgeTextFontMetrics.descent - badgeTextFontMetrics.ascent);
        }
    }

    private float getBadgeCircleRadius() {
        if (badgeText.isEmpty()) {
            return badgePadding;
        } else if (badgeText.length() == 1) {
            return Math.max(badgeTextRect.height(), badgeTextRect.width()) / 2f + badgePadding * 0.5f;
        } else {
            return badgeTextRect.height() / 2f + badgePadding * 0.5f;
        }
    }

    private void findBadgeCenter() {
        float rectWidth = Math.max(badgeTextRect.height(), badgeTextRect.width());
        int width = getWidth();
        int height = getHeight();
        int gravity = Gravity.getAbsoluteGravity(badgeGravity, getLayoutDirection());
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                badgeCenter.x = gravityOffsetX + badgePadding + rectWidth / 2f;
                break;
            case Gravity.RIGHT:
                badgeCenter.x = width - (gravityOffsetX + badgePadding + rectWidth / 2f);
                break;
            default:
                badgeCenter.x = width / 2f + gravityOffsetX;
                break;
        }
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                badgeCenter.y = gravityOffsetY + badgePadding + badgeTextRect.height() / 2f;
                break;
            case Gravity.BOTTOM:
                badgeCenter.y = height - (gravityOffsetY + badgePadding + badgeTextRect.height() / 2f);
                break;
            default:
                badgeCenter.y = height / 2f + gravityOffsetY;
                break;
        }
    }

    private float dp2px(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Takes the target's place: sized by the target, with the badge view over it at that size.
     */
    private static class BadgeContainer extends ViewGroup {

        BadgeContainer(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            View targetView = null;
            View badgeView = null;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof QBadgeView) {
                    badgeView = child;
                } else {
                    targetView = child;
                }
            }
            if (targetView == null) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            targetView.measure(widthMeasureSpec, heightMeasureSpec);
            if (badgeView != null) {
                badgeView.measure(MeasureSpec.makeMeasureSpec(targetView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(targetView.getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(targetView.getMeasuredWidth(), targetView.getMeasuredHeight());
        }
    }
}
