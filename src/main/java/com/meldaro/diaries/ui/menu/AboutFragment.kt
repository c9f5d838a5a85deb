/*
 * Builds the About settings screen from an XML preference resource and wires two entries to web
 * content. The version entry gets a fixed summary and is disabled, so it reads as plain text. The
 * "our apps" entry opens its link through ContextUtils.openWebLinkByResId, using a link and a
 * title resource. The privacy entry starts WebActivity and passes the link and title as intent
 * extras.
 */
package com.meldaro.diaries.ui.menu

import android.content.Intent
import android.os.Bundle
import android.support.v7.preference.Preference

import com.meldaro.diaries.R
import com.meldaro.diaries.badge.ContextUtils
import com.meldaro.diaries.ui.activities.WebActivity
import com.meldaro.diaries.ui.list.BasePreferenceFragment

class AboutFragment : BasePreferenceFragment() {

    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.about, rootKey)

        val preference = findPreference(getString(R.string.prefs_key_version))
        preference.summary = "1.2.3 (49)"
        // Disabling the entry greys it out and stops clicks, so the version line cannot be tapped.
        preference.setEnabled(false)

        findPreference(getString(R.string.key_menu_our_apps)).onPreferenceClickListener =
                object : Preference.OnPreferenceClickListener {
                    override fun onPreferenceClick(preference: Preference?): Boolean {
                        // context!! throws if the fragment is detached when the click arrives.
                        ContextUtils.openWebLinkByResId(
                            context!!,
                            R.string.link_our_apps, R.string.navigation_menu_our_apps
                        )
                        // Returning true marks the click as handled, so no further handling runs
                        // for this entry.
                        return true
                    }
                }

        findPreference(getString(R.string.prefs_key_privacy)).onPreferenceClickListener =
                object : Preference.OnPreferenceClickListener {
                    override fun onPreferenceClick(preference: Preference?): Boolean {
                        val intent = Intent(context, WebActivity::class.java)
                        // WebActivity receives the link and title only under these two extra key
                        // strings, so both keys must match what that activity reads.
                        intent.putExtra("com.meldaro.diaries.web_link", getString(R.string.link_privacy_policy))
                        intent.putExtra("com.meldaro.diaries.title", getString(R.string.settings_privacy_policy))
                        startActivity(intent)
                        return true
                    }
                }
    }

    override fun getTitleResId(): Int {
        return R.string.navigation_menu_about
    }

}
