/*
 * Lists profiles as toggles over an event filter. Tapping a row adds or removes that profile's id
 * in the filter's profile set, rebinds the row, and runs the callback so the caller can react to
 * the new selection. Rows read the filter when they are bound: selected profiles show a
 * full-opacity avatar, others a dimmed one.
 */
package com.meldaro.diaries.components.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.meldaro.diaries.R
import com.meldaro.diaries.filters.EventFilter
import com.meldaro.diaries.components.interfaces.ItemEvents
import com.meldaro.diaries.components.event.ProfileViewHolder
import com.meldaro.diaries.entities.Profile
import de.hdodenhof.circleimageview.CircleImageView

class ProfileSwitcherAdapter(var filter: EventFilter, private var profiles: MutableList<Profile>, private var selectedCallback: Runnable) : EntityAdapter<Profile>(profiles), ItemEvents.ItemListener<Profile> {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return SelectableProfileViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_profile_filter, parent, false), this)
    }

    override fun onItemSelected(profile: Profile) {
        if (filter.profileIds.contains(profile.id)) {
            filter.profileIds.remove(profile.id)
        } else {
            filter.profileIds.add(profile.id)
        }
        // The row is located by the profile's index in the adapter's list, so the tapped profile
        // must be an element of that list.
        notifyItemChanged(profiles.indexOf(profile))
        selectedCallback.run()
    }

    private inner class SelectableProfileViewHolder(itemView: View, listener: ItemEvents.ItemListener<Profile>) : ProfileViewHolder(itemView, listener) {

        /**
         * As an inner class, the holder reads the adapter's current filter, which is a var and can
         * be replaced.
         */
        override fun bind(profile: Profile) {
            super.bind(profile)
            if (filter.profileIds.contains(profile.id)) {
                itemView.findViewById<CircleImageView>(R.id.profile_avatar).alpha = 1f
            } else {
                itemView.findViewById<CircleImageView>(R.id.profile_avatar).alpha = 0.4f
            }
        }
    }
}
