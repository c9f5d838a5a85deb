/*
 * Base for the app's screens. onCreate applies the saved locale, creates the activity, inflates
 * the layout from getLayoutId and then calls initScreen, so subclasses supply only those two
 * members. Home and up presses act as back, and onStop dismisses any dialog fragment registered
 * under the shared tag.
 */
package com.meldaro.diaries.ui.activities

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDelegate
import android.view.MenuItem
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.UiUtils
import com.meldaro.library.utils.LocaleUtils

abstract class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, so the locale is set before the layout is
        // inflated.
        LocaleUtils.setLocale(this, AppPreferences.getLocale(this))
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        // Called after setContentView, so subclasses can look up their views inside initScreen.
        initScreen()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Both the platform home id and the app's own home id go to onBackPressed and are
            // reported as handled.
            android.R.id.home, R.id.home -> {
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        // The nullable cast yields null when no fragment has this tag, and the dismissal happens
        // before super.onStop.
        val fragment = supportFragmentManager.findFragmentByTag(
                "com.meldaro.diaries.fragment_dialog") as DialogFragment?
        UiUtils.dismissFragmentSafely(fragment)

        super.onStop()
    }

    abstract fun getLayoutId(): Int

    abstract fun initScreen()

    companion object {

        // Runs once when the class is first used, before any subclass instance exists, so vector
        // drawables from resources are enabled for every screen built on this class.
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
