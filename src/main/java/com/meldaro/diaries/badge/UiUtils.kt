/*
 * View helpers for forms, spinners, badges, dialogs, avatars and expand/collapse animations.
 * expand measures the view's full height, shrinks it to one pixel and lets ExpandAnimation grow it
 * back frame by frame; collapse shrinks it from its measured height with CollapseAnimation, hides
 * it and then calls the caller's callback through AnimationEndListener. showDeletedSnackbar defers
 * a delete: DeleteEventSnackbarCallback cancels the event's notification, deletes it from the
 * database and reschedules alarms only if the snackbar closes without its undo action. Dialog
 * dismissal helpers log failures instead of throwing.
 */
package com.meldaro.diaries.badge

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.support.design.widget.Snackbar
import android.support.design.widget.TextInputLayout
import android.support.v4.app.DialogFragment
import android.support.v4.view.ViewCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner

import com.squareup.picasso.Picasso
import com.meldaro.diaries.R
import com.meldaro.diaries.components.interfaces.SpinnerItem
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.logic.schedule.AlarmScheduler
import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

import java.io.File

object UiUtils {

    fun setTextWithoutHintAnimation(editText: EditText, text: String?) {
        // Looks two levels up for the TextInputLayout; if the grandparent is anything else the
        // text is set plainly.
        val inputLayout = editText.parent.parent as? TextInputLayout
        if (inputLayout != null) {
            // Disabling the animation around setText makes the hint jump straight to its floating
            // position instead of animating when text is filled in programmatically.
            inputLayout.isHintAnimationEnabled = false
            editText.setText(text)
            inputLayout.isHintAnimationEnabled = true
        } else {
            editText.setText(text)
        }
    }

    @SuppressWarnings("WeakerAccess")
    fun selectSpinnerItem(spinner: Spinner, item: SpinnerItem?) {
        // A null item maps to -1, which selectSpinnerItemById treats as "leave the selection
        // unchanged".
        selectSpinnerItemById(spinner, item?.itemId ?: -1L)
    }

    fun selectSpinnerItemById(spinner: Spinner, id: Long) {
        // If no adapter item has the id, the selection is also left as it was.
        if (id != -1L) {
            val adapter = spinner.adapter
            (0 until adapter.count)
                .firstOrNull { adapter.getItemId(it) == id }
                ?.let { spinner.setSelection(it) }
        }
    }

    fun createBadge(view: View): Badge = QBadgeView(view.context)
        .setGravityOffset(0f, true)
        .setBadgeText(" ")
        .setBadgeGravity(Gravity.TOP or Gravity.END)
        .bindTarget(view)

    fun expandToWrapContent(view: View) = expand(view, false)

