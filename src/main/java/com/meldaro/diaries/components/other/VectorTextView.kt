/*
 * Text view that takes its left, top, right and bottom drawables from its own styleable
 * attributes, so vector resources can serve as compound drawables. Both constructors run the same
 * loading after the superclass has applied its own attributes. On API 21 and above the typed array
 * resolves drawables directly. Below that only resource ids are read, and each is loaded through
 * AppCompatResources, which can inflate vectors on older platforms.
 */
package com.meldaro.diaries.components.other

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.v7.content.res.AppCompatResources
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import com.meldaro.diaries.R

class VectorTextView : AppCompatTextView {

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        applyCompoundDrawables(context, attributeSet)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        applyCompoundDrawables(context, attributeSet)
    }

    private fun applyCompoundDrawables(context: Context, attributeSet: AttributeSet?) {
        var leftDrawable: Drawable? = null
        var topDrawable: Drawable? = null
        var rightDrawable: Drawable? = null
        var bottomDrawable: Drawable? = null

        if (attributeSet != null) {
            val attributeArray = context.obtainStyledAttributes(attributeSet, R.styleable.VectorTextView)

            if (Build.VERSION.SDK_INT >= 21) {
                leftDrawable = attributeArray.getDrawable(R.styleable.VectorTextView_vtvDrawableLeft)
                rightDrawable = attributeArray.getDrawable(R.styleable.VectorTextView_vtvDrawableRight)
                bottomDrawable = attributeArray.getDrawable(R.styleable.VectorTextView_vtvDrawableBottom)
                topDrawable = attributeArray.getDrawable(R.styleable.VectorTextView_vtvDrawableTop)
            } else {
                // -1 marks an absent attribute, and that side's drawable stays null.
                val leftResourceId = attributeArray.getResourceId(R.styleable.VectorTextView_vtvDrawableLeft, -1)
                val rightResourceId = attributeArray.getResourceId(R.styleable.VectorTextView_vtvDrawableRight, -1)
                val bottomResourceId = attributeArray.getResourceId(R.styleable.VectorTextView_vtvDrawableBottom, -1)
                val topResourceId = attributeArray.getResourceId(R.styleable.VectorTextView_vtvDrawableTop, -1)

                if (leftResourceId != -1) { leftDrawable = AppCompatResources.getDrawable(context, leftResourceId) }
                if (rightResourceId != -1) { rightDrawable = AppCompatResources.getDrawable(context, rightResourceId) }
                if (bottomResourceId != -1) { bottomDrawable = AppCompatResources.getDrawable(context, bottomResourceId) }
                if (topResourceId != -1) { topDrawable = AppCompatResources.getDrawable(context, topResourceId) }
            }

            // Arguments go left, top, right, bottom, each sized to its intrinsic bounds. All four
            // sides are replaced, so a null side clears any drawable the superclass set from its
            // own attributes.
            setCompoundDrawablesWithIntrinsicBounds(leftDrawable, topDrawable, rightDrawable, bottomDrawable)

            // Recycled only after every drawable is read; the typed array must not be used after
            // this.
            attributeArray.recycle()
        }
    }
}
