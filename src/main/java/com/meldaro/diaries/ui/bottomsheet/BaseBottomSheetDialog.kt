/*
 * Holds the bottom sheet setup shared by the sheets. Subclasses give a layout id and fill the
 * inflated view in initContentView. setupDialog adds window flags so the sheet shows over the lock
 * screen and keeps the screen on. It then inflates and colours the layout, lets the subclass fill
 * it, and installs it in the dialog. When the sheet's behavior is a BottomSheetBehavior, hiding
 * the sheet dismisses the fragment, and ExpandSheetTask opens it fully.
 */
package com.meldaro.diaries.ui.bottomsheet

import android.annotation.SuppressLint
import android.app.Dialog
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialogFragment
import android.support.design.widget.CoordinatorLayout
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager

import com.meldaro.diaries.R

abstract class BaseBottomSheetDialog : BottomSheetDialogFragment() {

    abstract val layoutResId: Int

    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        val window = dialog.window

        if (window != null)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)

        // With a null root, the layout's root layout_* attributes are ignored; the dialog gives
        // the view new params in setContentView.
        val contentView = LayoutInflater.from(context)
            .inflate(layoutResId, null)

        contentView.setBackgroundColor(ContextCompat.getColor(context!!, R.color.background))
        initContentView(contentView)

        dialog.setContentView(contentView)
        // This has to come after setContentView, because only then is contentView inside the sheet
        // container whose CoordinatorLayout params carry the behavior.
        val parent = contentView.parent as View
        val params = parent.layoutParams as CoordinatorLayout.LayoutParams

        val behavior = params.behavior
        if (behavior != null && behavior is BottomSheetBehavior<*>) {
            behavior
                .setBottomSheetCallback(object : BottomSheetHiddenCallback() {
                    override fun onHidden() { dismissAllowingStateLoss() }
                })

            // Posting waits until the view is attached before it expands the sheet.
            contentView.post(ExpandSheetTask(behavior))
        }
    }

    abstract fun initContentView(contentView: View)
}