    fun expand(view: View, matchParent: Boolean) {
        // Width is forced to the parent's width so wrapped content measures at its real line
        // breaks; height is either the parent's height or UNSPECIFIED, which gives the content's
        // natural height. The parent must be a View that has been laid out.
        view.measure(View.MeasureSpec.makeMeasureSpec((view.parent as View).width, View.MeasureSpec.EXACTLY),
            if (matchParent) View.MeasureSpec.makeMeasureSpec((view.parent as View).height, View.MeasureSpec.EXACTLY) else View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        val targetHeight = view.measuredHeight;

        // Starting at one pixel before making the view visible stops it from appearing at full
        // size for a frame before the animation begins.
        view.layoutParams.height = 1;
        view.requestLayout();
        view.visibility = View.VISIBLE;

        // With targetHeight 200 the 150 ms animation sets 100 px at the halfway point.
        val animation = ExpandAnimation(view, matchParent, targetHeight)
        animation.duration = 150
        view.startAnimation(animation)
    }

    fun collapse(view: View, onEnd: () -> Unit = { Unit }) {
        // Uses the height from the last measure pass, so the view should have been laid out
        // already.
        val initialHeight = view.measuredHeight

        val animation = CollapseAnimation(view, initialHeight)
        animation.duration = 150
        animation.setAnimationListener(AnimationEndListener(onEnd))
        view.startAnimation(animation)
    }

    @SuppressWarnings("WeakerAccess")
    fun dismissFragmentSafely(fragment: DialogFragment?) {
        try {
            // dismissAllowingStateLoss does not throw when the host's state has already been
            // saved; any other exception is logged.
            fragment?.dismissAllowingStateLoss()
        } catch (e: Exception) {
            Logger.logThrowable(e)
        }
    }

    @SuppressWarnings("WeakerAccess")
    fun dismissDialogSafely(di: DialogInterface?) {
        try {
            di?.dismiss()
        } catch (e: Exception) {
            Logger.logThrowable(e)
        }
    }

    @SuppressWarnings("WeakerAccess")
    fun showDeletedSnackbar(anchor: View, event: Event, onCancel: View.OnClickListener) {
        // The event is not deleted here; DeleteEventSnackbarCallback does it when the snackbar
        // closes, and the cancel action stops it.
        Snackbar.make(anchor, R.string.main_list_action_deleted, Snackbar.LENGTH_LONG)
            .setAction(R.string.dialog_button_cancel, onCancel)
            .addCallback(DeleteEventSnackbarCallback(anchor, event))
            .show()
    }

    @SuppressLint("RestrictedApi")
    fun isLayoutRtl(view: View?) = view?.let {
        try {
            ViewCompat.getLayoutDirection(it) == ViewCompat.LAYOUT_DIRECTION_RTL
        } catch (e: Exception) {
            false
        }
    } ?: false

    @SuppressWarnings("WeakerAccess")
    fun loadAvatar(context: Context, profile: Profile, view: ImageView) {
        if (StringChecks.isNullOrBlank(profile.avatar)) {
            // Profile id -1 gets the all-profiles icon; any other profile without an avatar gets
            // the default avatar.
            val defaultResId = if (profile.id == -1L) {
                R.drawable.ic_all_profiles
            } else {
                R.drawable.default_ava
            }
            view.setImageResource(defaultResId)
        } else {
            // The avatar field is treated as a file name inside the app's files directory; the
            // default avatar is shown while loading and when loading fails.
            Picasso.with(context)
                .load(File(context.filesDir, profile.avatar))
                .placeholder(R.drawable.default_ava)
                .error(R.drawable.default_ava)
                .noFade()
                .into(view)
        }
    }

    /**
     * Only the end event is forwarded; start and repeat are ignored.
     */
    private class AnimationEndListener(private val onEnd: () -> Unit) : Animation.AnimationListener {

        override fun onAnimationRepeat(animation: Animation) = Unit
        override fun onAnimationStart(animation: Animation) = Unit
        override fun onAnimationEnd(animation: Animation) {
            onEnd.invoke()
        }
    }

    private class ExpandAnimation(
        private val view: View,
        private val matchParent: Boolean,
        private val targetHeight: Int
    ) : Animation() {

        /**
         * Tells the framework that each frame changes the view's bounds, since the layout height
         * is rewritten.
         */
        override fun willChangeBounds(): Boolean = true
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // Intermediate frames use fixed pixel heights; the last frame switches to MATCH_PARENT
            // or WRAP_CONTENT so the view keeps resizing with later content changes.
            view.layoutParams.height = if (interpolatedTime == 1F) {
                if (matchParent) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT
            } else {
                (targetHeight * interpolatedTime).toInt()
            }
            view.requestLayout()
        }
    }

    private class CollapseAnimation(
        private val view: View,
        private val startHeight: Int
    ) : Animation() {

        override fun willChangeBounds(): Boolean = true
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // The final frame hides the view instead of setting height 0; expand later sets the
            // height again, so a collapsed view can be expanded once more.
            if (interpolatedTime == 1F) {
                view.visibility = View.GONE
            } else {
                // With startHeight 200 and interpolatedTime 0.25 the height becomes 200 - 50 =
                // 150.
                view.layoutParams.height = startHeight - (startHeight * interpolatedTime).toInt()
                view.requestLayout()
            }
        }
    }

    private class DeleteEventSnackbarCallback(private val anchor: View, private val event: Event) : Snackbar.Callback() {

        override fun onDismissed(snackbar: Snackbar?, dismissEvent: Int) {
            // Every dismissal other than the action button, such as timeout, swipe or replacement
            // by another snackbar, commits the delete.
            if (dismissEvent != DISMISS_EVENT_ACTION) {
                // The notification id is the event id cut to Int; notification cancel, database
                // delete and alarm reschedule run in that order.
                ContextUtils.cancelNotification(anchor.context, event.id.toInt())
                HelperFactory.getHelper().deleteEvent(event)
                AlarmScheduler().reschedule(anchor.context)
            }
        }
    }
}
