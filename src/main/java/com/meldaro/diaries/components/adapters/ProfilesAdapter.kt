/*
 * Shows profiles in a RecyclerView with an optional drag-to-reorder mode and an edit launcher.
 * Dragging moves rows by adjacent swaps and adjusts each profile's position field. Only the drop
 * writes the affected range to the database and asks the main activity to refresh its profiles.
 */
package com.meldaro.diaries.components.adapters

import android.app.Activity
import android.content.Intent
import android.support.v4.view.MotionEventCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.meldaro.diaries.components.interfaces.ItemEvents
import com.meldaro.diaries.components.event.ProfileViewHolder
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.edit.EditProfileActivity
import com.meldaro.diaries.ui.navigation.list.ItemTouchAdapter
import com.meldaro.diaries.ui.navigation.list.DragStartListener
import java.io.Serializable
import java.util.Collections

/**
 * When dragStartListener is set, drag handles are shown and a touch-down starts the
 * drag; otherwise handles are hidden.
 */
class ProfilesAdapter(
        private var activity: Activity,
        private var layoutId: Int,
        entities: MutableList<Profile> = ArrayList(),
        private val dragStartListener: DragStartListener? = null
) : EntityAdapter<Profile>(entities), ItemEvents<Profile>, ItemTouchAdapter {

    /**
     * Read only when holders are created, so setItemListener must run before rows are first
     * created for them to receive it.
     */
    private var listener: ItemEvents.ItemListener<Profile>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createProfileViewHolder(parent, viewType)
    }

    /**
     * Returns false for a move onto itself. Otherwise the moving profile swaps with each neighbour
     * in turn, gaining or losing one position per step while the neighbour shifts the other way.
     * Example: moving index 0 to 2 gives the moved profile +2 and the profiles at 1 and 2 each -1,
     * leaving the list as old1, old2, old0.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        if (fromPosition == toPosition) {
            return false
        }
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                val first = items[i]
                first.position++
                val second = items[i + 1]
                second.position--
                Collections.swap(items, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                val first = items[i]
                first.position--
                val second = items[i - 1]
                second.position++
                Collections.swap(items, i, i - 1)
            }
        }
        notifyItemMoved(fromPosition, toPosition)
        return true
    }

    /**
     * Saves every profile between the two indices, inclusive, because the drag changed the
     * position of each of them; a drop from 3 to 1 saves indices 1, 2 and 3. The refresh runs only
     * when the activity is a MainActivity.
     */
    override fun onItemDropped(fromPosition: Int, toPosition: Int) {
        val start = Math.min(fromPosition, toPosition)
        val end = Math.max(fromPosition, toPosition)
        for (profile in items.subList(start, end + 1)) {
            val helper = HelperFactory.getHelper()
            helper.update(profile, Profile::class.java)
        }
        (activity as? MainActivity)?.refreshProfiles()
    }

    override fun setItemListener(listener: ItemEvents.ItemListener<Profile>) {
        this.listener = listener
    }

    fun createProfileViewHolder(parent: ViewGroup, viewType: Int): ProfileViewHolder {
        val holder = ProfileViewHolder(
                LayoutInflater.from(parent.context).inflate(layoutId, parent, false),
                listener
        )

        if (holder.dragHandle != null) {
            if (dragStartListener != null) {
                holder.dragHandle!!.visibility = View.VISIBLE
                holder.dragHandle!!.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View, event: MotionEvent): Boolean {
                        // Starts the drag on touch-down and returns false, so the touch is not
                        // consumed.
                        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                            dragStartListener!!.startDrag(holder)
                        }
                        return false
                    }
                })
            } else {
                holder.dragHandle!!.visibility = View.GONE
            }
        }
        return holder
    }

    /**
     * Passes the profile as a Serializable under the entity key with request code 101. The result
     * arrives in the activity's onActivityResult.
     */
    fun editProfile(profile: Profile) {
        val toEdit = Intent(activity, EditProfileActivity::class.java)
        toEdit.putExtra("entity", profile as Serializable)
        activity.startActivityForResult(toEdit, 101)
    }
}
