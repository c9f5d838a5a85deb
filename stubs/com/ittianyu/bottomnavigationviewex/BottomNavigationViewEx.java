// Stand-in for BottomNavigationViewEx (com.ittianyu.bottomnavigationviewex), which is not served
// here: the design library's BottomNavigationView (28.0.0) with index-based selection, item
// lookup, and switches for its shifting, animation, labels, icon size and icon top margin. What
// BottomNavigationView 28 offers publicly is used as is (label visibility mode, horizontal
// translation, selection by item id); the rest reaches the private fields of
// BottomNavigationMenuView and BottomNavigationItemView by reflection, as the library does.
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.graphics.Paint;
import android.support.design.R;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;

public class BottomNavigationViewEx extends BottomNavigationView {

    // Values recorded before the first change, so that the change can be undone
    private float shiftAmount;
    private float scaleUpFactor;
    private float scaleDownFactor;
    private boolean animationRecord;
    private float largeLabelSize;
    private float smallLabelSize;
    private boolean visibilityTextSizeRecord;
    private boolean visibilityHeightRecord;
    private int itemHeight;
    private boolean textVisibility = true;

    public BottomNavigationViewEx(Context context) {
        super(context);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Whether the checked item grows and shifts when selected. Without animation every label
     * keeps the inactive size.
     */
    public BottomNavigationViewEx enableAnimation(boolean enable) {
        for (BottomNavigationItemView button : getBottomNavigationItemViews()) {
            TextView largeLabel = button.findViewById(R.id.largeLabel);
            TextView smallLabel = button.findViewById(R.id.smallLabel);
            if (!enable) {
                if (!animationRecord) {
                    animationRecord = true;
                    shiftAmount = getField(BottomNavigationItemView.class, button, "shiftAmount");
                    scaleUpFactor = getField(BottomNavigationItemView.class, button, "scaleUpFactor");
                    scaleDownFactor = getField(BottomNavigationItemView.class, button, "scaleDownFactor");
                    largeLabelSize = largeLabel.getTextSize();
                    smallLabelSize = smallLabel.getTextSize();
                }
                setField(BottomNavigationItemView.class, button, "shiftAmount", 0f);
                setField(BottomNavigationItemView.class, button, "scaleUpFactor", 1f);
                setField(BottomNavigationItemView.class, button, "scaleDownFactor", 1f);
                largeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallLabel.getTextSize());
            } else if (animationRecord) {
                setField(BottomNavigationItemView.class, button, "shiftAmount", shiftAmount);
                setField(BottomNavigationItemView.class, button, "scaleUpFactor", scaleUpFactor);
                setField(BottomNavigationItemView.class, button, "scaleDownFactor", scaleDownFactor);
                if (textVisibility) {
                    largeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeLabelSize);
                }
            }
        }
        getBottomNavigationMenuView().updateMenuView();
        return this;
    }

    /**
     * Shifting mode shows only the checked item's label; without it every label is shown.
     */
    public BottomNavigationViewEx enableShiftingMode(boolean enable) {
        setLabelVisibilityMode(enable ? LabelVisibilityMode.LABEL_VISIBILITY_SELECTED
                : LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        return this;
    }

    /**
     * Whether the items move sideways when the checked item changes.
     */
    public BottomNavigationViewEx enableItemShiftingMode(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
        return this;
    }

    /**
     * Hidden labels take no room: their text size becomes 0 and the bar loses the label's height.
     */
    public BottomNavigationViewEx setTextVisibility(boolean visibility) {
        this.textVisibility = visibility;
        BottomNavigationMenuView menuView = getBottomNavigationMenuView();
        for (BottomNavigationItemView button : getBottomNavigationItemViews()) {
            TextView largeLabel = button.findViewById(R.id.largeLabel);
            TextView smallLabel = button.findViewById(R.id.smallLabel);
            if (!visibility) {
                if (!visibilityTextSizeRecord && !animationRecord) {
                    visibilityTextSizeRecord = true;
                    largeLabelSize = largeLabel.getTextSize();
                    smallLabelSize = smallLabel.getTextSize();
                }
                largeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0);
                smallLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0);
            } else if (visibilityTextSizeRecord || animationRecord) {
                largeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeLabelSize);
                smallLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallLabelSize);
            }
        }
        if (!visibility) {
            if (!visibilityHeightRecord) {
                visibilityHeightRecord = true;
                itemHeight = getField(BottomNavigationMenuView.class, menuView, "itemHeight");
            }
            setItemHeight(itemHeight - getFontHeight(smallLabelSize));
        } else if (visibilityHeightRecord) {
            setItemHeight(itemHeight);
        }
        menuView.updateMenuView();
        return this;
    }

    private void setItemHeight(int height) {
        BottomNavigationMenuView menuView = getBottomNavigationMenuView();
        setField(BottomNavigationMenuView.class, menuView, "itemHeight", height);
        menuView.requestLayout();
    }

    private static int getFontHeight(float fontSize) {
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (int) Math.ceil(fm.descent - fm.top) + 2;
    }

    /**
     * Sets the size of every item's icon, in dp.
     */
    public BottomNavigationViewEx setIconSize(float width, float height) {
        float density = getResources().getDisplayMetrics().density;
        for (BottomNavigationItemView button : getBottomNavigationItemViews()) {
            ImageView icon = button.findViewById(R.id.icon);
            ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
            layoutParams.width = (int) (width * density + 0.5f);
            layoutParams.height = (int) (height * density + 0.5f);
            icon.setLayoutParams(layoutParams);
        }
        getBottomNavigationMenuView().updateMenuView();
        return this;
    }

    /**
     * Sets the top margin of every item's icon, in pixels.
     */
    public BottomNavigationViewEx setIconsMarginTop(int marginTop) {
        for (BottomNavigationItemView button : getBottomNavigationItemViews()) {
            setField(BottomNavigationItemView.class, button, "defaultMargin", marginTop);
        }
        getBottomNavigationMenuView().updateMenuView();
        return this;
    }

    /**
     * Selects the item at this index, as a tap on it would (the selection listener is called).
     */
    public BottomNavigationViewEx setCurrentItem(int index) {
        setSelectedItemId(getMenu().getItem(index).getItemId());
        return this;
    }

    /**
     * Index of the checked item, 0 when none is.
     */
    public int getCurrentItem() {
        Menu menu = getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isChecked()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Index of the item with this item's id, or -1.
     */
    public int getMenuItemPosition(MenuItem item) {
        int itemId = item.getItemId();
        Menu menu = getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == itemId) {
                return i;
            }
        }
        return -1;
    }

    public BottomNavigationItemView getBottomNavigationItemView(int position) {
        return getBottomNavigationItemViews()[position];
    }

    /**
     * The item views in menu order (also once a badge has wrapped one of them in another view).
     */
    private BottomNavigationItemView[] getBottomNavigationItemViews() {
        return getField(BottomNavigationMenuView.class, getBottomNavigationMenuView(), "buttons");
    }

    private BottomNavigationMenuView getBottomNavigationMenuView() {
        return getField(BottomNavigationView.class, this, "menuView");
    }

    @SuppressWarnings("unchecked")
    private static <T> T getField(Class<?> targetClass, Object instance, String fieldName) {
        try {
            Field field = targetClass.getDeclaredField(fieldName);
            field.setAccessible(true);
            return (T) field.get(instance);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No field " + fieldName + " in " + targetClass.getName(), e);
        }
    }

    private static void setField(Class<?> targetClass, Object instance, String fieldName, Object value) {
        try {
            Field field = targetClass.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(instance, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No field " + fieldName + " in " + targetClass.getName(), e);
        }
    }
}
