/*
 * Shared helpers that work on an Android Context, Activity or view: building argument bundles,
 * checking runtime permissions, driving the vibrator, hiding the keyboard, looking up resources by
 * file name, and finding adapter positions by item id. The notification helpers work as a chain:
 * cancelNotification removes one notification and then calls cancelSummaryIfOnly, which cancels id
 * 0 once at most one notification of the diaries group is still active. createNotificationChannels
 * must run before channel-based notifications are posted on Oreo and later; on each call it
 * creates any missing channel and renames existing ones. startWebActivity passes the link and
 * title to WebActivity as intent extras.
 */
package com.meldaro.diaries.badge

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Spinner

import com.meldaro.diaries.R
import com.meldaro.diaries.ui.activities.WebActivity

import java.io.Serializable

object ContextUtils {

    @SuppressWarnings("WeakerAccess")
    fun createArgsBundle(key: String, value: Any): Bundle {
        val bundle = Bundle()
        // Int and String are checked before Serializable because both are also Serializable; in
        // the other order they would be stored with putSerializable instead of their typed
        // setters. Any other type throws.
        when (value) {
            is Int -> bundle.putInt(key, value)
            is String -> bundle.putString(key, value)
            is Serializable -> bundle.putSerializable(key, value)
            else -> throw IllegalArgumentException(
                "Value of type ${value.javaClass.name} is not " +
                    "supported for args yet. Change code and add it")
        }
        return bundle
    }

    fun hasPermission(activity: Activity, permission: String): Boolean {
        // Below Marshmallow there are no runtime permission checks, so this returns true without
        // asking ContextCompat.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(
            activity, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun tintDrawable(drawable: Drawable?, color: Int) {
        // SRC_IN keeps the drawable's alpha and replaces its colours with the given colour; a null
        // drawable is ignored.
        drawable?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    fun fastVibrate(context: Context) {
        // Any failure, such as the service not being a Vibrator, is logged and swallowed, so a
        // haptic effect never crashes the caller.
        try {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (vibrator.hasVibrator()) {
                vibrator.vibrate(60)
            }
        } catch (e: Exception) {
            Logger.logThrowable(e, "Error in fast vibrate")
        }
    }

    fun indefiniteVibrate(context: Context) {
        try {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (vibrator.hasVibrator()) {
                // The pattern waits 0 ms, vibrates 500 ms and pauses 1000 ms, and repeat index 0
                // loops it from the start until cancelVibrate is called.
                vibrator.vibrate(longArrayOf(0, 500, 1000), 0)
            }
        } catch (e: Exception) {
            Logger.logThrowable(e, "Error in indefinite vibrate")
        }
    }

    fun cancelVibrate(context: Context) {
        try {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (vibrator.hasVibrator()) {
                vibrator.cancel()
            }
        } catch (e: Exception) {
            Logger.logThrowable(e, "Error cancelling vibrate")
        }
    }

    fun hideKeyboard(view: View?) {
        if (view != null) {
            val inputManager = view.context
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Flag 0 hides the keyboard whether it was opened implicitly or explicitly; a null
            // view does nothing.
            inputManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    fun getDrawableResId(context: Context, name: String): Int {
        // Strips the extension, so "icon.png" looks up drawable "icon"; a name with no dot makes
        // lastIndexOf return -1 and substring throw. getIdentifier returns 0 when no resource
        // matches.
        return context.resources.getIdentifier(
            name.substring(0, name.lastIndexOf(".")), "drawable", context.packageName)
    }

    fun getRawResId(context: Context, name: String): Int {
        // Same extension stripping as getDrawableResId, so "beep.mp3" becomes raw resource "beep".
        return context.resources.getIdentifier(
            name.substring(0, name.lastIndexOf(".")), "raw", context.packageName)
    }

    fun executeOnThreadPool(task: AsyncTask<Void, *, *>) {
        // Runs the task on the shared parallel pool instead of the default serial executor, so it
        // does not wait behind other AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    //@formatter:off
    fun isAtLeastNougat() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    fun isAtLeastOreo() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    fun isAtLeastLollipop() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    //@formatter:on

    @TargetApi(Build.VERSION_CODES.N)
    @SuppressLint("NewApi")
    fun cancelSummaryIfOnly(manager: NotificationManager) {
        if (isAtLeastNougat()) {
            // activeNotifications requires Nougat, hence the version check. Only notifications
            // tagged with the diaries group name are counted.
            val groupNotifications = manager.activeNotifications.filter {
                it.notification.group == "group_diaries_notification"
            }.size
            // With two active group notifications nothing happens; with one or none left,
            // notification id 0 is cancelled.
            if (groupNotifications <= 1) {
                manager.cancel(0)
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    fun cancelNotification(context: Context, id: Int) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(id)
        // Runs after the cancel so the count no longer includes the notification just removed.
        cancelSummaryIfOnly(manager)
    }

    @TargetApi(Build.VERSION_CODES.O)
    fun createNotificationChannels(context: Context) {
        // Channels exist only from Oreo; on older versions this does nothing.
        if (isAtLeastOreo()) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            createOrUpdateChannel(manager,
                context.getString(R.string.channel_summary),
                context.getString(R.string.notification_channel_summary))

            createOrUpdateChannel(manager,
                context.getString(R.string.channel_reminder),
                context.getString(R.string.notification_channel_reminder))

            createOrUpdateChannel(manager,
                context.getString(R.string.channel_push),
                context.getString(R.string.notification_channel_push))
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createOrUpdateChannel(manager: NotificationManager, channelId: String, channelName: String) {
        var channel = manager.getNotificationChannel(channelId)
        // getNotificationChannel returns null for an unknown id. Registering a channel again with
        // the same id updates its name, which keeps the label in step with the current locale's
        // string.
        if (channel == null) {
            channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
            manager.createNotificationChannel(channel)
        } else {
            if (channelName != channel.name) {
                channel.name = channelName
                manager.createNotificationChannel(channel)
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    fun openWebLinkByResId(context: Context, linkResId: Int, titleResId: Int) {
        val link = context.getString(linkResId)
        val title = context.getString(titleResId)
        startWebActivity(context, link, title)
    }

    fun startWebActivity(context: Context, link: String, title: String) {
        val intent = Intent(context, WebActivity::class.java)
        // The extra keys must match the ones WebActivity reads.
        intent.putExtra("com.meldaro.diaries.web_link", link)
        intent.putExtra("com.meldaro.diaries.title", title)
        context.startActivity(intent)
    }

    @SuppressWarnings("WeakerAccess")
    fun getSpinnerPositionById(spinner: Spinner, id: Long): Int {
        (spinner.adapter as? ArrayAdapter<*>)?.run {
            for (i in 0 until count) {
                if (getItemId(i) == id) {
                    return i
                }
            }
            return -1
        } ?: return -1
    }

    fun getPositionById(adapter: RecyclerView.Adapter<*>, id: Long): Int {
        // Linear scan over the adapter; returns the first position whose stable id matches, or -1
        // when none does.
        for (i in 0 until adapter.itemCount) {
            if (adapter.getItemId(i) == id) {
                return i
            }
        }
        return -1
    }
}
