/*
 * Requests write access to external storage when clicked; the result goes to the fragment's
 * onRequestPermissionsResult with request code 102.
 */
package com.meldaro.diaries.badge

import android.Manifest
import android.support.v4.app.Fragment
import android.view.View

internal class StoragePermissionListener(private val fragment: Fragment) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                    102)
    }
}
