/*
 * Hosts the app's main screen: a collapsing app bar with a profile carousel and a profile spinner,
 * a bottom navigation bar with an add menu, and a fragment container whose back stack decides
 * which tab, title, add button and up arrow show. MainFragment sits at the bottom of the container
 * outside the back stack. Tab taps, intents and editor results push other fragments above it, and
 * popToTop returns to it. Profile picks from the carousel or the spinner go through selectProfile,
 * which stores the current profile and tells every attached ProfileChangeListener. initScreen also
 * wires GDPR consent, billing, ads, alarms, database upkeep and a delayed auto backup, and
 * onDestroy undoes the registrations it made.
 */
package com.meldaro.diaries.ui.activities

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Message
import android.support.design.widget.AppBarLayout
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.NotificationManagerCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import com.azoft.carousellayoutmanager.CarouselZoomPostLayoutListener
import com.azoft.carousellayoutmanager.CenterScrollListener
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.BuildFlavor
import com.meldaro.diaries.badge.ContextUtils
import com.meldaro.diaries.badge.DateHelper
import com.meldaro.diaries.badge.Logger
import com.meldaro.diaries.badge.StringChecks
import com.meldaro.diaries.badge.UiUtils
import com.meldaro.diaries.config.AppConfig.AutoBackupMessage
import com.meldaro.diaries.components.adapters.HistoryAdapter
import com.meldaro.diaries.components.adapters.ListSpinnerAdapter
import com.meldaro.diaries.components.adapters.ProfilesAdapter
import com.meldaro.diaries.components.behaviors.DisableCollapseBehavior
import com.meldaro.diaries.components.interfaces.BackPressHandler
import com.meldaro.diaries.components.interfaces.TitledScreen
import com.meldaro.diaries.components.interfaces.Dismissible
import com.meldaro.diaries.components.interfaces.IHomeUp
import com.meldaro.diaries.components.interfaces.ItemEvents
import com.meldaro.diaries.components.interfaces.ProfileChangeListener
import com.meldaro.diaries.components.interfaces.ScreenContract
import com.meldaro.diaries.components.interfaces.adapters.SpinnerSelectionListener
import com.meldaro.diaries.components.layoutmanagers.FixedSpeedCarouselLayoutManager
import com.meldaro.diaries.components.listeners.AppBarStateChangeListener
import com.meldaro.diaries.components.other.AlphaForegroundColorSpan
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.logic.ads.AdManager
import com.meldaro.diaries.logic.analytics.AnalyticsTracker
import com.meldaro.diaries.logic.backup.BackupFragment
import com.meldaro.diaries.logic.backup.BackupManager
import com.meldaro.diaries.logic.billing.IapManager
import com.meldaro.diaries.logic.billing.PurchaseListener
import com.meldaro.diaries.logic.notifications.RemoteConfigNotifier
import com.meldaro.diaries.logic.schedule.AlarmScheduler
import com.meldaro.diaries.logic.schedule.SummaryReceiver
import com.meldaro.diaries.tasks.DefaultTasksCreator
import com.meldaro.diaries.ui.activities.edit.EditEventActivity
import com.meldaro.diaries.ui.activities.edit.EditReminderActivity
import com.meldaro.diaries.ui.activities.tutorial.TutorialActivity2
import com.meldaro.diaries.ui.menu.SettingsFragment
import com.meldaro.diaries.ui.list.BasePreferenceFragment
import com.meldaro.diaries.ui.list.FilterFragment
import com.meldaro.diaries.ui.list.MainFragment
import com.meldaro.diaries.ui.list.OnAddClickListener
import com.meldaro.diaries.ui.navigation.list.EntityListFragment
import com.meldaro.diaries.ui.navigation.list.RemindersListFragment
import com.meldaro.diaries.ui.navigation.list.TasksFragment
import com.meldaro.diaries.ui.purchase.PurchaseFragment
import com.meldaro.library.gdpr.GDPRActivity
import com.meldaro.library.gdpr.GdprConsent
import q.rorbin.badgeview.Badge
import java.io.Serializable
import java.util.Calendar

/**
 * Acts as the PurchaseListener for the IapManager it creates: onPurchaseResult drops ads on
 * success and asks for consent otherwise, and onMessage starts a purchase for a SKU.
 */
class MainActivity : BaseActivity(), PurchaseListener {

    /**
     * Created and bound in initScreen and unbound in onDestroy; null before that, so callers use
     * safe calls.
     */
    private var billingManager: IapManager? = null

    /**
     * Badge on the menu tab. It is non-null only while shown, so updateBadge builds it at most
     * once per show.
     */
    private var badgeView: Badge? = null
    private var profileSpinnerAdapter: ListSpinnerAdapter? = null

    /**
     * Kept in a field so onDestroy can remove it if the app bar has not run it yet.
     */
    private var initRunnable: Runnable? = null
    /**
     * Set by the first showGdprConsent call, so consent is requested at most once per activity
     * instance.
     */
    private var gdprShown: Boolean = false

    /**
     * Tab to restore when the add menu closes or the stack empties; it is never navigation_add.
     */
    private var selectedNavItemId = R.id.navigation_main

    /**
     * setTitle rewrites this builder and applyTitleAlpha wraps it in alphaSpan, so the title's
     * text and its transparency can change independently.
     */
    private val titleBuilder = SpannableStringBuilder()
    private val alphaSpan = AlphaForegroundColorSpan(0xffffffff)


    /**
     * Adapter position of the chosen profile, shared by carousel and spinner, and -1 until one is
     * chosen. With several profiles, position 0 is the All entry that refreshProfiles puts first.
     */
    private var selectedProfilePosition = -1

