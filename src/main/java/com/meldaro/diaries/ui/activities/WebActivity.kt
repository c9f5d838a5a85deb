/*
 * Shows a web page in a WebView. The address comes from the intent's data string or, failing that,
 * from a web_link extra, and a no-internet placeholder appears when the network is down.
 * initScreen sets the title, close icon, looping placeholder animation and WebView settings, then
 * handleIntent picks the address and loadContent decides which view to show. loadContent fills the
 * %s locale placeholder on a thread pool and loads the result on the main thread. A connectivity
 * receiver, active between onStart and onStop, reruns loadContent, and url is the state these
 * steps share.
 */
package com.meldaro.diaries.ui.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Animatable
import android.graphics.drawable.Animatable2
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Build
import android.support.graphics.drawable.Animatable2Compat
import android.support.v4.content.ContextCompat
import android.support.v4.widget.ContentLoadingProgressBar
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.ContextUtils
import com.meldaro.diaries.badge.StringChecks
import com.meldaro.library.utils.LocaleUtils
import com.meldaro.library.utils.NetworkUtils

open class WebActivity : BaseActivity() {
    /**
     * Address that may contain a %s placeholder; null or blank means there is nothing to load.
     * Each handleIntent call replaces it.
     */
    private var url: String? = null

    override fun initScreen() {
        // A title extra takes priority; without one the app name is shown.
        if (intent.hasExtra("com.meldaro.diaries.title")) {
            supportActionBar?.setTitle(intent.getStringExtra("com.meldaro.diaries.title"))
        } else {
            supportActionBar?.setTitle(R.string.app_name)
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The up arrow is drawn as a close icon, and a tap on it goes through BaseActivity's home
        // handling to onBackPressed.
        supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this,
                R.drawable.button_close))

        (findViewById(R.id.empty_view_image) as AppCompatImageView).setImageResource(
                R.drawable.error_no_internet)
        val imageView = findViewById(R.id.empty_view_image) as AppCompatImageView
        // Only animated drawables are looped: each end callback restarts the animation.
        // Animatable2Compat is checked first, and the platform Animatable2 exists only from API 23
        // (M), hence the version check. Any other Animatable plays once.
        if (imageView.drawable is Animatable) {
            val animatable = (findViewById(R.id.empty_view_image) as AppCompatImageView).drawable as Animatable
            if (animatable is Animatable2Compat) {
                animatable.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                    override fun onAnimationEnd(drawable: Drawable) {
                        animatable.start()
                    }
                })
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && animatable is Animatable2) {
                animatable.registerAnimationCallback(object : Animatable2.AnimationCallback() {
                    override fun onAnimationEnd(drawable: Drawable) {
                        animatable.start()
                    }
                })
            }
            // Starts the first run; the callbacks registered above keep it repeating.
            animatable.start()
        }
        (findViewById(R.id.empty_view_text) as AppCompatTextView).setText(R.string.error_no_internet)

        (findViewById(R.id.webview) as WebView).settings.javaScriptEnabled = true
        (findViewById(R.id.webview) as WebView).settings.loadWithOverviewMode = true
        (findViewById(R.id.webview) as WebView).settings.useWideViewPort = true
        (findViewById(R.id.webview) as WebView).settings.cacheMode = WebSettings.LOAD_NO_CACHE
        (findViewById(R.id.webview) as WebView).webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, progress: Int) {
                // isShown keeps repeated progress events below 100 from calling show again, and
                // reaching 100 hides the bar.
                if (progress < 100 && !(findViewById(R.id.progress_bar) as ContentLoadingProgressBar).isShown) {
                    (findViewById(R.id.progress_bar) as ContentLoadingProgressBar).show()
                }

                if (progress == 100) {
                    (findViewById(R.id.progress_bar) as ContentLoadingProgressBar).hide()
                }
            }
        }
        // Runs last, so the first load already uses the WebView settings and chrome client set
        // above.
        handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and removed in onStop, so the pair stays balanced. Each
        // connectivity change reruns loadContent.
        registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the registration in onStart.
        unregisterReceiver(connectivityReceiver)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent replaces url and reloads, or hides the WebView when it carries no address.
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        url = intent.dataString
        // A null or blank data string falls back to the extra; with neither, the WebView is hidden
        // and nothing is loaded.
        if (StringChecks.isNullOrBlank(url)) {
            if (intent.hasExtra("com.meldaro.diaries.web_link")) {
                url = intent.getStringExtra("com.meldaro.diaries.web_link")
                loadContent()
            } else {
                (findViewById(R.id.webview) as WebView).visibility = View.GONE
            }
        } else {
            loadContent()
        }
    }

    private fun loadContent() {
        // Three outcomes: with no network the empty view replaces the WebView; with a network but
        // a blank url the WebView is hidden; otherwise the page is resolved and loaded.
        if (NetworkUtils.isNetworkAvailable(this)) {
            if (StringChecks.isNotBlank(url)) {
                (findViewById(R.id.empty_view) as LinearLayout).visibility = View.GONE
                (findViewById(R.id.webview) as WebView).visibility = View.VISIBLE
                ContextUtils.executeOnThreadPool(object : AsyncTask<Void, Void, String>() {
                    override fun doInBackground(vararg params: Void): String {
                        // Example: for a url of "site/%s/faq" and a locale whose toString is "de",
                        // the first try is "site/de/faq".
                        val locale = AppPreferences.getLocale(this@WebActivity)
                        // Any %s placeholder in url receives the saved locale; other percent signs
                        // are kept as they are. The availability check runs here, in
                        // doInBackground, off the main thread.
                        var marketLink = url!!.replace("%s", locale.toString())
                        // fall back to the ru/en page when the localized one is unavailable
                        if (!NetworkUtils.isUrlAvailable(marketLink)) {
                            // Continuing the example, if "site/de/faq" is not available, the
                            // result is "site/en/faq", or "site/ru/faq" for a Cyrillic-language
                            // locale. The fallback page is not checked again.
                            marketLink = url!!.replace("%s",
                                    if (LocaleUtils.isCyrillicLanguage(locale)) "ru" else "en")
                        }
                        return marketLink
                    }

                    // onPostExecute runs on the main thread, where the WebView can be used.
                    override fun onPostExecute(link: String) {
                        (findViewById(R.id.webview) as WebView).loadUrl(link)
                    }
                })
            } else {
                (findViewById(R.id.webview) as WebView).visibility = View.GONE
            }
        } else {
            (findViewById(R.id.progress_bar) as ContentLoadingProgressBar).hide()
            (findViewById(R.id.webview) as WebView).visibility = View.GONE
            (findViewById(R.id.empty_view) as LinearLayout).visibility = View.VISIBLE
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_web
    }

    /**
     * Kept in one property so that the same instance is registered in onStart and unregistered in
     * onStop.
     */
    private val connectivityReceiver = object : BroadcastReceiver() {
        // Every non-sticky broadcast reloads, including one for a lost connection, in which case
        // loadContent switches to the empty view.
        override fun onReceive(context: Context, intent: Intent) {
            // The sticky broadcast delivered on registration reloads only a page not shown yet,
            // so returning to the screen keeps the page the user navigated to.
            if (!isInitialStickyBroadcast || (findViewById(R.id.webview) as WebView).visibility != View.VISIBLE) loadContent()
        }
    }
}
