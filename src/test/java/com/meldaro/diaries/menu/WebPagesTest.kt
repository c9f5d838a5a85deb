/*
 * Tests of the menu's web pages: About with its version and its two page rows, News clearing its
 * badges, and WebActivity going offline, coming back online and loading a link exactly as given.
 * The page helper pops the next started activity and asserts it targets WebActivity. The link
 * extra holds a template with a %s placeholder, and the loaded URL later shows it filled with
 * "en". Tests that let WebActivity check a page point the JVM's https proxy at a port nothing
 * listens on, so no request reaches the network, and they clear those properties in finally.
 */
package com.meldaro.diaries.menu

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.view.View
import android.webkit.WebView
import com.meldaro.diaries.R
import com.meldaro.diaries.Screen
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.main.Home
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.WebActivity
import com.meldaro.diaries.ui.menu.AboutFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkInfo
import q.rorbin.badgeview.QBadgeView
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WebPagesTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Takes one started activity per call, so calls must follow the order of the taps that started
     * them.
     */
    private fun page(main: MainActivity): Intent {
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(WebActivity::class.java.name, intent.component!!.className)
        return intent
    }

    /**
     * Counts QBadgeView instances that are shown and whose private badgeText field is non-null,
     * read by reflection; a hidden badge, or one whose text was cleared, does not count.
     */
    private fun badges(main: MainActivity) = Home.find(main.window.decorView, QBadgeView::class.java)
            .count { it.isShown && QBadgeView::class.java.getDeclaredField("badgeText").apply { isAccessible = true }.get(it) != null }

    @Test
    fun aboutShowsTheVersionAndOpensItsPages() {
        val main = Menu.open()
        val about = Menu.tap(main, R.string.key_menu_about) as AboutFragment
        val version = about.findPreference(app.getString(R.string.prefs_key_version))
        // The version row is disabled, so tapping it does nothing.
        assertFalse(version.isEnabled)
        assertTrue(Screen.show(main, "about").contains("1.2.3 (49)"))

        Menu.tap(main, R.string.key_menu_our_apps)
        val apps = page(main)
        assertEquals("https://www.example.com/%s/apps.html", apps.getStringExtra("com.meldaro.diaries.web_link"))
        assertEquals("Our apps", apps.getStringExtra("com.meldaro.diaries.title"))

        Menu.tap(main, R.string.prefs_key_privacy)
        val privacy = page(main)
        assertEquals("https://www.example.com/%s/privacy.html", privacy.getStringExtra("com.meldaro.diaries.web_link"))
        assertEquals("Privacy policy", privacy.getStringExtra("com.meldaro.diaries.title"))
    }

    @Test
    fun newsClearsTheMenuBadge() {
        val main = Home.launch().get()
        // The remote config served a newer news version, as the news check reports it
        AppPreferences.setNewsRemote(app, 2.0)
        main.updateBadge(true)
        Home.tab(main, R.id.navigation_menu)
        assertEquals(2, badges(main))
        // The row's dot is drawn at the title's end, which reaches well past the word
        Home.textView(main, "News").let { assertTrue(it.width > it.paint.measureText("News") + it.height) }

        Menu.tap(main, R.string.key_menu_news)
        // Opening News marks the remote version as seen, so hasNewNews turns false.
        assertFalse(AppPreferences.hasNewNews(app))
        assertEquals(0, badges(main))
        assertEquals("https://www.example.com/%s/news.html", page(main).getStringExtra("com.meldaro.diaries.web_link"))
    }

    @Test
    fun offlineThePageShowsItsEmptyViewAndLoadsWhenTheConnectionComesBack() {
        val main = Menu.open()
        Menu.tap(main, R.string.key_menu_about)
        Menu.tap(main, R.string.prefs_key_privacy)
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // A null active network makes the device offline when WebActivity checks at creation.
        connectivity.setActiveNetworkInfo(null)

        // Built from the intent the privacy tap started, so it has the same link and title extras.
        val web = Robolectric.buildActivity(WebActivity::class.java, page(main)).setup().get()
        val webView = web.findViewById<WebView>(R.id.webview)
        assertEquals(View.GONE, webView.visibility)
        assertEquals(View.VISIBLE, web.findViewById<View>(R.id.empty_view).visibility)
        assertTrue(Screen.show(web, "web-offline").containsAll(listOf("Privacy policy", "No internet connection")))

        // The page's availability check goes to a closed local port instead of the network
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", closedPort.toString())
        // System properties are JVM-wide, so finally clears them even if the broadcast or idling
        // throws, keeping other tests off the proxy.
        try {
            connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            // The connectivity broadcast is what makes the page retry; Menu.idle then runs the
            // resulting work.
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            Menu.idle()
        } finally {
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
        }
        // The page shows and loads even though its availability request could not connect through
        // the proxy.
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.GONE, web.findViewById<View>(R.id.empty_view).visibility)
        assertEquals("https://www.example.com/en/privacy.html", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun aLinkWithPercentEscapesOrAStrayPercentOpensAsItIs() {
        val link = "https://www.example.com/en/caf%C3%A9.html?off=50%"
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", closedPort.toString())
        try {
            // Here the link comes as the intent's data URI, not as the web_link extra.
            val web = Robolectric.buildActivity(WebActivity::class.java, Intent(app, WebActivity::class.java).setData(Uri.parse(link))).setup().get()
            Menu.idle()
            assertEquals(link, shadowOf(web.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        } finally {
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
        }
    }
}