    /**
     * Created with the activity on the main thread, so its message runs there. initScreen queues
     * AutoBackupMessage.code one second after start, and onDestroy removes it if it has not run.
     */
    private val autoBackupHandler: Handler = object : Handler() {

        override fun dispatchMessage(msg: Message) {
            // Any other message code is ignored.
            if (msg.what == AutoBackupMessage.code) {
                // The setting is read again when the message runs, so switching auto backup off
                // within that second cancels it.
                if (AppPreferences.isBackupAuto(applicationContext)) {
                    val lastBackupDate = getString(R.string.key_backup_last_date)
                    val pref = AppPreferences.getString(applicationContext, lastBackupDate, null)
                    val prevBackupDate = DateHelper.parseDateTime(pref)
                    if (prevBackupDate != null) {
                        val c = Calendar.getInstance()
                        // Skips when the last backup is under 24 hours (86,400,000 ms) old: a
                        // backup 12 hours ago gives 43,200,000 and returns here. When parsing
                        // yields no date, the backup runs.
                        if (c.timeInMillis - prevBackupDate.time < 24 * 60 * 60 * 1000) {
                            Logger.logDebug("Autobackup skipped")
                            return
                        }
                    }
                    Logger.logDebug("Starting autoBackup")
                    // The runnable given to autoBackup shows the failure snackbar; its Details
                    // action slides BackupFragment in above the current screen without clearing
                    // the stack.
                    BackupManager(null, applicationContext).autoBackup(Runnable {
                        Snackbar.make(findViewById<Toolbar>(R.id.toolbar), applicationContext.getString(R.string.backup_autobackup_failed), Snackbar.LENGTH_LONG)
                                .setAction(R.string.common_details, {
                                    showFragment(BackupFragment(), false, true, true)
                                })
                                .show()
                    })
                }
            }
        }

    }

