/*
 * Drives a list of profile cards where each card lets the user pick a profile type, name the
 * profile and pick an avatar. The adapter starts with one blank item, and each bind rebuilds a
 * card's listeners and visible state from its ProfileItem. Picking a type collapses the six type
 * views onto one spot, fades in the name field and related controls, and animates the card's
 * height; the configure button reverses this. Collapsed positions are computed from original
 * coordinates stored in view tags on the first animation, so that animation must run before any
 * resize measures from those tags.
 */
package com.meldaro.diaries.ui.activities.tutorial

import android.graphics.BitmapFactory
import android.support.design.widget.TextInputLayout
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.support.v7.widget.AppCompatTextView
import android.animation.ValueAnimator
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView

import com.meldaro.diaries.R
import com.meldaro.diaries.badge.ContextUtils
import com.meldaro.diaries.components.adapters.EntityAdapter
import com.meldaro.diaries.components.event.EntityViewHolder
import com.meldaro.diaries.entities.enums.ProfileType
import com.meldaro.diaries.logic.analytics.AnalyticsTracker
import com.meldaro.diaries.ui.activities.edit.AbstractProfileEditActivity
import com.meldaro.diaries.ui.activities.edit.EditProfileActivity

import de.hdodenhof.circleimageview.CircleImageView

class ProfileAdapter(private val activity: AbstractProfileEditActivity) : EntityAdapter<ProfileItem>(ArrayList()) {

    /**
     * Set together with avatarView by the avatar click in a bound card, just before the activity
     * is asked to show the avatar picker.
     */
    var selectedProfile: ProfileItem? = null
    var avatarView: ImageView? = null

