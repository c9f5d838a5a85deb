/*
 * Shows the SoundItem rows built by CustomSoundPickerActivity, with a check mark on the row at
 * selectedSoundPosition, and turns taps into activity calls chosen by SoundType. Default, none and
 * bundled rows move the mark through updateSelection before the activity stores the choice. The
 * user-sound row instead launches the picker or requests storage permission. Its mark moves only
 * when the activity later calls selectCustomSound. A single MediaPlayer field plays bundled
 * previews, and stopPlayer releases it before each new selection, picker launch or activity pause.
 */
package com.meldaro.diaries.ui.activities.sound

import android.app.Activity
import android.media.MediaPlayer
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.ContextUtils
import kotlinx.android.synthetic.main.item_custom_sound.view.*

class SoundAdapter(private val activity: Activity, private val sounds: MutableList<SoundItem>, private var selectedSoundPosition: Int) : RecyclerView.Adapter<SoundAdapter.SoundViewHolder>() {

    inner class SoundViewHolder (view: View) : RecyclerView.ViewHolder(view)
    {
        /**
         * A fresh click listener is set on every bind, so a recycled holder always acts for the
         * item and position it was last bound to.
         */
        fun bindSound(sound: SoundItem, position: Int)
        {
            itemView.custom_sound_title.text = sound.title
            when (sound.type)
            {
                SoundType.USER_SOUND ->
                {
                    itemView.custom_sound_icon.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.ic_selected_sound))
                    itemView.setOnClickListener({
                        stopPlayer()
                        // The picker path needs storage permission first. Without it, the request
                        // result decides in the activity whether the picker opens.
                        val writeGranted = ContextUtils.hasPermission(activity, android.Manifest.permission
                                .WRITE_EXTERNAL_STORAGE)
                        if (writeGranted) {
                            (activity as CustomSoundPickerActivity).pickAudioFile()
                        } else {
                            // request code checked in CustomSoundPickerActivity.onRequestPermissionsResult
                            activity.requestPermissions(arrayOf(android.Manifest.permission
                                    .WRITE_EXTERNAL_STORAGE), 102)
                        }
                    })
                }
                SoundType.DEFAULT ->
                {
                    itemView.custom_sound_icon.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.ic_default_sound))
                    itemView.setOnClickListener({
                        updateSelection(position)
                        (activity as CustomSoundPickerActivity).resetSoundToDefault()
                    })
                }
                SoundType.NONE->
                {
                    itemView.custom_sound_icon.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.ic_none_sound))
                    itemView.setOnClickListener({
                        updateSelection(position)
                        (activity as CustomSoundPickerActivity).selectNoSound()
                    })
                }
                SoundType.APP_SOUND->
                {
                    itemView.custom_sound_icon.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.ic_custom_sound))
                    itemView.setOnClickListener({
                        updateSelection(position)
                        (activity as CustomSoundPickerActivity).copyRawSound(ContextUtils.getRawResId(itemView.context, sound.path!!), sound.title)
                        // Each tap creates a new player in the shared field; updateSelection has
                        // already released the previous one through stopPlayer.
                        player = MediaPlayer.create(itemView.context, ContextUtils.getRawResId(itemView.context, sound.path))
                        player!!.start()
                    })
                }
            }
            // Visibility is set in both cases because a recycled row may still show the mark from
            // an earlier item.
            if (selectedSoundPosition == position)
                itemView.custom_sound_select.visibility = View.VISIBLE
            else
                itemView.custom_sound_select.visibility = View.GONE
        }

        /**
         * Requests a rebind of the old checked row so it hides its mark, shows this row's mark
         * right away, then stores the new position. For example, moving from row 1 to row 4
         * rebinds row 1 and marks row 4.
         */
        private fun updateSelection(position: Int) {
            stopPlayer()
            notifyItemChanged(selectedSoundPosition)
            itemView.custom_sound_select.visibility = View.VISIBLE
            selectedSoundPosition = position
        }
    }

    override fun onBindViewHolder(holder: SoundViewHolder, position: Int) {
        holder.bindSound(sounds[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SoundViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_custom_sound, parent, false)
        return SoundViewHolder(view)
    }

    override fun getItemCount(): Int {
        return sounds.size
    }

    fun selectDefaultSound()
    {
        // Position 1 must stay the default entry, matching the order built in initScreen.
        selectedSoundPosition = 1
        notifyDataSetChanged()
    }

    // Row 0 is the user-picked entry; a full refresh clears the mark from whichever row held it
    // before.
    fun selectCustomSound()
    {
        selectedSoundPosition = 0
        notifyDataSetChanged()
    }

    // The only preview player the adapter references; it is null when nothing has started or it
    // was released.
    private var player : MediaPlayer? = null
    fun stopPlayer()
    {
        player?.release()
        player = null
    }
}
