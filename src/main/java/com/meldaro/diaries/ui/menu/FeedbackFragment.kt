/*
 * Shows a feedback form with a topic spinner, read-only device, OS, version and build fields, and
 * a free-text message, and sends it by email from the options menu. sendFeedback shows a
 * cancelable progress dialog and builds a subject from the app name, the selected topic and the
 * current time. It builds the body from the message and the field values read back from the views,
 * then opens an email chooser. If that throws, it logs the error and falls back to a ShareCompat
 * chooser. The dialog is kept in progressDialog so onRefresh can dismiss it, and dismissing it
 * pops the back stack while the fragment is still attached.
 */
package com.meldaro.diaries.ui.menu

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.v4.app.ShareCompat
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import com.meldaro.diaries.R
import com.meldaro.diaries.badge.DateHelper
import com.meldaro.diaries.badge.Logger
import com.meldaro.diaries.badge.UiUtils
import com.meldaro.diaries.components.interfaces.ScreenContract
import com.meldaro.diaries.ui.fragments.BaseNavigationFragment

import java.util.Calendar

class FeedbackFragment : BaseNavigationFragment(), ScreenContract {

    /**
     * Set by sendFeedback and cleared by onRefresh. It is null whenever no send has been started
     * since the last refresh.
     */
    private var progressDialog: ProgressDialog? = null

    override fun getLayoutId(): Int = R.layout.fragment_feedback

    override fun initViews() {
        setHasOptionsMenu(true)

        requireView().findViewById<Spinner>(R.id.feedback_topic_spinner).adapter =
            object : ArrayAdapter<String>(
                context, R.layout.spinner_drop_down, resources.getStringArray(R.array.feedback_topics)
            ) {
                // Drops the padding on the leading edge, left or right depending on RTL, and
                // halves the top and bottom padding of a newly made view; a reused one already has
                // it. For example, 16px top and bottom padding becomes 8px each.
                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    val view = super.getView(position, convertView, parent)
                    if (convertView != null) return view
                    if (UiUtils.isLayoutRtl(parent)) {
                        view.setPadding(
                            view.paddingLeft, view.paddingTop / 2, 0, view.paddingBottom / 2
                        )
                    } else {
                        view.setPadding(
                            0, view.paddingTop / 2, view.paddingRight, view.paddingBottom / 2
                        )
                    }
                    return view
                }
            }

        // These values are written once here and read back from the same views in sendFeedback, so
        // the email carries exactly what the screen shows.
        requireView().findViewById<TextView>(R.id.feedback_device_value).text = String.format(
            "%s %s", Build.MANUFACTURER, Build.MODEL
        )
        requireView().findViewById<TextView>(R.id.feedback_os_value).text = Build.VERSION.RELEASE
        requireView().findViewById<TextView>(R.id.feedback_app_info_version_value).text = "1.2.3"
        requireView().findViewById<TextView>(R.id.feedback_app_info_build_value).text = java.lang.String.valueOf(
            49
        )

        //there is edit inside
        requireView().findViewById<ScrollView>(R.id.feedback_root).requestFocus()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Unlike CategoriesFragment, this inflates the send item without checking whether the
        // fragment is visible.
        inflater?.inflate(R.menu.send, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        when (id) {
            R.id.send -> {
                sendFeedback()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun sendFeedback() {
        // The dialog is indeterminate and cancelable, so the back key cancels it, which also
        // dismisses it and triggers the listener below.
        progressDialog = ProgressDialog.show(context, null, "...", true, true)
        progressDialog?.setOnDismissListener { dialog ->
            if (!isAdded) {
                return@setOnDismissListener
            }
            val activity = activity ?: return@setOnDismissListener
            val fm = activity.supportFragmentManager ?: return@setOnDismissListener
            // Any dismissal, whether by the user or by onRefresh, pops the top back stack entry
            // and leaves this screen.
            fm.popBackStack()
        }

        val dateStr =
            DateHelper.formatDateMinutes(Calendar.getInstance().time)
        // The subject reads app name, then topic, then time. For example, the app name "Diaries"
        // and the topic "Bug" give "Diaries: Bug (" followed by the formatted time and ")".
        val subject = String.format(
            "%s: %s (%s)", getString(R.string.app_name),
            requireView().findViewById<Spinner>(R.id.feedback_topic_spinner).selectedItem,
            dateStr
        )

        // The body is the message text, a blank line, the device and OS lines, a blank line, then
        // the version and build lines, ending with a newline. The OS label is the literal word
        // Android rather than a resource.
        val message = String.format(
            "%s\n\n%s: %s\n%s: %s\n\n%s: %s\n%s: %s\n",
            requireView().findViewById<EditText>(R.id.feedback_message).text,
            getString(R.string.feedback_device), requireView().findViewById<TextView>(R.id.feedback_device_value).text,
            "Android", requireView().findViewById<TextView>(R.id.feedback_os_value).text,
            getString(R.string.feedback_app_info_version), requireView().findViewById<TextView>(R.id.feedback_app_info_version_value).text,
            getString(R.string.feedback_app_info_build), requireView().findViewById<TextView>(R.id.feedback_app_info_build_value).text
        )

        try {
            // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mailto links.
            val email = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null))
            email.putExtra(Intent.EXTRA_SUBJECT, subject)
            email.putExtra(Intent.EXTRA_TEXT, message)
            startActivity(
                Intent.createChooser(
                    email, getString(R.string.feedback_send_email)
                )
            )
        } catch (throwable: Exception) {
            Logger.logThrowable(throwable)

            // The fallback uses the message/rfc822 type, so it lists apps registered for that MIME
            // type instead of mailto handlers. The chooser title reuses the subject.
            ShareCompat.IntentBuilder.from(activity)
                .setType("message/rfc822")
                .addEmailTo("support@mail.example")
                .setText(message)
                .setSubject(subject)
                .setChooserTitle(subject)
                .startChooser()
        }

    }

    override fun onRefresh() {
        if (progressDialog != null) {
            UiUtils.dismissDialogSafely(progressDialog)
        }
        // The field is reset even when it was already null, so repeated refreshes dismiss nothing
        // twice.
        progressDialog = null
    }

    override fun getTitleResId(): Int {
        return R.string.navigation_menu_feedback
    }

}
