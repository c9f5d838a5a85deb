/*
 * Binds a Profile to a list row by filling in the name, loading the avatar and, when a listener
 * was given to the constructor, making a tap on the row report the bound profile. The listener is
 * set once in init and used again on every bind.
 */
package com.meldaro.diaries.components.event

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.Logger
import com.meldaro.diaries.badge.UiUtils
import com.meldaro.diaries.components.interfaces.ItemEvents.ItemListener
import com.meldaro.diaries.entities.Profile
import de.hdodenhof.circleimageview.CircleImageView

open class ProfileViewHolder(itemView: View, itemListener: ItemListener<Profile>? = null)
    : EntityViewHolder<Profile>(itemView) {

    private var listener: ItemListener<Profile>? = null
    /**
     * Null when the inflated layout has no drag view.
     */
    val dragHandle: ImageView? = itemView.findViewById(R.id.profile_drag)

    init {
        listener = itemListener
    }

    override fun bind(profile: Profile) {
        Logger.logDebug("Binding profile ${profile.id} ${profile.name} with image ${profile.avatar}")

        // The safe call skips the name for layouts without that view.
        itemView.findViewById<TextView?>(R.id.profile_name)?.let{
            it.text = profile.name
        }

        UiUtils.loadAvatar(itemView.context, profile, itemView.findViewById<CircleImageView>(R.id.profile_avatar))

        listener?.let { currentListener ->
            itemView.setOnClickListener {
                currentListener.onItemSelected(profile)
            }
        }
    }
}
