/*
 * Runs the two-step rate prompt inside the warning banner after the banner is tapped. The first
 * step asks whether the user likes the app. Each answer rewrites the message and swaps the
 * listeners on the same two buttons, so what a button does depends on the current step. Every
 * final answer marks rating handled and collapses the banner. Depending on the path, the collapse
 * callback then shows feedback or the rate page.
 */
package com.meldaro.diaries.logic.notifications

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.menu.FeedbackFragment
import com.meldaro.library.utils.RateUtils

class RateDialogClickListener(private val activity: MainActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        // Removing the banner's own listener keeps a repeat tap from restarting the prompt and
        // resetting the buttons mid-flow.
        v.setOnClickListener(null)
        val warningText = activity.findViewById<TextView>(R.id.notification_warning_text)
        warningText.text = activity.getString(R.string.dialog_like_app_message)
        val noButton = activity.findViewById<TextView>(R.id.notification_button_left)
        val yesButton = activity.findViewById<TextView>(R.id.notification_button_right)
        noButton.text = activity.getString(R.string.dialog_button_no)
        noButton.visibility = View.VISIBLE
        // "No" path: the message becomes the feedback question, and both buttons now finish the
        // prompt.
        noButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                warningText.text = activity.getString(R.string.dialog_feedback_message)
                noButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Declining at the second step still marks rating handled, so
                        // showRateNotification returns early from then on.
                        AppPreferences.setRateHandled(activity)
                        RemoteConfigNotifier.animateHideWarning(activity)
                    }
                })
                yesButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        AppPreferences.setRateHandled(activity)
                        // Navigation item 4 is selected before FeedbackFragment is shown. Both
                        // steps run inside the collapse callback.
                        RemoteConfigNotifier.animateHideWarning(activity) {
                            val navigation = activity.findViewById<BottomNavigationViewEx>(R.id.navigation)
                            navigation.setCurrentItem(4)
                            activity.showFragment(FeedbackFragment(), clear = false)
                        }
                    }
                })
            }
        })
        yesButton.text = activity.getString(R.string.dialog_button_yes)
        yesButton.visibility = View.VISIBLE
        // "Yes" path: the message asks for a rating. The yes button gets a white fill and accent
        // text to stand out as the main choice.
        yesButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                warningText.text = activity.getString(R.string.dialog_rate_app_message)
                noButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        AppPreferences.setRateHandled(activity)
                        RemoteConfigNotifier.animateHideWarning(activity)
                    }
                })
                yesButton.setBackgroundResource(R.drawable.background_white_fill)
                yesButton.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent))
                yesButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        AppPreferences.setRateHandled(activity)
                        RemoteConfigNotifier.animateHideWarning(activity) {
                            // Opening the rate page is passed as the collapse callback rather than
                            // called directly.
                            RateUtils.openRatePage(activity)
                        }
                    }
                })
            }
        })
    }
}
