/*
 * Shows a full-screen alarm for one or more diary events and lets the user complete, defer or
 * dismiss them. The event ids arrive as intent extras. processIntent loads those events and their
 * profiles into the shared `events` list and `profiles` map. updateAlarmDisplay then fills the
 * header and the profile carousel, while initScreen arms an auto-close message and starts a
 * looping sound and vibration. Each gesture on AlarmControlView ends in showResult, which stops
 * the sound, cancels the auto-close and animates a result overlay into the container. The activity
 * then finishes, unless the "taken" layout is shown; that layout stays open until its cancel
 * button is pressed.
 */
package com.meldaro.diaries.ui.activities

import android.annotation.SuppressLint
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewAnimationUtils
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.appodeal.ads.native_ad.views.NativeAdViewContentStream
import com.appodeal.ads.native_ad.views.NativeAdViewNewsFeed
import com.azoft.carousellayoutmanager.CarouselLayoutManager
import com.azoft.carousellayoutmanager.CarouselZoomPostLayoutListener
import com.azoft.carousellayoutmanager.CenterScrollListener
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.ContextUtils
import com.meldaro.diaries.badge.DateHelper
import com.meldaro.diaries.badge.Logger
import com.meldaro.diaries.badge.StringChecks
import com.meldaro.diaries.config.AlarmMessages
import com.meldaro.diaries.config.DurationConstants
import com.meldaro.diaries.components.adapters.HistoryAdapter
import com.meldaro.diaries.components.adapters.ProfilesAdapter
import com.meldaro.diaries.components.interfaces.ItemEvents
import com.meldaro.diaries.components.interfaces.adapters.EmptyAnimationListener
import com.meldaro.diaries.components.layoutmanagers.FixedSpeedCarouselLayoutManager
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.logic.ads.AdManager
import com.meldaro.diaries.logic.receivers.StartupReceiver
import com.meldaro.diaries.ui.views.alarm.AlarmControlView
import com.meldaro.diaries.ui.views.alarm.DropTargetImageView
import java.io.IOException

class AlarmActivity : BaseActivity() {

    /**
     * Events loaded from every intent this activity receives. Nothing in this class clears the
     * list, so a later intent appends to it, and ids repeated across intents appear twice.
     */
    private val events = ArrayList<Event>()
    /**
     * Keyed by profile id, so each profile appears once in the carousel even when several events
     * share it. mutableMapOf keeps insertion order, so profiles appear in the order their first
     * event was read.
     */
    private val profiles = mutableMapOf<Long, Profile>()
    /**
     * Holds a player only while a sound is set up. stopSound, a failed playSound and onDestroy
     * give it up; stopSound and a failed playSound also set it back to null.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set by the mark-stopped message or by the first onStop. Once it is true, the next onStop
     * silences the alarm.
     */
    private var wasStopped: Boolean = false

