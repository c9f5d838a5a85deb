/*
 * Runs a paged tutorial whose pages, page count and final action come from subclasses. initScreen
 * builds the pager and an adapter that adds and removes the subclass's page views, then wires the
 * Skip and Next buttons and a page listener. While the user scrolls, the listener blends the
 * background and status bar colors of neighbouring pages. It also animates the clock and the Next
 * icon when the last page is reached or left. Skipping records the tutorial as shown and moves on
 * to MainActivity.
 */
package com.meldaro.diaries.ui.activities.tutorial

import android.animation.ArgbEvaluator
import android.content.Intent
import android.graphics.drawable.Animatable
import android.os.Build
import android.support.annotation.ColorInt
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.AppCompatImageView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.ContextUtils
import com.meldaro.diaries.badge.Logger
import com.meldaro.diaries.logic.analytics.AnalyticsTracker
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.edit.AbstractProfileEditActivity
import com.meldaro.library.utils.views.NonSwipeableViewPager

import me.relex.circleindicator.CircleIndicator

abstract class TutorialActivity : AbstractProfileEditActivity() {
    abstract fun getPageCount(): Int
    abstract fun createPageView(position: Int, container: ViewGroup): View
    abstract fun onPageStateChanged(position: Int, state: Int)
    abstract fun onLastPageNext()

    override fun getLayoutId() = R.layout.activity_tutorial

    override val screenName: String = "tutorial"

    /**
     * The whole pager setup runs from initScreen, in place of the profile form; the
     * "tutorial_started" event is sent each time it runs.
     */
    override fun initScreen() {
        AnalyticsTracker.trackEvent(this, "tutorial",
                ContextUtils.createArgsBundle("result", "tutorial_started"))
        val viewPager = findViewById<NonSwipeableViewPager>(R.id.view_pager)

        // A limit equal to the page count keeps every page alive once it is built, so normal
        // paging does not tear page views down through destroyItem.
        viewPager.offscreenPageLimit = getPageCount()
        viewPager.setSlowSpeed(if (AppPreferences.isTesting(this)) 20 else 800)
        viewPager.adapter = object : PagerAdapter() {

            // The page view itself serves as the adapter's key object, which is why
            // isViewFromObject only needs to compare by identity.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val view = createPageView(position, container)
                container.addView(view)
                return view
            }

            override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
                collection.removeView(view as View)
            }

            override fun getCount() = getPageCount()

            override fun isViewFromObject(view: View, o: Any): Boolean {
                return view === o
            }
        }

        // These arrays are read once per initScreen and captured by the listener below; the
        // listener indexes both with bounds taken from pageColors, so statusColors must be at
        // least as long.
        val pageColors = getPageColors()
        val statusColors = getPageStatusBarColors()

        findViewById<TextView>(R.id.tutorial_button_skip).setOnClickListener {
            AnalyticsTracker.trackEvent(this, "tutorial",
                    ContextUtils.createArgsBundle("result", "tutorial_skipped"))
            finishTutorial()
        }

        findViewById<FloatingActionButton>(R.id.tutorial_button_next).setOnClickListener {
            // On the last page Next is handed to the subclass; any exception it throws is logged
            // and swallowed, so the user stays on that page.
            if (viewPager.currentItem == viewPager.adapter!!.count - 1) {
                try {
                    onLastPageNext()
                } catch (e: Exception) {
                    Logger.logThrowable(e)
                }
            } else {
                ContextUtils.hideKeyboard(viewPager)
                viewPager.setCurrentItem(viewPager.currentItem + 1, true)
            }
        }

        findViewById<CircleIndicator>(R.id.indicator).setViewPager(viewPager)
        // onPageScrolled has not fired yet, so the first page's status color is applied directly;
        // this needs a non-empty statusColors.
        setStatusBarColor(statusColors[0])

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Remembers that the last page was shown, so the back icon animation plays only when
            // the user leaves it.
            private var wasLastPage: Boolean = false
            private val evaluator = ArgbEvaluator()

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Blend background and status bar colors between adjacent pages
                if (position < viewPager.adapter!!.count - 1 && position < pageColors.size - 1) {
                    // Example: at position 1 with positionOffset 0.25, the color lies a quarter of
                    // the way from pageColors[1] to pageColors[2]; evaluate returns Any, hence the
                    // Int casts.
                    viewPager.setBackgroundColor(evaluator.evaluate(positionOffset,
                            pageColors[position],
                            pageColors[position + 1]) as Int)
                    setStatusBarColor(evaluator.evaluate(positionOffset,
                            statusColors[position],
                            statusColors[position + 1]) as Int)
                } else {
                    // On the last page, or past the end of the color list, the color is held
                    // rather than blended; with six pages and four colors, position 5 uses index
                    // 3.
                    viewPager.setBackgroundColor(pageColors[Math.min(position, pageColors.size - 1)])
                    setStatusBarColor(statusColors[Math.min(position, pageColors.size - 1)])
                }
            }

            override fun onPageSelected(position: Int) {
                if (position == viewPager.adapter!!.count - 1) {
                    wasLastPage = true
                    // The clock view is looked up across the whole activity, and its drawable must
                    // implement Animatable or the cast throws.
                    val view = findViewById<AppCompatImageView>(R.id.tutorial_clock)
                    val drawable = view.drawable
                    (drawable as Animatable).start()
                    setNextButtonIcon(R.drawable.tutorial_fab_avd)
                } else if (wasLastPage) {
                    wasLastPage = false
                    setNextButtonIcon(R.drawable.tutorial_fab_avd_back)
                }
            }

            // The drawable is fetched again after setImageResource, so the icon that gets started
            // is the one just set.
            private fun setNextButtonIcon(iconRes: Int) {
                findViewById<FloatingActionButton>(R.id.tutorial_button_next).setImageResource(iconRes)
                val drawable = (findViewById<FloatingActionButton>(R.id.tutorial_button_next)).drawable
                (drawable as Animatable).start()
            }

            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    ContextUtils.hideKeyboard(viewPager)
                }
                // Every state change is forwarded with viewPager.currentItem as the position.
                onPageStateChanged(viewPager.currentItem, state)
            }
        })
    }

    /**
     * Both default arrays hold four colors; with more pages, the later pages keep the last color
     * through the clamping in onPageScrolled.
     */
    open fun getPageStatusBarColors() = intArrayOf(
            ContextCompat.getColor(this, R.color.tutorial_page_1_statusbar),
            ContextCompat.getColor(this, R.color.tutorial_page_2_statusbar),
            ContextCompat.getColor(this, R.color.tutorial_page_3_statusbar),
            ContextCompat.getColor(this, R.color.tutorial_page_4_statusbar))

    open fun getPageColors() = intArrayOf(
            ContextCompat.getColor(this, R.color.tutorial_page_1),
            ContextCompat.getColor(this, R.color.tutorial_page_2),
            ContextCompat.getColor(this, R.color.tutorial_page_3),
            ContextCompat.getColor(this, R.color.tutorial_page_4))

    /**
     * Window.statusBarColor exists only from Lollipop on; on older versions this call does
     * nothing.
     */
    private fun setStatusBarColor(@ColorInt color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = color
        }
    }

    /**
     * The shown flag is stored before MainActivity starts, and finish removes the tutorial from
     * the back stack.
     */
    protected fun finishTutorial() {
        AppPreferences.setTutorialShown(this)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
