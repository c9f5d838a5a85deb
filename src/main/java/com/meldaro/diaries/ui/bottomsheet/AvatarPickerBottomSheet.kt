/*
 * Shows a three-column grid of avatar names in a bottom sheet and reports the tapped one to a
 * registered listener. The base dialog calls initContentView during setupDialog. That method
 * builds the name list either from the optional "entity" ProfileType argument or from a string
 * array, and passes it to AvatarAdapter, which puts a camera entry in front. Each cell click
 * dismisses the sheet and then calls dispatchAvatar, so setItemListener has to be called before
 * the user taps or the choice is dropped.
 */
package com.meldaro.diaries.ui.bottomsheet

import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.ContextUtils
import com.meldaro.diaries.components.interfaces.ItemEvents
import com.meldaro.diaries.entities.enums.ProfileType

/**
 * Grid picker of avatar names; the chosen name goes to the listener set through setItemListener.
 */
class AvatarPickerBottomSheet : BaseBottomSheetDialog(), ItemEvents<String> {
    override val layoutResId: Int
        get() = R.layout.bottom_sheet_avatar

    /**
     * Null until setItemListener is called; while it is null, dispatchAvatar does nothing.
     */
    private var listener: ItemEvents.ItemListener<String>? = null

    override fun setItemListener(listener: ItemEvents.ItemListener<String>) {
        this.listener = listener
    }

    private fun dispatchAvatar(defaultAvatar: String) {
        listener?.onItemSelected(defaultAvatar)
    }

    override fun initContentView(contentView: View) {
        contentView.setBackgroundColor(ContextCompat.getColor(context!!, R.color.background))
        val list = contentView.findViewById<RecyclerView>(R.id.recycler_view)
        list.layoutManager = GridLayoutManager(context, 3)

        val hint = contentView.findViewById<TextView>(R.id.avatar_bottom_sheet_hint)
        // The sheet only reads this preference and never sets it, so the hint stays visible until
        // other code marks it handled.
        hint.visibility = if (AppPreferences.isAvatarHintHandled(context!!))
            View.GONE else
            View.VISIBLE

        // A missing argument, or one that is not a ProfileType, gives null, which selects the
        // shared profile_avatars array.
        val type = arguments?.getSerializable("entity") as? ProfileType
        val avaList = ArrayList<String>()

        if (type == null)
            avaList.addAll(resources.getStringArray(R.array.profile_avatars))
        else
            avaList.addAll(type.getAvas(context!!))

        list.adapter = AvatarAdapter(avaList, this)
    }

    class AvatarAdapter(private val avatars: ArrayList<String>, private val dialog: AvatarPickerBottomSheet)
        : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Inserting at index 0 changes the caller's list and shifts every name down one slot. For
         * example, with three type avatars the adapter holds four items, and position 0 is the
         * camera cell.
         */
        init {
            // the first cell is the camera entry
            this.avatars.add(0, "ava_camera.png")
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
                = bindAvatar(holder as AvatarViewHolder, position)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int)
                : RecyclerView.ViewHolder = createItemViewHolder(parent, viewType)

        fun createItemViewHolder(parent: ViewGroup, viewType: Int): AvatarViewHolder {
            val view = View.inflate(parent.context, R.layout.item_avatar, null)
            return AvatarViewHolder(view)
        }

        fun bindAvatar(holder: AvatarViewHolder, position: Int) {
            val defaultAvatar = avatars[position]
            holder.avatarImage.setImageResource(
                ContextUtils.getDrawableResId(holder.itemView.context, defaultAvatar))

            // The sheet is dismissed before dispatch, so the listener runs after the sheet has
            // already begun closing.
            holder.itemView.setOnClickListener {
                dialog.dismissAllowingStateLoss()
                dialog.dispatchAvatar(defaultAvatar)
            }
        }

        override fun getItemCount() = avatars.size
    }

    class AvatarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarImage = itemView.findViewById<View>(R.id.item_avatar) as ImageView
    }
}