    /**
     * The close message finishes the screen. initScreen posts it with the auto-close delay, and
     * any path that shows a result or the details list removes it.
     */
    private val handler = object : Handler() {
        override fun dispatchMessage(msg: Message) {
            if (msg.what == AlarmMessages.closeMessage()) {
                finish()
            } else if (msg.what == AlarmMessages.markStoppedMessage()) {
                wasStopped = true
            }
            super.dispatchMessage(msg)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_alarm

    override fun onCreate(savedInstanceState: Bundle?) {
        // These flags let the alarm appear over the lock screen, wake the display and keep it on
        // while the alarm is visible. They are added before super.onCreate runs.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)

        super.onCreate(savedInstanceState)
    }

    override fun initScreen() {
        supportActionBar?.hide()

        AdManager.initialize(this)
        AdManager.cacheNative(this)

        // Every gesture result goes through showResult, except the multi-event complete gesture,
        // which first opens a details list.
        findViewById<AlarmControlView>(R.id.alarm_control_view).setActionListener(object : AlarmControlView.AlarmActionListener {
            override fun onComplete() {
                // With several events, completing does not mark anything yet. It overlays a list
                // of the events, silences the alarm and cancels auto-close, so the user can decide
                // in that list without the screen closing.
                if (events.size > 1) {
                    val view = View.inflate(this@AlarmActivity, R.layout.layout_alarm_details, null)
                    setupRecyclerView(view)

                    view.findViewById<NativeAdViewNewsFeed>(R.id.native_ad_view_news_feed)
                            .setBackgroundColor(ContextCompat.getColor(this@AlarmActivity, R.color.native_ad_background))
                    view.findViewById<NativeAdViewNewsFeed>(R.id.native_ad_view_news_feed)
                            .setCallToActionColor(ContextCompat.getColor(this@AlarmActivity, R.color.text_dark))
                    AdManager.cacheNative(this@AlarmActivity)
                    AdManager.showNative(view.findViewById<NativeAdViewNewsFeed>(R.id.native_ad_view_news_feed),
                            "native_alarm_multi")

                    findViewById<FrameLayout>(R.id.container).addView(view)

                    stopSound()
                    handler.removeMessages(AlarmMessages.closeMessage())
                } else {
                    // With one event, or none, everything in `events` is completed at once and the
                    // result is revealed from the complete target.
                    completeAllEvents()
                    showCompletedResult(findViewById<AlarmControlView>(R.id.alarm_control_view).findViewById<DropTargetImageView>(R.id.alarm_action_complete))
                }
            }

            // Each event's schedule moves by the defer length from preferences and is saved. Its
            // notification, whose id is the event id narrowed to Int, is cancelled.
            override fun onDefer() {
                val notMan = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val defer = AppPreferences.getDeferLength(this@AlarmActivity)
                events.forEach {
                    it.deferByMinutes(defer)
                    HelperFactory.getHelper().updateEvent(this@AlarmActivity, it)
                    notMan.cancel(it.id.toInt())
                }
                ContextUtils.cancelSummaryIfOnly(notMan)
                showResult(findViewById<AlarmControlView>(R.id.alarm_control_view).findViewById<DropTargetImageView>(R.id.alarm_action_defer),
                        getString(R.string.alarm_result_deferred) + "\n" +
                                DateHelper.formatDuration(defer, this@AlarmActivity),
                        R.color.alarm_action_defer, taken = false)
            }

            override fun onDismiss() {
                showResult(findViewById<AlarmControlView>(R.id.alarm_control_view).findViewById<DropTargetImageView>(R.id.alarm_action_dismiss),
                        getString(R.string.alarm_result_dismissed), R.color.alarm_action_dismiss, taken = false)
            }
        })
        // A false result means the intent carried no event ids, so there is nothing to show.
        if (processIntent(intent)) {
            updateAlarmDisplay()
        } else {
            finish()
        }
        // Neither sound nor vibration starts on a screen that has decided to close.
        if (isFinishing) return

        // If the user does nothing, the close message finishes the screen after the configured
        // delay.
        handler.sendEmptyMessageDelayed(AlarmMessages.closeMessage(), DurationConstants.autoCloseDelay())

        // Any value other than an empty string is passed on. A null value, meaning no stored
        // choice, makes playSound fall back to the system alarm tone.
        val soundStr = AppPreferences.getString(this, getString(R.string.prefs_key_sound), null)
        if (soundStr != "") {
            playSound(soundStr)
        }
        // Vibration is on unless the preference was explicitly turned off.
        if (AppPreferences.getBoolean(this, getString(R.string.prefs_key_vibrate), true)) {
            ContextUtils.indefiniteVibrate(this)
        }

        // In testing mode the animations are stopped, as with the no_animation extra.
        if (AppPreferences.isTesting(this)) {
            findViewById<AlarmControlView>(R.id.alarm_control_view).hideCircle()
            findViewById<AlarmControlView>(R.id.alarm_control_view).cancelPillAnimation()
        }

    }

    /**
     * Showing upcoming events selects the "taken" layout with its list of upcoming events. That
     * layout also keeps the activity open, because showResult finishes only when taken is false.
     */
    private fun showCompletedResult(view: View) {
        if (AppPreferences.getBoolean(this, getString(R.string.prefs_key_show_upcoming), true)) {
            showResult(view, getString(R.string.alarm_result_completed), R.color.alarm_action_take, true)
        } else {
            showResult(view, getString(R.string.alarm_result_completed), R.color.alarm_action_take, false)
        }
    }

    /**
     * Builds a horizontal zooming carousel of the loaded profiles with at most five items visible.
     * Tapping a profile scrolls it to the centre, and CenterScrollListener settles scrolling on
     * the centre item. Called again on every display update, it replaces the previous adapter.
     */
    private fun setupProfilePager() {
        val layoutManager = FixedSpeedCarouselLayoutManager(CarouselLayoutManager.HORIZONTAL)
        layoutManager.setPostLayoutListener(CarouselZoomPostLayoutListener())
        layoutManager.setMaxVisibleItems(5)

        findViewById<RecyclerView>(R.id.alarm_profiles).layoutManager = layoutManager

        val adapter = ProfilesAdapter(this, R.layout.item_profile_pager, ArrayList<Profile>(profiles.values))
        findViewById<RecyclerView>(R.id.alarm_profiles).adapter = adapter

        adapter.setItemListener(object : ItemEvents.ItemListener<Profile> {
            override fun onItemSelected(entity: Profile) {
                findViewById<RecyclerView>(R.id.alarm_profiles).smoothScrollToPosition(adapter.indexOfItem(entity))
            }
        })

        findViewById<RecyclerView>(R.id.alarm_profiles).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.alarm_profiles).addOnScrollListener(CenterScrollListener())
    }

    /**
     * Returns true whenever the id string is not blank, even if none of the ids match an event. In
     * that case updateAlarmDisplay finds `events` empty and finishes. Example: "3,7," splits into
     * "3", "7" and "", and dropLastWhile removes the trailing empty entry, so events 3 and 7 are
     * looked up. Ids that find no event are skipped, and an entry that is not a number makes
     * toLong throw.
     */
    private fun processIntent(intent: Intent): Boolean {
        val extras = intent.extras
        if (extras != null) {
            // The no_animation extra stops the circle and pill animations before any events are
            // read.
            if (extras.getBoolean("no_animation")) {
                findViewById<AlarmControlView>(R.id.alarm_control_view).hideCircle()
                findViewById<AlarmControlView>(R.id.alarm_control_view).cancelPillAnimation()
            }

            if (StringChecks.isNotBlank(extras.getString("com.meldaro.diaries.events_ids_array"))) {
                val eventsIds = extras.getString("com.meldaro.diaries.events_ids_array")
                Logger.logDebug("Alarm activity: $eventsIds")
                eventsIds.split(",".toRegex()).dropLastWhile { it.isEmpty() }.forEach { id ->
                    val event = HelperFactory.getHelper().get(Event::class.java, id.toLong())
                    event?.let {
                        events.add(it)
                        val profile = it.profile
                        if (profile != null && !profiles.containsKey(profile.id)) {
                            profiles.put(profile.id, profile)
                        }
                    }
                }
                return true
            }
        }
        return false
    }

    /**
     * A new alarm arriving while this screen is open adds its events and refreshes the header and
     * carousel. An intent without ids leaves the screen unchanged.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (processIntent(intent)) {
            updateAlarmDisplay()
        }
    }

    /**
     * The overlay is added on top of the container and revealed from the centre of the tapped
     * target on API 21 and later, or faded in on older releases. The completion runnable finishes
     * the activity only for plain results.
     */
    private fun showResult(view: View, text: String, color: Int, taken: Boolean) {
        stopSound()
        // Removing the pending close message keeps the auto-close from ending the screen while the
        // result is being animated or read.
        handler.removeMessages(AlarmMessages.closeMessage())

        val res = View.inflate(this, if (taken) R.layout.layout_alarm_taken else R
                .layout.layout_alarm_result, null)
        res.setBackgroundColor(ContextCompat.getColor(this, color))

        if (taken) {
            setupResultView(res)
        }

        res.findViewById<TextView>(R.id.alarm_result_text).text = text

        findViewById<FrameLayout>(R.id.container).addView(res)

        if (taken) {
            setupNativeAd(res)
        }

        val completion = Runnable {
            if (!taken) {
                finish()
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            circularReveal(res, view, completion)
        } else {
            fadeIn(res, completion)
        }
    }

    /**
     * The time shown is always the first event's schedule, and a null schedule throws here.
     * Several events hide the name and result text. One event shows its text.
     */
    private fun setupResultView(res: View) {
        res.findViewById<TextView>(R.id.alarm_result_time).text = DateHelper.formatDateNoMidnight(this, events[0].schedule!!)

        if (events.size > 1) {
            res.findViewById<TextView>(R.id.alarm_result_medication).visibility = View.GONE
            res.findViewById<TextView>(R.id.alarm_result_text).visibility = View.GONE
        } else {
            res.findViewById<TextView>(R.id.alarm_result_medication).text = TextUtils.join("\n", events.map { it.text })
        }

        res.findViewById<LinearLayout>(R.id.alarm_button_cancel).setOnClickListener { finish() }

        // With no upcoming events only a message is shown. Otherwise a list is added below a
        // header that reuses a settings title string.
        val list = HelperFactory.getHelper().getUpcomingEvents()
        val upcomingMessage = res.findViewById<TextView>(R.id.alarm_result_upcoming_message)

        if (list.isEmpty()) {
            upcomingMessage.setText(R.string.alarm_result_upcoming_no)
        } else {
            upcomingMessage.setText(R.string.settings_notifications_hide_upcoming_title)

            val recyclerView = res.findViewById<RecyclerView>(R.id.alarm_result_upcoming)
            // Reuses the history list for upcoming events in white on the coloured background.
            // Checkboxes are hidden and item clicks are removed so the list is read-only. A
            // checkbox tint is applied only on API 21 and later, because buttonTintList needs it.
            val adapter = object : HistoryAdapter(this@AlarmActivity) {
                override fun loadEvents(): List<Event> {
                    return HelperFactory.getHelper().getUpcomingEvents()
                }

                override val isExpanded: Boolean
                    get() = false

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    super.onBindViewHolder(holder, position)
                    holder.itemView.findViewById<TextView>(R.id.item_main_header)?.setTextColor(Color.WHITE)
                    holder.itemView.findViewById<TextView>(R.id.event_text)?.setTextColor(Color.WHITE)
                    holder.itemView.findViewById<TextView>(R.id.event_time)?.setTextColor(Color.WHITE)
                    holder.itemView.findViewById<TextView>(R.id.event_category)?.setTextColor(Color.WHITE)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        holder.itemView.findViewById<CheckBox>(R.id.event_checkbox)?.buttonTintList =
                                ColorStateList.valueOf(Color.WHITE)
                    }
                    holder.itemView.findViewById<CheckBox>(R.id.event_checkbox)?.visibility = View.INVISIBLE
                    holder.itemView.setOnClickListener(null)
                }
            }
            recyclerView.adapter = adapter

            adapter.reload()
        }
    }

