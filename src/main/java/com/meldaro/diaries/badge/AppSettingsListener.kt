/*
 * Shows a dialog explaining a needed storage permission, with a button that opens this app's
 * system details screen so the permission can be granted there by hand.
 */
package com.meldaro.diaries.badge

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.View
import com.meldaro.diaries.R

internal class AppSettingsListener(private val fragment: Fragment) : View.OnClickListener {
    override fun onClick(v: View) {
        // Throws if the fragment is detached, since its context is then null.
        val context = fragment.context!!
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.permission_details_read_external_message)
                .setNegativeButton(R.string.dialog_button_close, null)

        builder.setPositiveButton(R.string.permission_button_open_settings) { dialog, id ->
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            // The package-scheme URI picks this app's own details page.
            intent.data = Uri.fromParts("package", fragment.context!!.packageName, null)
            fragment.startActivity(intent)
        }

        builder.show()
    }
}
