/*
 * Shows a share prompt as a dialog fragment with no title bar and a transparent window, so the
 * inflated layout draws everything visible. The button gets a share icon on its right, the text is
 * formatted with the academic year, and a click closes the dialog and starts app sharing.
 */
package com.meldaro.diaries.ui.dialogs

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.content.res.AppCompatResources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView

import com.meldaro.diaries.R
import com.meldaro.diaries.badge.DiaryUtils
import com.meldaro.diaries.ui.menu.ShareFragment

class ShareDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Window features must be requested before content is set, and onCreateDialog runs before
        // the fragment puts its view into the dialog.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(0))
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_share, container, false)
        val shareButton = view.findViewById<View>(R.id.dialog_share_button) as Button
        shareButton.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(getContext()!!, R.drawable.menu_share), null)
        val shareText = view.findViewById<View>(R.id.dialog_share_text) as TextView
        shareText.text = getString(R.string.share_dialog, DiaryUtils.getAcademicYear())
        (view.findViewById<View>(R.id.dialog_share_button) as Button).setOnClickListener {
            // Allowing state loss avoids an exception when the click arrives after the fragment
            // state was saved.
            dismissAllowingStateLoss()
            ShareFragment.shareApp(getContext()!!)
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