    private fun setupNativeAd(res: View) {
        res.findViewById<NativeAdViewContentStream>(R.id.alarm_native_view).setBackgroundColor(
                Color.parseColor("#BBFFFFFF"))
        res.findViewById<NativeAdViewContentStream>(R.id.alarm_native_view).setCallToActionColor(
                ContextCompat.getColor(this, R.color.colorPrimaryDark))
        AdManager.showNative(res.findViewById<NativeAdViewContentStream>(R.id.alarm_native_view),
                "native_alarm")
    }

    /**
     * Fades the overlay in over 500 ms, then waits another 400 ms before running completion. A
     * plain result therefore stays visible briefly before the screen finishes.
     */
    private fun fadeIn(res: View, completion: Runnable) {
        val anim = AlphaAnimation(0.0f, 1.0f)
        anim.interpolator = AccelerateInterpolator()
        anim.duration = 500
        anim.setAnimationListener(object : EmptyAnimationListener() {
            override fun onAnimationEnd(animation: Animation?) {
                res.postDelayed(object : Runnable {
                    override fun run() {
                        completion.run()
                    }
                }, 400)
            }
        })
        res.startAnimation(anim)
    }

    /**
     * The centre is the tapped view's screen position plus half its size. The end radius is the
     * container's diagonal, which is large enough to cover the container from any point. For
     * example, a 1080×1920 container gives hypot ≈ 2202.9, so the end radius is 2202. Completion
     * runs on both cancel and end.
     */
    @SuppressLint("NewApi")
    private fun circularReveal(res: View, view: View?, completion: Runnable) {
        val center = IntArray(2)
        view!!.getLocationOnScreen(center)
        val maxRadius = Math.hypot(findViewById<FrameLayout>(R.id.container).width.toDouble(),
                findViewById<FrameLayout>(R.id.container).height.toDouble()).toInt()

        val animator = ViewAnimationUtils.createCircularReveal(res, center[0] + view.width / 2,
                center[1] + view.height / 2, 0f, maxRadius.toFloat())
        animator.duration = 800
        animator.addListener(object : AnimatorListenerAdapter() {

            override fun onAnimationCancel(animation: Animator) {
                completion.run()
            }

            override fun onAnimationEnd(animation: Animator) {
                completion.run()
            }
        })
        animator.start()
    }

