/*
 * Builds the navigation menu from an XML preference resource and wires each entry's click to an
 * action on the hosting MainActivity. The purchase entry opens the purchase screen, the news entry
 * opens a web link, and the rest open a new fragment through showFragment. Purchase status and the
 * news badge are read from AppPreferences once, when the preferences are created. onAttach applies
 * the stored locale and sets the activity title, onCreateView restyles the list, and onViewCreated
 * sets the app bar state. Every listener casts the activity to MainActivity, so any other host
 * makes a click throw.
 */
package com.meldaro.diaries.ui.list

import android.content.Context
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceGroup
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.ContextUtils
import com.meldaro.diaries.badge.Logger
import com.meldaro.diaries.components.interfaces.TitledScreen
import com.meldaro.diaries.components.interfaces.Dismissible
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.menu.AboutFragment
import com.meldaro.diaries.ui.menu.CategoriesFragment
import com.meldaro.diaries.ui.menu.FeedbackFragment
import com.meldaro.diaries.ui.menu.ProfilesFragment
import com.meldaro.diaries.ui.menu.SettingsFragment
import com.meldaro.diaries.ui.menu.ShareFragment
import com.meldaro.diaries.ui.views.BadgePreference
import com.meldaro.library.utils.LocaleUtils

/**
 * Navigation menu screen built from R.xml.navigation_menu. It cannot be dismissed, and it reports
 * the menu title string through getTitleResId. Subclasses that override onCreatePreferencesFix show
 * their own screen instead of the menu.
 */
open class BasePreferenceFragment : PreferenceFragmentCompat(), Dismissible, TitledScreen {

    /**
     * The resource must be inflated first, because each findPreference below looks up a key in
     * that hierarchy; a key missing from the XML makes the following call or cast fail.
     */
    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.navigation_menu, rootKey)
        // This lookup comes before the branch because both branches use it, one to remove the
        // entry and the other to give it a listener.
        val purchasePreference = findPreference(getString(R.string.key_menu_purchase))
        // When purchased, the purchase entry is removed from the section group. Otherwise it gets
        // a listener that opens the purchase screen.
        if (AppPreferences.isPurchased(context!!)) {
            (findPreference(getString(R.string.key_menu_section_1)) as PreferenceGroup).removePreference(purchasePreference)
        } else {
            purchasePreference.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    (activity as MainActivity).showPurchaseScreen()
                    // Returning true marks the click as handled.
                    return true
                }
            })
        }
        // The news entry must be declared as a BadgePreference in the XML, or this cast throws.
        val newsPreference = findPreference(getString(R.string.key_menu_news)) as BadgePreference
        // The badge is only ever turned on here; when there is no new news, the entry is left as
        // inflated.
        if (AppPreferences.hasNewNews(context!!)) {
            newsPreference.setShowBadge(true)
        }
        newsPreference.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                // The remote news value is stored as the local one first. Then both the activity's
                // badge and this entry's badge are cleared, so the saved state and the visible
                // badges change before the link opens.
                AppPreferences.setNewsLocal(context!!, AppPreferences.getNewsRemote(context!!))
                (activity as MainActivity).updateBadge(false)
                newsPreference.hideBadge()
                ContextUtils.openWebLinkByResId(context!!, R.string.link_news, R.string.navigation_menu_news)
                return true
            }
        })
        // Each menu entry builds a fresh fragment instance on every click and passes false to
        // showFragment, the same as every other entry below.
        findPreference(getString(R.string.key_menu_history)).setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                (activity as MainActivity).showFragment(FilterFragment(), false)
                return true
            }
        })
        findPreference(getString(R.string.key_menu_profiles)).setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                (activity as MainActivity).showFragment(ProfilesFragment(), false)
                return true
            }
        })
        findPreference(getString(R.string.key_menu_categories)).setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                (activity as MainActivity).showFragment(CategoriesFragment(), false)
                return true
            }
        })
        findPreference(getString(R.string.key_menu_settings)).setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                (activity as MainActivity).showFragment(SettingsFragment(), false)
                return true
            }
        })
        findPreference(getString(R.string.key_menu_feedback)).setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                (activity as MainActivity).showFragment(FeedbackFragment(), false)
                return true
            }
        })
        findPreference(getString(R.string.key_menu_about)).setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                (activity as MainActivity).showFragment(AboutFragment(), false)
                return true
            }
        })
        findPreference(getString(R.string.key_menu_share)).setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                (activity as MainActivity).showFragment(ShareFragment(), false)
                return true
            }
        })
    }

    override fun onAttach(context: Context?) {
        // The locale is set on the incoming context before super.onAttach. The title comes from
        // getTitleResId, so a subclass that overrides it shows its own title. A null context
        // throws here.
        LocaleUtils.setLocale(context!!, AppPreferences.getLocale(context))
        activity?.setTitle(getTitleResId())
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Styling failures are only logged, so the view from super is returned whether or not the
        // background and scrollbar changes were applied.
        try {
            view?.setBackgroundColor(ContextCompat.getColor(context!!, R.color.background))
            // The list inside the preference layout is found by the preference library's own
            // recycler_view id; the safe calls skip the change if the view or the list is absent.
            val recyclerView = view?.findViewById<RecyclerView>(android.support.v14.preference.R.id.recycler_view)
            recyclerView?.isVerticalScrollBarEnabled = false
        } catch (throwable: Exception) {
            Logger.logThrowable(throwable)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This runs after super.onViewCreated each time the view is created, so the app bar state
        // is set again on every new view.
        super.onViewCreated(view, savedInstanceState)
        (activity!! as MainActivity).setAppBarState(true, true)
    }

    override fun getTitleResId(): Int {
        // onAttach passes this value to the activity's setTitle.
        return R.string.navigation_menu
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Returning false hides the add button on this menu.
     */
    override fun showsAddButton(): Boolean {
        return false
    }
}