    /**
     * Tapping the tab that is already selected keeps it selected only while the add menu is open.
     * The add item never becomes selectedNavItemId, so resetNavigation can restore the previous
     * tab. Returning false leaves the item unselected. The bar stays tappable below the add menu:
     * the add item opens it and any other item closes it.
     */
    private val navigationListener: BottomNavigationView.OnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        val addMenuOpen = isAddMenuVisible()
        findViewById<View>(R.id.add_menu_background).visibility = if (item.itemId == R.id.navigation_add) View.VISIBLE else View.GONE
        // Example: on Reminders with the add menu open, tapping Reminders returns true and only
        // closes the menu; with the menu closed, the same tap returns false and nothing is
        // reloaded.
        if (item.itemId == selectedNavItemId) {
            if (addMenuOpen) {
                return@OnNavigationItemSelectedListener true
            } else {
                return@OnNavigationItemSelectedListener false
            }
        } else if (item.itemId != R.id.navigation_add) {
            selectedNavItemId = item.itemId
        }
        when (item.itemId) {
            // MainFragment lies under the back stack, so popping everything shows it; the back
            // stack listener then sees zero entries and highlights the main tab again.
            R.id.navigation_main -> {
                setAppBarState(false, false)
                popToTop()
                true
            }
            // showFragment clears the stack by default, so one tab's root never stacks on
            // another's.
            R.id.navigation_reminders -> {
                setAppBarState(false, false)
                showFragment(RemindersListFragment())
                true
            }
            R.id.navigation_tasks -> {
                setAppBarState(false, false)
                showFragment(TasksFragment())
                true
            }
            // The menu tab hides the profile spinner and keeps the app bar from collapsing.
            R.id.navigation_menu -> {
                setAppBarState(true, true)
                showFragment(BasePreferenceFragment())
                true
            }
            else -> false
        }
    }

    /**
     * The profile spinner shows only while the bar is collapsed over MainFragment or an
     * EntityListFragment.
     */
    private val appBarListener: AppBarStateChangeListener = object : AppBarStateChangeListener() {

        override fun onStateChanged(appBarLayout: AppBarLayout, state: AppBarStateChangeListener.AppBarState) {
            updateUsersSpinnerVisibility(
                    state === AppBarStateChangeListener.AppBarState.COLLAPSED &&
                            (currentFragmentInstance is MainFragment
                                    || currentFragmentInstance is EntityListFragment))
        }

    }

    private val gdprListener: GDPRActivity.GdprListener = object : GDPRActivity.GdprListener {

        // Each callback sends GdprConsent.prefix with an args bundle; the repeated flag picks the
        // gdprRepeat keys over the first-time ones.
        override fun trackEvent(action: String, repeated: Boolean) {
            AnalyticsTracker.trackEvent(this@MainActivity, GdprConsent.prefix, ContextUtils.createArgsBundle(if (repeated) GdprConsent.gdprRepeat else GdprConsent.gdprShow, action))
        }

        // Accepting and declining both store the current time as the consent date; only the
        // tracked action differs.
        override fun onAccepted(repeated: Boolean) {
            AppPreferences.setGdprDate(this@MainActivity, Calendar.getInstance().time)
            AnalyticsTracker.trackEvent(this@MainActivity, GdprConsent.prefix, ContextUtils.createArgsBundle(if (repeated) GdprConsent.gdprRepeat else GdprConsent.gdprButton, if (repeated) GdprConsent.gdprRepeatYes else GdprConsent.gdprButtonAccept))
        }

        override fun onDeclined(repeated: Boolean) {
            AppPreferences.setGdprDate(this@MainActivity, Calendar.getInstance().time)
            AnalyticsTracker.trackEvent(this@MainActivity, GdprConsent.prefix, ContextUtils.createArgsBundle(if (repeated) GdprConsent.gdprRepeat else GdprConsent.gdprButton, if (repeated) GdprConsent.gdprRepeatNo else GdprConsent.gdprButtonDecline))
        }

    }

    /**
     * Gives GDPRActivity its remote config texts; installed in initScreen.
     */
    private val gdprTextProvider = GdprTextProvider()

    /**
     * Entry count seen by the previous listener call. Starting at -1 makes the first change count
     * as forward navigation, since -1 is never above a real count.
     */
    private var backStackCount = -1

    private val backStackListener: FragmentManager.OnBackStackChangedListener =
            FragmentManager.OnBackStackChangedListener {
                val count = supportFragmentManager.backStackEntryCount
                // Zero entries means MainFragment is showing, for example after Back from a tab's
                // root, so the main tab is highlighted again.
                if (count == 0) {
                    selectedNavItemId = R.id.navigation_main
                    resetNavigation()
                }
                val current = currentFragmentInstance
                // The add button shows only for a Dismissible fragment that asks for it.
                val showsAddButton = current is Dismissible && current.showsAddButton()
                if (showsAddButton) {
                    findViewById<FloatingActionButton>(R.id.fab).show()
                } else {
                    findViewById<FloatingActionButton>(R.id.fab).hide()
                }
                // Tracked when the count did not drop, that is on a push or a same-depth change
                // but not on Back; MainFragment is never tracked here.
                if (backStackCount <= count && current !is MainFragment) {
                    AnalyticsTracker.trackScreen(this@MainActivity, current!!.javaClass.simpleName, current.javaClass)
                }
                // ProfileChangeListener screens open the app bar with its carousel; all others
                // collapse it.
                if (current is ProfileChangeListener) {
                    findViewById<AppBarLayout>(R.id.app_bar).setExpanded(true, true)
                } else {
                    findViewById<AppBarLayout>(R.id.app_bar).setExpanded(false, true)
                }
                if (current is TitledScreen) {
                    setTitle(current.getTitleResId())
                }
                // Only after a pop: the screen that Back revealed reloads, so it shows changes
                // made on the screens popped above it.
                if (backStackCount > count) {
                    if (current is ScreenContract) {
                        current.onRefresh()
                    }
                }
                invalidateOptionsMenu()
                // Up arrow from two entries on: a tab's root (one entry) has none, a screen pushed
                // over it (two) has one.
                supportActionBar?.setDisplayHomeAsUpEnabled(count > 1)
                backStackCount = count
            }

    /**
     * Shows the spinner in place of the title, or the title in place of the spinner. Before
     * showing, it aligns the spinner with the current profile; the selection listener is told to
     * block before a programmatic setSelection, and to allow when the position already matches.
     */
    fun updateUsersSpinnerVisibility(show: Boolean) {
        if (show) {
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            // When position 0 (the All entry, with several profiles) is chosen, the lookup uses id
            // -1L; otherwise it uses the stored current profile id.
            val position = ContextUtils.getSpinnerPositionById(findViewById<Spinner>(R.id.users_list_spinner),
                    if (selectedProfilePosition == 0) -1L else AppPreferences.getCurrentProfileId(this, false))
            if (findViewById<Spinner>(R.id.users_list_spinner).selectedItemPosition != position) {
                (findViewById<Spinner>(R.id.users_list_spinner).onItemSelectedListener as? SpinnerSelectionListener)?.blockSelection()
                findViewById<Spinner>(R.id.users_list_spinner).setSelection(position)
            } else {
                (findViewById<Spinner>(R.id.users_list_spinner).onItemSelectedListener as? SpinnerSelectionListener)?.allowSelection()
            }
            findViewById<Spinner>(R.id.users_list_spinner).visibility = View.VISIBLE
        } else {
            findViewById<Spinner>(R.id.users_list_spinner).visibility = View.GONE
            supportActionBar!!.setDisplayShowTitleEnabled(true)
        }
    }

    /**
     * hideUsersSpinner only ever hides; showing is left to appBarListener. The app bar's behavior
     * must be a DisableCollapseBehavior, or the cast throws.
     */
    fun setAppBarState(hideUsersSpinner: Boolean, disableCollapse: Boolean) {
        if (hideUsersSpinner) {
            updateUsersSpinnerVisibility(false)
        }
        val layoutParams = findViewById<AppBarLayout>(R.id.app_bar).layoutParams as CoordinatorLayout.LayoutParams
        (layoutParams.behavior as DisableCollapseBehavior).setScrollEnabled(!disableCollapse)
    }

    /**
     * Called after each text change and with each new alpha; setting the same span object again
     * makes it cover the whole current text.
     */
    private fun applyTitleAlpha(alpha: Float) {
        alphaSpan.alpha = alpha
        titleBuilder.setSpan(alphaSpan, 0, titleBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        supportActionBar?.setTitle(titleBuilder)
    }

    /**
     * A zero resource id clears the title.
     */
    override fun setTitle(titleId: Int) {
        setTitle(if (titleId == 0) null else getString(titleId))
    }

    /**
     * Skipped when the text is unchanged. A null or blank title becomes one space, so the builder
     * never ends up empty, and the current alpha is kept.
     */
    override fun setTitle(title: CharSequence?) {
        if (titleBuilder.toString() != title) {
            titleBuilder.clear()
            titleBuilder.append(
                    ((if (StringChecks.isNullOrBlank(title?.toString()))
                        " "
                    else
                        title)) as CharSequence)
            applyTitleAlpha(alphaSpan.alpha)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_main

    override fun initScreen() {
        // Set before anything can open GDPRActivity, including the consent request made below when
        // billing fails to bind.
        GDPRActivity.listener = gdprListener
        GDPRActivity.messages = gdprTextProvider

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout)
                .setExpandedTitleColor(Color.TRANSPARENT)
        findViewById<AppBarLayout>(R.id.app_bar).addOnOffsetChangedListener(appBarListener)

        // On a first run with no events, the tutorial replaces this screen and nothing else is set
        // up; a user who already has events skips the tutorial for good.
        if (!AppPreferences.isTutorialShown(this)) {
            if (HelperFactory.getHelper().getEventsCount() == 0L) {
                startActivity(Intent(this, TutorialActivity2::class.java))
                finish()
                return
            } else {
                AppPreferences.setTutorialShown(this@MainActivity)
            }
        } else if (BuildFlavor.isHousekeeping && AppPreferences.getLong(this, "default_tasks_profile_id", -1L) == -1L) {
            // Only in the housekeeping flavor, and only while no default tasks profile id is
            // stored (-1), are the preinstalled tasks created in the background; profiles reload
            // when that finishes unless the activity is closing.
            var tasks: Array<String> = this.resources.getStringArray(R.array.preinstalled_tasks)
            // Longer lists lose their last ten entries
            DefaultTasksCreator(AppPreferences.getPrefs(this), {
                if (!isFinishing) {
                    refreshProfiles()
                }
            }).execute(*(if (tasks.size > 10) tasks.slice<String>(0..tasks.size - 11).toTypedArray() else tasks))
        }

        // When binding fails, consent is requested now; otherwise onPurchaseResult(false) requests
        // it later, and showGdprConsent allows only one request.
        billingManager = IapManager(this)
        if (!billingManager!!.bind()) {
            showGdprConsent()
        }

        // The add button hands the click to the current fragment; a fragment that is not an
        // OnAddClickListener ignores it.
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            val current = currentFragmentInstance
            if (current is OnAddClickListener) {
                current.onAddButtonClick(findViewById<FloatingActionButton>(R.id.fab))
            }
        }
        // The add menu's choices start the same editors as the main, Tasks and History + buttons,
        // with the same request code, so each result is handled as that button's is. History's
        // starts from its fragment, which keeps an event's result out of the 103 handling below.
        findViewById<View>(R.id.add_menu_background).setOnClickListener { resetNavigation() }
        findViewById<View>(R.id.add_menu_reminder).setOnClickListener { resetNavigation(); startActivityForResult(Intent(this, EditReminderActivity::class.java), 103) }
        findViewById<View>(R.id.add_menu_task).setOnClickListener { resetNavigation(); startActivityForResult(Intent(this, EditReminderActivity::class.java).putExtra("add_task", true), 103) }
        findViewById<View>(R.id.add_menu_event).setOnClickListener { resetNavigation(); currentFragmentInstance!!.startActivityForResult(Intent(this, EditEventActivity::class.java), 103) }

        // Database upkeep and alarm rescheduling run before any list loads its data.
        HelperFactory.getHelper().markPassedEventsAsMissed()
        HelperFactory.getHelper().markCompletedReminders()
        AlarmScheduler().reschedule(this)

        // Registered before MainFragment is added; that add makes no back stack entry, so it fires
        // no back stack change.
        supportFragmentManager.addOnBackStackChangedListener(backStackListener)

        // The bar shows 28 by 28 icons without labels, animation or shifting.
        findViewById<BottomNavigationViewEx>(R.id.navigation).setOnNavigationItemSelectedListener(navigationListener)
        findViewById<BottomNavigationViewEx>(R.id.navigation).setTextVisibility(false)
        findViewById<BottomNavigationViewEx>(R.id.navigation).enableAnimation(false)
        findViewById<BottomNavigationViewEx>(R.id.navigation).enableShiftingMode(false)
        findViewById<BottomNavigationViewEx>(R.id.navigation).enableItemShiftingMode(false)
        findViewById<BottomNavigationViewEx>(R.id.navigation)
                .setIconSize(28f, 28f)
        findViewById<BottomNavigationViewEx>(R.id.navigation)
                .setIconsMarginTop(resources.getDimensionPixelSize(R.dimen.navigation_icon_margin_top))

        val mainFragment = MainFragment()

        // Added outside the back stack, so MainFragment stays at the bottom of the container and
        // popToTop always returns to it.
        showFragment(mainFragment, false, false)

        // Sets the action bar title directly, bypassing titleBuilder.
        supportActionBar?.setTitle(null as CharSequence?)

        // Posted to the app bar so profiles and main data load after the first layout.
        initRunnable = Runnable {
            refreshProfiles()
            mainFragment.refreshData()
        }
        findViewById<AppBarLayout>(R.id.app_bar).post(initRunnable)
        // A handled launch intent is dropped, so getIntent returns null afterwards; the remote
        // notices show only when the launch carried none of the handled extras.
        if (handleIntent(intent)) {
            intent = null
        } else {
            RemoteConfigNotifier.showChinaPhoneWarning(this)
            RemoteConfigNotifier.showRateNotification(this)
            RemoteConfigNotifier.showNewsNotification(this)
            RemoteConfigNotifier.showGdprNotification(this)
        }
        // Queued one second ahead; the handler checks the setting and the 24-hour spacing again
        // when it runs.
        if (AppPreferences.isBackupAuto(this)) {
            autoBackupHandler.sendEmptyMessageDelayed(AutoBackupMessage.code, 1000)
        }
    }

    /**
     * Repeated show calls keep the existing badge; hiding drops it, so the next show builds a new
     * one on the menu tab's item.
     */
    fun updateBadge(show: Boolean) {
        if (show && badgeView == null) {
            badgeView = UiUtils.createBadge(
                    findViewById<BottomNavigationViewEx>(R.id.navigation)
                            .getBottomNavigationItemView(findViewById<BottomNavigationViewEx>(R.id.navigation)
                                    .getMenuItemPosition(findViewById<BottomNavigationViewEx>(R.id.navigation).menu
                                            .findItem(R.id.navigation_menu))))
                    .setGravityOffset(20f, 2f, true)
        } else if (!show) {
            badgeView?.hide(false)
            badgeView = null
        }
    }

    /**
     * Builds one list for both the carousel and the spinner. With more than one stored profile, an
     * All entry leads it and the spinner is enabled: three profiles give four items, while one
     * profile gives one item and a disabled spinner. Existing adapters take the new list; on the
     * first call new adapters are built and their listeners attached once.
     */
    fun refreshProfiles() {
        val recyclerAdapter = findViewById<RecyclerView>(R.id.profile_switcher).adapter
        val profilesAdapter: ProfilesAdapter? = if (recyclerAdapter is ProfilesAdapter) recyclerAdapter else null

        val adapter = findViewById<Spinner>(R.id.users_list_spinner).adapter
        var profilesSpinnerAdapter: ListSpinnerAdapter? = if (adapter is ListSpinnerAdapter) adapter else null
        val profiles = ArrayList<Profile>()
        val multiple = HelperFactory.getHelper().sizeOf(Profile::class.java) > 1L
        if (multiple) {
            profiles.add(Profile(getString(R.string.main_list_filter_all)))
        }
        profiles.addAll(HelperFactory.getHelper().getProfiles())
        if (multiple) {
            findViewById<Spinner>(R.id.users_list_spinner).setEnabled(true)
        } else {
            findViewById<Spinner>(R.id.users_list_spinner).setEnabled(false)
        }
        // Reused carousel: the items are replaced, then it jumps to the stored profile without
        // animation.
        if (profilesAdapter != null) {
            profilesAdapter.replaceItems(profiles)

            val manager = findViewById<RecyclerView>(R.id.profile_switcher).layoutManager as FixedSpeedCarouselLayoutManager
            scrollToSelectedProfile(profilesAdapter, manager)

            findViewById<RecyclerView>(R.id.profile_switcher)
                    .scrollToPosition(profilesAdapter.findPositionById(AppPreferences.getCurrentProfileId(this)))
        } else {
            // Tapping a card only scrolls it to the center; the scroll listener below does the
            // selecting.
            val newAdapter = ProfilesAdapter(this@MainActivity, R.layout.item_profile_pager, profiles)
            newAdapter.setItemListener(object : ItemEvents.ItemListener<Profile> {
                override fun onItemSelected(entity: Profile) {
                    findViewById<RecyclerView>(R.id.profile_switcher)
                            .smoothScrollToPosition(newAdapter.indexOfItem(entity))
                }
            })
            val manager = FixedSpeedCarouselLayoutManager(LinearLayoutManager.HORIZONTAL)
            manager.setPostLayoutListener(CarouselZoomPostLayoutListener())
            // Up to five cards show, zoomed through CarouselZoomPostLayoutListener.
            manager.setMaxVisibleItems(5)
            // Positioned before the manager is attached, so the first layout starts at the stored
            // profile.
            scrollToSelectedProfile(newAdapter, manager)

            findViewById<RecyclerView>(R.id.profile_switcher).setLayoutManager(manager)

            findViewById<RecyclerView>(R.id.profile_switcher).adapter = newAdapter

            findViewById<RecyclerView>(R.id.profile_switcher).setHasFixedSize(true)
            findViewById<RecyclerView>(R.id.profile_switcher).addOnScrollListener(CenterScrollListener())
            findViewById<RecyclerView>(R.id.profile_switcher)
                    .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                            val position = manager.getCenterItemPosition()
                            // Selects only when scrolling stops on a card other than the last
                            // chosen one, so settling again on the same card does not select it
                            // twice.
                            if (newState == RecyclerView.SCROLL_STATE_IDLE && position != selectedProfilePosition) {
                                selectedProfilePosition = position
                                selectProfile(newAdapter.getItem(position))
                            }
                        }
                    })
        }
        // The spinner adapter is refilled in place, or created once together with its listener.
        if (profilesSpinnerAdapter != null) {
            profilesSpinnerAdapter.clear()
            profilesSpinnerAdapter.addAll(profiles)
        } else {
            profileSpinnerAdapter = object : ListSpinnerAdapter(this@MainActivity, profiles) {
                override val layoutResId: Int get() = R.layout.item_main_profile_spinner
            }
            findViewById<Spinner>(R.id.users_list_spinner).adapter = profileSpinnerAdapter
            findViewById<Spinner>(R.id.users_list_spinner).onItemSelectedListener = (object : SpinnerSelectionListener() {

                private var initialized: Boolean = false

                override fun onItemSelected(parent: AdapterView<*>, itemView: View?, position: Int, id: Long) {
                    super.onItemSelected(parent, itemView, position, id)
                    // The first callback comes from the initial layout, not from the user
                    if (!initialized) {
                        initialized = true
                        allowSelection()
                        return
                    }

                    // With ignoringSelection set, the callback only re-enables selection;
                    // otherwise the pick is remembered and applied.
                    if (ignoringSelection) {
                        allowSelection()
                    } else {
                        selectedProfilePosition = position
                        selectProfile((parent.adapter.getItem(position) as Profile))
                    }
                }

            })
        }
    }

    /**
     * When the stored profile id is not in the list, item 0 is shown and its id stored as current.
     * The adapter must hold at least one item.
     */
    private fun scrollToSelectedProfile(profilesAdapter: ProfilesAdapter, manager: FixedSpeedCarouselLayoutManager) {
        val position = profilesAdapter.findPositionById(AppPreferences.getCurrentProfileId(this))
        if (position < 0) {
            manager.scrollToPosition(0)
            AppPreferences.setCurrentProfile(this, profilesAdapter.getItem(0).id)
        } else {
            manager.scrollToPosition(position)
        }
    }

    /**
     * The id is stored before fragments are told, so a fragment reading the current profile in
     * onProfileSelected sees the new one. Every attached ProfileChangeListener is told, including
     * fragments below the top one.
     */
    private fun selectProfile(profile: Profile) {
        AppPreferences.setCurrentProfile(this, profile.id)
        scrollToProfile(profile.id)
        val fragments = supportFragmentManager.getFragments()
        for (fragment in fragments) {
            if (fragment is ProfileChangeListener) {
                fragment.onProfileSelected(profile)
            }
        }
    }

    /**
     * Needs the carousel adapter set by refreshProfiles. The scroll itself does not select; the
     * idle scroll callback does, and only when the center position differs from
     * selectedProfilePosition, which both selection paths set before calling selectProfile.
     */
    private fun scrollToProfile(userId: Long) {
        findViewById<RecyclerView>(R.id.profile_switcher).smoothScrollToPosition(
                (findViewById<RecyclerView>(R.id.profile_switcher).adapter as ProfilesAdapter).findPositionById(userId))
    }

    /**
     * Intents sent to the running activity go through the same handling; the return value is not
     * needed here.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Returns true when any handled extra was present. Each extra is removed once acted on, so the
     * same intent is not acted on twice. At most one of purchase, settings or today runs, checked
     * in that order; the profile extra is handled on top of any of them.
     */
    private fun handleIntent(intent: Intent?): Boolean {
        var handled = false
        // Ignores intents replayed when the app is reopened from recent tasks.
        if (intent != null && (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
            if (intent.getBooleanExtra("com.meldaro.diaries.start_purchase", false)) {
                intent.removeExtra("com.meldaro.diaries.start_purchase");
                // An event id of -1 means there is no notification to cancel; otherwise the
                // notification with that id is cancelled, and the summary through
                // cancelSummaryIfOnly.
                val eventId = intent.getLongExtra("com.meldaro.diaries.event_id", -1)
                if (eventId != -1L) {
                    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager;
                    manager.cancel(eventId.toInt())
                    ContextUtils.cancelSummaryIfOnly(manager)
                }
                showPurchaseScreen()
                handled = true
            } else if (intent.getBooleanExtra("com.meldaro.diaries.start_settings", false)) {
                intent.removeExtra("com.meldaro.diaries.start_settings")
                // Selects tab position 4 unless a BasePreferenceFragment is already present;
                // SettingsFragment is then added on top without clearing the stack.
                if (supportFragmentManager.findFragmentByTag(BasePreferenceFragment::class.java.name) == null) {
                    findViewById<BottomNavigationViewEx>(R.id.navigation).setCurrentItem(4);
                }
                showFragment(SettingsFragment(), false, true)
                handled = true
            } else if (intent.getBooleanExtra("com.meldaro.diaries.show_today", false)) {
                // Example: a date at 14:30 sets the history filter from that day's start to its
                // end, then showMenuTab opens the filter screen. The summary notification is
                // cancelled either way, and the intent counts as handled even without a date.
                NotificationManagerCompat.from(this).cancel(SummaryReceiver.SUMMARY_ID)
                intent.removeExtra("com.meldaro.diaries.show_today")
                val date = DateHelper.parseDateTime(intent.getStringExtra("com.meldaro.diaries.date"));
                if (date != null) {
                    HistoryAdapter.historyFilter.from = DateHelper.startOfDay(DateHelper.toCalendar(date)).time
                    HistoryAdapter.historyFilter.to = DateHelper.setEndOfDay(DateHelper.toCalendar(date)).time
                    showMenuTab()
                }
                handled = true
            }
            // If the carousel exists, scrolling to the profile lets its idle callback select it;
            // before that, the id is stored for refreshProfiles to pick up. An unknown id or -1 is
            // ignored but still counts as handled.
            if (intent.hasExtra("com.meldaro.diaries.profile_id")) {
                val userId = intent.getLongExtra("com.meldaro.diaries.profile_id", -1L)
                intent.removeExtra("com.meldaro.diaries.profile_id")
                if (userId != -1L) {
                    val profileExists = HelperFactory.getHelper().exists(userId, Profile::class.java)
                    if (profileExists) {
                        if (findViewById<RecyclerView>(R.id.profile_switcher).adapter != null) {
                            scrollToProfile(userId)
                        } else {
                            AppPreferences.setCurrentProfile(this, userId)
                        }
                    }
                }
                handled = true
            }
            return handled
        }
        return false
    }

    /**
     * Undoes initScreen's registrations before super, lifts the ad block and releases ads and
     * billing.
     */
    override fun onDestroy() {
        supportFragmentManager.removeOnBackStackChangedListener(backStackListener)
        findViewById<AppBarLayout>(R.id.app_bar).removeCallbacks(initRunnable)
        findViewById<AppBarLayout>(R.id.app_bar).removeOnOffsetChangedListener(appBarListener)
        AdManager.setAdsBlocked(false)
        AdManager.destroy(this)
        billingManager?.unbind()
        autoBackupHandler.removeMessages(AutoBackupMessage.code)
        super.onDestroy()
    }

    private var firstResume = true

    /**
     * initScreen already loads data before the first resume, so only later resumes refresh every
     * ScreenContract fragment.
     */
    override fun onResume() {
        super.onResume()
        if (!firstResume) refreshFragments() else firstResume = false
        AdManager.resume(this)
    }

    /**
     * Ignored once finishing. Success hides and releases ads; failure requests consent.
     */
    override fun onPurchaseResult(result: Boolean) {
        if (isFinishing) {
            return
        }
        if (result) {
            AdManager.hideBanner(this)
            AdManager.destroy(this)
        } else {
            showGdprConsent()
        }
    }

    /**
     * A completed purchase closes the purchase screen, then the screens left are refreshed.
     */
    fun onPurchaseCompleted() {
        popToTop()
        refreshFragments()
    }

    /**
     * gdprShown is set before the request, so a second caller never asks again. The runnable
     * passed to showIfNeeded starts the ads and the banner.
     */
    private fun showGdprConsent() {
        if (!gdprShown) {
            gdprShown = true
            GdprConsent.showIfNeeded(this, false, GdprConsent.gdprShowScreen,
                    Runnable {
                AdManager.initialize(this@MainActivity)
                AdManager.setAdsBlocked(true)
                AdManager.showBanner(this@MainActivity)
            })
        }
    }

    /**
     * Forwards the SKU to billing; nothing happens before initScreen creates the manager.
     */
    override fun onMessage(sku: String) {
        billingManager?.purchase(sku)
    }

    /**
     * Reaches every fragment in the manager, those under the top one included, since showFragment
     * adds rather than replaces.
     */
    private fun refreshFragments() {
        val fragments = supportFragmentManager.getFragments()
        for (fragment in fragments) {
            if (fragment is ScreenContract) {
                fragment.onRefresh()
            }
        }
    }

    /**
     * The order matters: an open add menu closes first, an empty stack closes the activity, and
     * only then may the top fragment consume Back before the normal pop.
     */
    override fun onBackPressed() {
        if (isAddMenuVisible()) {
            resetNavigation()
        } else if (supportFragmentManager.backStackEntryCount == 0) {
            finish()
        } else {
            val current = currentFragmentInstance
            if (current is BackPressHandler) {
                if (current.handleBackPress()) {
                    return
                }
            }
            super.onBackPressed()
        }
    }

    /**
     * Posted so it runs after pending layout; skipped when that profile is already current.
     */
    private fun scheduleProfileScroll(userId: Long) {
        if (AppPreferences.getCurrentProfileId(this) != userId) {
            findViewById<RecyclerView>(R.id.profile_switcher).post({ scrollToProfile(userId) })
        }
    }

    /**
     * Brings up the tab for fragment: navItemId is the tab's position, selectedItemId its menu id.
     * From another tab the listener is detached and the switch posted, so showing the fragment
     * never goes through navigationListener; resetNavigation then highlights the tab and
     * reattaches the listener. On the same tab with more than one entry, the stack pops back to
     * that fragment's entry and keeps it.
     */
    fun switchSection(fragment: Fragment, navItemId: Int, selectedItemId: Int, userId: Long) {
        if (findViewById<BottomNavigationViewEx>(R.id.navigation).currentItem != navItemId) {
            findViewById<BottomNavigationViewEx>(R.id.navigation).setOnNavigationItemSelectedListener(null)
            Handler().post(Runnable {
                showFragment(fragment)
                selectedNavItemId = selectedItemId
                resetNavigation()
            })
        } else if (supportFragmentManager.backStackEntryCount > 1) {
            findViewById<RecyclerView>(R.id.profile_switcher).post({
                supportFragmentManager.popBackStack(
                        fragment.javaClass.name, 0)
            })
        }
        // The EntityListFragment check sees the fragment current at call time, before the posted
        // switch runs.
        scheduleProfileScroll(userId)
        if (currentFragmentInstance is EntityListFragment) {
            (currentFragmentInstance as EntityListFragment).loadItems()
        }
    }

    /**
     * Consent registration results return before super. Purchase code 181 goes to billing whatever
     * the result code; other codes act only on RESULT_OK. super runs last so results of activities
     * started by fragments reach those fragments.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == GdprConsent.registrationCode) {
            if (resultCode == RESULT_OK) {
                // Already purchased: ads are removed and the stack is cleared in a post on the
                // toolbar; otherwise the ads are set up again.
                if (AppPreferences.isPurchased(this)) {
                    onPurchaseResult(true)
                    findViewById<Toolbar>(R.id.toolbar).post({ popToTop() })
                } else {
                    AdManager.setAdsBlocked(false)
                    AdManager.initialize(this)
                    AdManager.setAdsBlocked(true)
                    AdManager.showBanner(this)
                }
            }
            return
        }
        if (requestCode == 181) {
            billingManager?.handlePurchaseResult(data)
        } else if (resultCode == RESULT_OK) {
            var entity: Serializable? = null
            when (requestCode) {
                101 -> {
                    refreshProfiles()
                }
                102 -> {
                    // Switches to tab position 1, in a post, when it is not already current.
                    if (findViewById<BottomNavigationViewEx>(R.id.navigation).currentItem != 1) {
                        findViewById<BottomNavigationViewEx>(R.id.navigation).post(
                                {
                                    findViewById<BottomNavigationViewEx>(R.id.navigation).setCurrentItem(1)
                                })
                    }
                    entity = data?.getSerializableExtra("entity")
                    val selectedId = AppPreferences.getCurrentProfileId(this, true)
                    // Request 102 expects an Event under "entity". The switcher scrolls when that
                    // event has a profile and it is not the selected one.
                    val profileId = (entity as Event).profile?.id
                    if (profileId != null && selectedId != profileId) {
                        findViewById<RecyclerView>(R.id.profile_switcher).post(
                                {
                                    scrollToProfile((entity as Event).profile?.id!!)
                                })
                    }
                }
                // An Event result opens the Tasks tab (position 2) and a Reminder the Reminders
                // tab (position 3), each scrolled to the entity's profile, which must not be null.
                // Other entity types do nothing.
                103 -> {
                    entity = data?.getSerializableExtra("entity")
                    if (entity is Event) {
                        switchSection(TasksFragment(), 2, R.id.navigation_tasks,
                                entity.profile!!.id)
                    } else if (entity is Reminder) {
                        switchSection(RemindersListFragment(), 3,
                                R.id.navigation_reminders,
                                entity.profile!!.id)
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * As with the settings intent, selects tab 4 unless a BasePreferenceFragment is present, then
     * slides the purchase screen in above without clearing.
     */
    fun showPurchaseScreen() {
        if (supportFragmentManager.findFragmentByTag(BasePreferenceFragment::class.java.name) == null) {
            findViewById<BottomNavigationViewEx>(R.id.navigation).setCurrentItem(4);
        }
        showFragment(PurchaseFragment(), false, true, true)
    }

    /**
     * Does nothing when tab 4 is already current. Otherwise navigationListener is detached and the
     * switch posted; FilterFragment is added above the current screens without clearing, and
     * resetNavigation highlights the menu tab and reattaches the listener.
     */
    fun showMenuTab() {
        if (findViewById<BottomNavigationViewEx>(R.id.navigation).currentItem != 4) {
            findViewById<BottomNavigationViewEx>(R.id.navigation).setOnNavigationItemSelectedListener(null)
            Handler().post(Runnable {
                setAppBarState(true, true)
                showFragment(FilterFragment(), false)
                selectedNavItemId = R.id.navigation_menu
                resetNavigation()
            })
        }
    }

    /**
     * For up, an IHomeUp fragment's answer is final, even when it is false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home && currentFragmentInstance is IHomeUp) {
            return (currentFragmentInstance as IHomeUp).handleHomeUp()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Does nothing when the top fragment has the same class, for example a second TasksFragment
     * over TasksFragment. clear pops the whole stack first. Fragments are added, not replaced, so
     * earlier ones stay attached below. The class name serves as both tag and back stack name,
     * which findFragmentByTag and switchSection rely on. The commit is asynchronous, so the back
     * stack listener updates the screen afterwards.
     */
    fun showFragment(fragment: Fragment, clear: Boolean = true, addToBackStack: Boolean = true, slideIn: Boolean = false) {
        val currentFragment = currentFragmentInstance
        if (currentFragment != null && fragment.javaClass.name == currentFragment.javaClass.name) return
        if (clear) {
            popToTop()
        }
        val transaction = supportFragmentManager.beginTransaction()
        if (slideIn)
            transaction.setCustomAnimations(
                    R.anim.fragment_enter,
                    R.anim.fragment_exit,
                    R.anim.fragment_pop_enter,
                    R.anim.fragment_pop_exit)
        transaction.add(R.id.container, fragment, fragment.javaClass.name)
        if (addToBackStack) {
            transaction.addToBackStack(fragment.javaClass.name)
        }
        transaction.commit()
    }

    /**
     * The topmost fragment in the container, or null when there is none.
     */
    private val currentFragmentInstance: Fragment?
        get() {
            return supportFragmentManager.findFragmentById(R.id.container)
        }

    /**
     * Pops every entry, leaving MainFragment, which was added outside the back stack.
     */
    fun popToTop() {
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * The listener is detached while the selection is set, so restoring the highlight never runs
     * navigationListener or starts a fragment transaction. It also closes the add menu.
     */
    private fun resetNavigation() {
        findViewById<View>(R.id.add_menu_background).visibility = View.GONE
        findViewById<BottomNavigationViewEx>(R.id.navigation).setOnNavigationItemSelectedListener(null)
        findViewById<BottomNavigationViewEx>(R.id.navigation).setSelectedItemId(selectedNavItemId)
        findViewById<BottomNavigationViewEx>(R.id.navigation).setOnNavigationItemSelectedListener(navigationListener)
    }

    /**
     * The add menu's open state is held only in its background view's visibility.
     */
    private fun isAddMenuVisible(): Boolean {
        val addBg = findViewById<View>(R.id.add_menu_background)
        return addBg.visibility == View.VISIBLE
    }

    /**
     * Each getter reads remote config on every call; the colors come back as strings.
     */
    class GdprTextProvider : GDPRActivity.GdprMessages {
        override fun getNoButtonText(): String {
            return RemoteConfigNotifier.getRemoteString("gdpr_button_no_text")
        }

        override fun getYesButtonText(): String {
            return RemoteConfigNotifier.getRemoteString("gdpr_button_yes_text")
        }

        override fun getNoButtonTextColor(): String {
            return RemoteConfigNotifier.getRemoteString("gdpr_button_no_color")
        }

        override fun getYesButtonColor(): String {
            return RemoteConfigNotifier.getRemoteString("gdpr_button_yes_color")
        }

        override fun isFullMessage(): Boolean {
            return RemoteConfigNotifier.isGdprLongTextEnabled
        }
    }
}