    /**
     * One empty item is added up front, so the list shows a card at once and the remove button,
     * which needs more than one item, starts hidden.
     */
    init {
        addItem(ProfileItem())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.layout_profile_with_type_card, parent, false)
        return ProfileViewHolder(activity, this, view)
    }

    /**
     * Keeps its own expansion state and lazily measured height offset per holder, so these survive
     * rebinding to another item.
     */
    class ProfileViewHolder(val activity: AbstractProfileEditActivity, val adapter: ProfileAdapter?, itemView: View) : EntityViewHolder<ProfileItem>(itemView) {

        /**
         * True once a type is chosen and the type views are stacked; while true, further clicks on
         * type views are ignored.
         */
        var isExpanded = false
        lateinit var profile: ProfileItem
        /**
         * A value of -1 means the resize offset has not been measured yet.
         */
        private var offset = -1
        private var nameWatcher: TextWatcher? = null

        /**
         * Listeners are set again on every bind, and they read the profile field at click time, so
         * they always act on the item most recently bound.
         */
        override fun bind(entity: ProfileItem) {
            this.profile = entity

            itemView.findViewById<View>(R.id.tutorial_target_profile).setOnClickListener {
                adapter?.avatarView = itemView.findViewById<View>(R.id.tutorial_target_profile).findViewById<CircleImageView>(R.id.profile_avatar)
                adapter?.selectedProfile = this.profile
                activity.showAvatarPicker(it, profile.type)
            }

            val profileBlock = itemView.findViewById<View>(R.id.tutorial_target_profile)
            val profileName = profileBlock.findViewById<AppCompatTextView>(R.id.profile_name)
            profileName.visibility = View.INVISIBLE

            // True only when the enum has a single constant, in which case type choice is skipped
            // and Other is forced.
            val isOnlyOtherIsSet = ProfileType.values().size == 1

            val profileTypeViews = arrayOf(
                    itemView.findViewById<View>(R.id.profile_type_1),
                    itemView.findViewById<View>(R.id.profile_type_2),
                    itemView.findViewById<View>(R.id.profile_type_3),
                    itemView.findViewById<View>(R.id.profile_type_4),
                    itemView.findViewById<View>(R.id.profile_type_5),
                    itemView.findViewById<View>(R.id.profile_type_6))

            if (isOnlyOtherIsSet) {
                profile.type = ProfileType.Other
                profile.profile?.type = ProfileType.Other

                var i = -1
                for (profileTypeView in profileTypeViews) {
                    // The first three type views stay INVISIBLE so they still take up layout
                    // space; the other three are GONE.
                    i++
                    profileTypeView.visibility = if (i < 3) View.INVISIBLE else View.GONE
                }

                val profileActiveTypeView = itemView.findViewById<View>(R.id.tutorial_target_profile).findViewById<CircleImageView>(R.id.profile_avatar)
                profileActiveTypeView.setImageResource(ProfileType.Other.imageRes)
                // The bitmap is kept on the item so the avatar can be restored from it when the
                // card is bound again.
                profile.photo = BitmapFactory.decodeResource(activity.resources, ProfileType.Other.imageRes)
                itemView.findViewById<AppCompatTextView>(R.id.profile_name).visibility = View.VISIBLE

                itemView.findViewById<ImageView>(R.id.tutorial_profile_configure).visibility = View.GONE

                itemView.findViewById<View>(R.id.tutorial_target_profile).visibility = View.VISIBLE
                itemView.findViewById<View>(R.id.tutorial_target_profile).bringToFront()

                itemView.findViewById<ImageView>(R.id.tutorial_profile_photo).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.tutorial_profile_photo).bringToFront()

                itemView.findViewById<TextInputLayout>(R.id.tutorial_profile_name_input).alpha = 1f
                itemView.findViewById<TextInputLayout>(R.id.tutorial_profile_name_input).visibility = View.VISIBLE

                itemView.findViewById<ImageView>(R.id.tutorial_profile_remove).alpha = 1f
            } else {
                // Undoes a type choice: it grows the card, hides the keyboard, clears the type on
                // both the item and its nested profile, and animates the type views back to their
                // stored positions.
                itemView.findViewById<ImageView>(R.id.tutorial_profile_configure).setOnClickListener {
                    if (activity is EditProfileActivity) {
                        AnalyticsTracker.trackEvent(activity, "profiles", ContextUtils.createArgsBundle("clicks", "profile_type"))
                    }
                    resizeItem(true)
                    ContextUtils.hideKeyboard(activity.currentFocus)
                    isExpanded = false
                    profile.type = null
                    profile.profile?.type = null
                    animateTypeViews(itemView, profileTypeViews, false)
                }

                var i = -1
                for (profileTypeView in profileTypeViews) {
                    // Pairs each view with the enum constant at the same index, in declaration
                    // order.
                    val type = ProfileType.values()[++i]
                    (profileTypeView.findViewById<AppCompatTextView>(R.id.profile_name)).setText(type.titleRes)
                    profileTypeView.findViewById<CircleImageView>(R.id.profile_avatar).setImageResource(type.imageRes)

                    profileTypeView.setOnClickListener {
                        // Runs only while no type is chosen, so a tap on a stacked view does
                        // nothing.
                        if (!isExpanded) {
                            profile.type = type
                            profile.profile?.type = type

                            // Setting the name text also fires the name watcher, so the item's
                            // name becomes the type's title.
                            itemView.findViewById<EditText>(R.id.tutorial_profile_name).setText(type.titleRes)

                            val profileActiveTypeView = itemView.findViewById<View>(R.id.tutorial_target_profile).findViewById<CircleImageView>(R.id.profile_avatar)
                            profileActiveTypeView.setImageResource(type.imageRes)

                            profile.photo = BitmapFactory.decodeResource(activity.resources, type.imageRes)

                            isExpanded = !isExpanded
                            profileTypeView.bringToFront()
                            itemView.findViewById<ImageView>(R.id.tutorial_profile_photo).bringToFront()
                            // Stacking runs before resizeItem because the first animateTypeViews
                            // call stores the original coordinates that resizeItem reads to
                            // measure its offset.
                            animateTypeViews(itemView, profileTypeViews, false)
                            resizeItem(false)
                            onTypeChanged(it, type)
                        }
                    }

                    // These branches run once per type view, but after the first pass isExpanded
                    // has changed, so the deferred work is posted only once.
                    if (profile.type != null) {
                        if (!isExpanded) {
                            isExpanded = true
                            // Deferred until after layout, so getX and getY return measured
                            // positions before they are stored as original coordinates.
                            itemView?.post(object : Runnable {
                                override fun run() {
                                    animateTypeViews(itemView, profileTypeViews, true)
                                    resizeItem(false)
                                }
                            })
                        }
                        // Maps the stored type back to its view by the enum index, so the chosen
                        // type is drawn on top.
                        val currentSelected = profileTypeViews[ProfileType.values().toList().indexOf(profile.type)]
                        currentSelected.bringToFront()
                        itemView.findViewById<View>(R.id.tutorial_target_profile).alpha = 1f
                        itemView.findViewById<View>(R.id.tutorial_target_profile).visibility = View.VISIBLE
                        itemView.findViewById<View>(R.id.tutorial_target_profile).bringToFront()
                        itemView.findViewById<ImageView>(R.id.tutorial_profile_photo).bringToFront()
                    } else if (profile.type == null && isExpanded) {
                        isExpanded = false
                        resizeItem(true)
                        itemView?.post(object : Runnable {
                            override fun run() {
                                animateTypeViews(itemView, profileTypeViews, true)
                            }
                        })
                    } else {
                        itemView.findViewById<View>(R.id.tutorial_target_profile).alpha = 0f
                        itemView.findViewById<View>(R.id.tutorial_target_profile).visibility = View.INVISIBLE
                    }

                }
            }

            itemView.findViewById<ImageView>(R.id.tutorial_profile_remove).setOnClickListener {
                if (adapter != null && adapter.itemCount > 1) {
                    val pos = adapter.indexOfItem(entity)
                    adapter.items.removeAt(pos)
                    adapter.notifyItemRemoved(pos)
                    if (adapter.itemCount == 1) {
                        adapter.notifyItemChanged(0)
                    }
                }
            }
            // Hint animation is off while the stored name is filled in, so the hint does not
            // animate during a rebind.
            itemView.findViewById<TextInputLayout>(R.id.tutorial_profile_name_input).setHintAnimationEnabled(false)
            itemView.findViewById<EditText>(R.id.tutorial_profile_name).setText(profile.name)
            itemView.findViewById<TextInputLayout>(R.id.tutorial_profile_name_input).setHintAnimationEnabled(true)
            itemView.findViewById<ImageView>(R.id.tutorial_profile_remove).visibility = if (adapter == null || adapter.itemCount <= 1) View.GONE else View.VISIBLE

            // Runs after the type branches, so a stored photo overrides any avatar those branches
            // set.
            if(profile.photo != null){
                itemView.findViewById<View>(R.id.tutorial_target_profile).findViewById<CircleImageView>(R.id.profile_avatar).setImageBitmap(profile.photo)
            }else{
                itemView.findViewById<View>(R.id.tutorial_target_profile).findViewById<CircleImageView>(R.id.profile_avatar).setImageResource(R.drawable.default_ava)
            }

            // The watcher is attached once per holder. Because it writes to whatever profile is
            // bound at that moment, rebinding never stacks a second watcher on the same field.
            if (nameWatcher == null) {
                nameWatcher = object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        profile.name = s.toString()
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }
                }
                itemView.findViewById<EditText>(R.id.tutorial_profile_name).addTextChangedListener(nameWatcher)
            }
        }

        /**
         * Animates the card height between its current value and that value plus or minus offset
         * over 500 ms. For example, with height 800 and offset 200, passing false goes from 800 to
         * 600 and passing true goes from 800 to 1000.
         */
        private fun resizeItem(isShrink: Boolean) {
            val height = itemView?.height
            if (offset == -1) {
                // Measured once from the stored position of the fifth type view
                offset = (itemView.height - itemView.findViewById<View>(R.id.profile_type_5).getTag(R.id.view_y) as Float - itemView.findViewById<View>(R.id.profile_type_5).height / 2).toInt()
            }
            val va = ValueAnimator.ofInt(height!!, if (isShrink) height + offset else height - offset)
            va.addUpdateListener { valueAnimator ->
                val layoutParams = itemView?.layoutParams
                layoutParams?.height = valueAnimator.animatedValue as Int
                itemView.layoutParams = layoutParams
            }
            va.duration = 500
            va.start()
        }

        /**
         * When isExpanded, every type view except the second moves to the second view's position;
         * otherwise each returns to the coordinates stored in its tags. Labels fade out while
         * expanded and fade in when collapsed.
         */
        private fun animateTypeViews(view: View?, profileTypeViews: Array<View>, noAnimate: Boolean) {
            // Falls back to 0 when the second type view cannot be found.
            val defX = view?.findViewById<View>(R.id.profile_type_2)?.getX() ?: 0f
            val defY = view?.findViewById<View>(R.id.profile_type_2)?.getY() ?: 0f
            var x: Float
            var y: Float

            for (profileTypeView in profileTypeViews) {
                // Original coordinates are recorded only once per view, so later calls always
                // return views to their first laid-out spot.
                if (profileTypeView.getTag(R.id.view_x) == null) {
                    profileTypeView.setTag(R.id.view_x, profileTypeView.getX())
                    profileTypeView.setTag(R.id.view_y, profileTypeView.getY())
                }
                if (profileTypeView != view?.findViewById<View>(R.id.profile_type_2)) {
                    x = profileTypeView.getTag(R.id.view_x) as Float
                    y = profileTypeView.getTag(R.id.view_y) as Float
                    if (isExpanded) {
                        x = defX
                    }
                    if (isExpanded) {
                        y = defY
                    }
                    if (noAnimate) {
                        profileTypeView.setX(x)
                        profileTypeView.setY(y)
                    } else {
                        profileTypeView.animate().x(x).y(y).setInterpolator(FastOutSlowInInterpolator()).setDuration(600).start()
                    }
                }
                val alpha = if (isExpanded) 0f else 1f
                if (noAnimate) {
                    profileTypeView.findViewById<AppCompatTextView>(R.id.profile_name).alpha = alpha
                } else {
                    profileTypeView.findViewById<AppCompatTextView>(R.id.profile_name).animate().alpha(alpha).setDuration(600).start()
                }
            }
            animateView(view?.findViewById(R.id.tutorial_profile_configure), noAnimate)
            animateView(view?.findViewById(R.id.tutorial_profile_name_input), noAnimate)
            // The remove button is animated only when more than one item exists, matching the
            // visibility rule in bind.
            if (adapter != null && adapter.itemCount > 1) {
                animateView((view?.findViewById<View>(R.id.tutorial_profile_remove)), noAnimate)
            }
            animateView(itemView?.findViewById<View>(R.id.tutorial_target_profile), noAnimate)
            // The photo view is shown only in the expanded state.
            view?.findViewById<View>(R.id.tutorial_profile_photo)?.visibility =
                    if (!isExpanded) View.GONE else View.VISIBLE
        }

        /**
         * Expansion fades the view in with a 300 ms delay, so it appears as the type views settle;
         * collapsing fades it out at once and sets it to GONE when the fade ends.
         */
        private fun animateView(view: View?, noAnimate: Boolean) {
            view?.visibility = View.VISIBLE
            val alpha = if (isExpanded) 1f else 0f
            if (noAnimate) {
                if (!isExpanded) {
                    view?.visibility = View.GONE
                } else {
                    view?.visibility = View.VISIBLE
                    view?.bringToFront()
                    // The photo view is brought forward after the view each time, so it stays
                    // above the controls it overlaps.
                    itemView.findViewById<ImageView>(R.id.tutorial_profile_photo).bringToFront()
                }
                view?.alpha = alpha
            } else {
                view?.animate()?.alpha(alpha)?.setStartDelay(if (!isExpanded) 0 else 300)?.setDuration(300)
                        ?.withEndAction(object : Runnable {
                            override fun run() {
                                if (!isExpanded)
                                    view?.visibility = View.GONE
                                else {
                                    view?.bringToFront()
                                    itemView.findViewById<ImageView>(R.id.tutorial_profile_photo).bringToFront()
                                }
                            }
                        })?.start()
            }
        }

        private fun onTypeChanged(view: View?, newType: ProfileType?) {
            // Nothing happens here when a type is picked
        }

    }
}
