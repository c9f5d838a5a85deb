/*
 * Shows a share prompt and a tinted share button, and shares the app through a system chooser.
 * shareApp writes a cached image once, attaches it through a FileProvider URI with a message and
 * store link, and on the first share marks the app as shared and adds preinstalled tasks. Until
 * that first share, housekeeping builds show a prompt that includes the academic year.
 */
package com.meldaro.diaries.ui.menu

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.content.res.AppCompatResources

import com.meldaro.diaries.R
import com.meldaro.diaries.tasks.DefaultTasksCreator
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.BuildFlavor
import com.meldaro.diaries.badge.ContextUtils
import com.meldaro.diaries.badge.DiaryUtils
import com.meldaro.diaries.ui.fragments.BaseNavigationFragment

import kotlinx.android.synthetic.main.fragment_share.*

import java.io.File
import java.io.FileOutputStream

class ShareFragment : BaseNavigationFragment() {

    override fun initViews() {
        // The prompt with the academic year is shown only on housekeeping builds before the first
        // share; otherwise the main text is shown.
        if (!AppPreferences.isShared(context!!) && BuildFlavor.isHousekeeping) {
            share_text_main.text = getString(R.string.share_dialog, DiaryUtils.getAcademicYear())
        } else {
            share_text_main.text = getString(R.string.share_text_main)
        }

        // Share button
        val background = share_button.background
        ContextUtils.tintDrawable(background, ContextCompat.getColor(context!!, R.color.colorAccent))

        // Mutating gives this drawable its own state, so tinting it white does not change other
        // users of the same resource.
        val drawable = AppCompatResources.getDrawable(context!!, R.drawable.menu_share)?.mutate()
        ContextUtils.tintDrawable(drawable, Color.WHITE)
        share_button.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
        share_button.setOnClickListener {
            share_text_main.text = getString(R.string.share_text_main)
            shareApp(context!!)
        }
    }

    override fun getTitleResId(): Int {
        return R.string.navigation_menu_share
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_share
    }

    companion object {

        /**
         * Lives in the companion object, so it needs only a Context and no fragment instance.
         */
        fun shareApp(context: Context) {
            val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.share_attach)
            val file = File(context.cacheDir, "share.png")
            // The image is written to the cache once and reused. If writing fails, the partial
            // file is deleted, so the image is attached later only when a complete file exists.
            if (!file.exists()) {
                try {
                    FileOutputStream(file).use { out ->
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                        out.flush()
                    }
                    file.setReadable(true, false)
                } catch (e: Exception) {
                    file.delete()
                }
            }

            val share = Intent(Intent.ACTION_SEND)
            share.type = "image/png"
            if (file.exists()) {
                // FileProvider resolves this authority against a provider registered under the
                // same name; a mismatch makes getUriForFile throw.
                val imageUri = FileProvider.getUriForFile(context, context.packageName + ".file.provider", file)
                share.putExtra(Intent.EXTRA_STREAM, imageUri)
            }
            share.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text_message) + "\n" +
                    context.getString(R.string.link_market, context.packageName))
            share.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_text_title, DiaryUtils.getAcademicYear()))
            // Grants the receiving app read access to the attached content URI.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(Intent.createChooser(share, context.getString(R.string.navigation_menu_share)))

            // The shared flag is set before tasks are added, so later shares do not add them
            // again.
            if (!AppPreferences.isShared(context)) {
                AppPreferences.setShared(context)
                val tasks = context.resources.getStringArray(R.array.preinstalled_tasks)
                // With 14 preinstalled tasks the slice is indexes 4 until 14, that is items 4 to
                // 13; with ten or fewer tasks nothing is added.
                if (tasks.size > 10) {
                    // Adds the last ten preinstalled tasks
                    DefaultTasksCreator(AppPreferences.getPrefs(context)) {}.execute(*tasks.sliceArray(tasks.size - 10 until tasks.size))
                }
            }

        }
    }
}