    /**
     * Sends one explicit broadcast to StartupReceiver per event with that event's id, then removes
     * that event's notification.
     */
    private fun completeAllEvents() {
        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        events.forEach {
            val intent = Intent("com.meldaro.diaries.housekeeping.ACTION_COMPLETE")
            intent.setClass(this, StartupReceiver::class.java)
            intent.putExtra("com.meldaro.diaries.event_id", it.id)
            sendBroadcast(intent)
            mgr.cancel(it.id.toInt())
        }
        ContextUtils.cancelSummaryIfOnly(mgr)
    }

    /**
     * A single event shows its title. Several events show a count label; for example, three events
     * give the multiple-events string followed by ": 3", and the control switches to its
     * multiple-event icons. The time is always taken from the first event. An empty list finishes
     * the screen.
     */
    private fun updateAlarmDisplay() {
        setupProfilePager()

        if (events.isNotEmpty()) {
            val text: String
            if (events.size == 1) {
                val event = events[0]
                val time = DateHelper.formatDateNoMidnight(this, event.schedule!!)
                text = event.title
                findViewById<TextView>(R.id.alarm_time).text = time
            } else {
                val time = DateHelper.formatDateNoMidnight(this, events[0].schedule!!)
                text = getString(R.string.general_multiple_events) + ": " + events.size
                findViewById<TextView>(R.id.alarm_time).text = time

                findViewById<AlarmControlView>(R.id.alarm_control_view).setMultipleIcons(true)
            }
            // Trimming characters up to the space character removes control characters as well as
            // spaces from both ends.
            findViewById<TextView>(R.id.alarm_medicine).text = text.trim { it <= ' ' }
            findViewById<TextView>(R.id.alarm_medicine).gravity = Gravity.CENTER
        } else {
            finish()
        }
    }

    /**
     * Lists only this alarm's events, without checkboxes. "Cancel all" shows the completed result
     * without sending any completion. "Take all" completes every event first. Both reveal the
     * result from the pressed button.
     */
    private fun setupRecyclerView(view: View) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.alarm_recycler_view)

        val adapter = object : HistoryAdapter(this@AlarmActivity) {
            override val isCheckable: Boolean
                get() = false

            override fun hasMultipleProfiles(): Boolean {
                return true
            }

            override fun loadEvents(): List<Event> {
                return events
            }
        }

        recyclerView.adapter = adapter

        adapter.reload()

        view.findViewById<LinearLayout>(R.id.alarm_button_cancel_all).setOnClickListener {
            showCompletedResult(it)
        }

        view.findViewById<LinearLayout>(R.id.alarm_button_take_all).setOnClickListener {
            completeAllEvents()
            showCompletedResult(it)
        }
    }

    /**
     * Volume keys are consumed, so they only silence the alarm and do not change the volume.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN , KeyEvent.KEYCODE_VOLUME_UP ->
                // Just silence the alarm; don't snooze, dismiss, or anything.
            {
                stopSound()
                return true
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * stop() throws IllegalStateException when the player is in a state that cannot be stopped.
     * The finally block still resets and releases it, so the player is always given up. Vibration
     * is cancelled even when no player exists.
     */
    private fun stopSound() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer!!.stop()
            } catch (e: IllegalStateException) {
                Logger.logThrowable(e)
            } finally {
                mediaPlayer!!.reset()
                mediaPlayer!!.release()
                mediaPlayer = null
            }
        }
        ContextUtils.cancelVibrate(this)
    }

    /**
     * Plays the chosen sound on the alarm stream, looping until stopSound. If the stored sound
     * cannot be opened, its key is removed and its display name reset to the default label, and
     * this alarm stays silent. Any other failure during setup releases the player and clears the
     * field.
     */
    private fun playSound(alert: String?) {
        try {
            mediaPlayer = MediaPlayer()

            if (alert != null) {

                try {
                    mediaPlayer!!.setDataSource(this, Uri.parse(alert))
                } catch (ex: Exception) {
                    Logger.logThrowable(ex)
                    AppPreferences.removeKey(this, getString(R.string.prefs_key_sound))
                    AppPreferences.putString(this, getString(R.string.prefs_key_sound_name),
                            getString(R.string.settings_sound_default))
                    return
                }

            } else {
                // With no stored sound the order of choices is: the user's alarm tone, then the
                // phone ringtone. If opening that tone throws IOException, the system default
                // alarm URI is used.
                var alarmNoti = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM)
                if (alarmNoti == null) {
                    alarmNoti = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE)
                }
                try {
                    mediaPlayer!!.setDataSource(this, alarmNoti)
                } catch (e: IOException) {
                    mediaPlayer!!.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                }

            }

            mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_ALARM)
            mediaPlayer!!.isLooping = true

            mediaPlayer!!.prepare()
            mediaPlayer!!.start()

        } catch (e: Exception) {
            Logger.logThrowable(e)
            if (mediaPlayer != null) {
                mediaPlayer!!.release()
            }
            mediaPlayer = null
        }

    }

    /**
     * Pending messages are removed so a delayed close cannot reach the destroyed activity.
     * Vibration and the player are also given up here, since the activity can be destroyed without
     * stopSound having run.
     */
    override fun onDestroy() {
        ContextUtils.cancelVibrate(this)
        if (mediaPlayer != null) {
            mediaPlayer!!.release()
        }
        AdManager.destroy(this)
        handler.removeMessages(AlarmMessages.closeMessage())
        handler.removeMessages(AlarmMessages.markStoppedMessage())
        super.onDestroy()
    }

    /**
     * Leaving with Home or a similar user action closes the alarm instead of leaving it in the
     * background.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        finish()
    }

    /**
     * The first stop only sets the flag, so the sound keeps playing. Any stop after that silences
     * it.
     */
    override fun onStop() {
        super.onStop()
        if (!wasStopped) {
            wasStopped = true
        } else {
            stopSound()
        }
    }
}
