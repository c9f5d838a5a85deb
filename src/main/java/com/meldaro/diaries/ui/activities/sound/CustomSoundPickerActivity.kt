/*
 * Lets the user choose a notification sound, stored in AppPreferences as a file path under
 * prefs_key_sound and a display name under prefs_key_sound_name. initScreen builds the SoundItem
 * rows in a fixed order (user pick at 0, default at 1, none at 2, then bundled sounds) and hands
 * them to SoundAdapter with the stored selection. Row taps call back into resetSoundToDefault,
 * selectNoSound, copyRawSound or pickAudioFile. The last starts a system picker, and
 * onActivityResult copies the chosen audio into filesDir. The adapter's preview player is released
 * on pause and stop.
 */
package com.meldaro.diaries.ui.activities.sound

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.support.v7.widget.LinearLayoutManager
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.Logger
import com.meldaro.diaries.ui.activities.BaseActivity
import com.meldaro.library.utils.FileCopier
import kotlinx.android.synthetic.main.activity_custom_sound_picker.*
import java.io.File
import java.io.IOException

class CustomSoundPickerActivity : BaseActivity() {

    private lateinit var adapter : SoundAdapter

    override fun getLayoutId() = R.layout.activity_custom_sound_picker

    /**
     * SoundAdapter calls this directly when write permission is held; otherwise
     * onRequestPermissionsResult calls it after the grant.
     */
    fun pickAudioFile()
    {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "audio/*"
        // request code checked in onActivityResult
        startActivityForResult(intent, 182)
    }

    /**
     * Deletes the file the path key points at, then removes the key, so a missing path stands for
     * the default sound. The default title is stored as the name so initScreen checks row 1 again.
     */
    fun resetSoundToDefault()
    {
        val soundPrefKey = getString(R.string.prefs_key_sound)
        val currentPath : String? = AppPreferences.getString(this, soundPrefKey, null)
        FileCopier.deleteFile(currentPath)
        AppPreferences.removeKey(this, soundPrefKey)

        val soundNamePrefKey = getString(R.string.prefs_key_sound_name)
        val soundName = getString(R.string.settings_sound_default)
        AppPreferences.putString(this, soundNamePrefKey, soundName)
    }

    /**
     * An empty path, unlike a missing key, marks that no sound is wanted; no file is deleted here.
     */
    fun selectNoSound()
    {
        val soundPrefKey = getString(R.string.prefs_key_sound)
        AppPreferences.putString(this, soundPrefKey, "")

        val soundNamePrefKey = getString(R.string.prefs_key_sound_name)
        AppPreferences.putString(this, soundNamePrefKey, getString(R.string.settings_sound_none))
    }

    /**
     * Builds an android.resource URI from the raw id and copies that stream into filesDir under
     * the name FileCopier.getFileName gives. It then stores the copy's absolute path with the
     * given title.
     */
    fun copyRawSound(resId: Int, title: String)
    {
        val musicUri= Uri.parse("android.resource://$packageName/raw/$resId")
        val savedSoundFile = File(filesDir, FileCopier.getFileName(this, musicUri))

        FileCopier.copy(contentResolver.openInputStream(musicUri), savedSoundFile)

        val soundPrefKey = getString(R.string.prefs_key_sound)
        AppPreferences.putString(this, soundPrefKey, savedSoundFile.absolutePath)

        val soundNamePrefKey = getString(R.string.prefs_key_sound_name)
        AppPreferences.putString(this, soundNamePrefKey, title)
    }

    override fun initScreen()
    {
        custom_sounds.layoutManager = LinearLayoutManager(this)
        val sounds = mutableListOf<SoundItem>()
        sounds.add(SoundItem(getString(R.string.settings_sound_custom),
                AppPreferences.getString(this, getString(R.string.prefs_key_sound), null), SoundType.USER_SOUND))
        sounds.add(SoundItem(getString(R.string.settings_sound_default), "", SoundType.DEFAULT))
        sounds.add(SoundItem(getString(R.string.settings_sound_none), "", SoundType.NONE))
        // sounds and sounds_names are read in parallel by index, so they must be the same length.
        // The entry from sounds becomes the title, and the one from sounds_names becomes the path
        // that SoundAdapter later resolves with ContextUtils.getRawResId.
        for (i in 0 until resources.getStringArray(R.array.sounds).size)
        {
            sounds.add(SoundItem(resources.getStringArray(R.array.sounds)[i],
                    resources.getStringArray(R.array.sounds_names)[i], SoundType.APP_SOUND))
        }
        // A linked set keeps the array's order and drops repeated entries.
        val customSounds = linkedSetOf<String>()
        customSounds.addAll(resources.getStringArray(R.array.custom_sounds).toMutableList())
        if (customSounds.isNotEmpty())
        {
            for (i in 0 until customSounds.size)
            {
                sounds.add(SoundItem(customSounds.toTypedArray()[i], resources.getStringArray(R.array.custom_sounds_names)[i], SoundType.APP_SOUND))
            }
        }
        // falls back to the default sound entry when no stored name matches
        var checkedIndex = 1
        // Matching is by title against the stored name, and the first equal row wins. For example,
        // a stored name equal to settings_sound_none gives index 2.
        for (i in 0 until sounds.size)
        {
            if (sounds.toTypedArray()[i].title == AppPreferences.getString(this, getString(R.string.prefs_key_sound_name), null))
            {
                checkedIndex = i
                break
            }
        }
        adapter = SoundAdapter(this, sounds, checkedIndex)
        custom_sounds.adapter = adapter
    }

    override fun onStop() {
        // onStop and onPause can run before initScreen has built the adapter.
        if (::adapter.isInitialized)
            adapter.stopPlayer()
        super.onStop()
    }

    /**
     * Only code 102 is handled here, the one SoundAdapter passes when asking for
     * WRITE_EXTERNAL_STORAGE. An empty result array or a denial does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when(requestCode)
        {
            102 ->
            {
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    pickAudioFile()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Keeps only the last segment of name, then requires the canonical parent to be dir itself.
     * "a/../b" becomes "b" inside dir, while ".." resolves above dir and throws IOException.
     */
    private fun fileInDir(dir: File, name: String?): File
    {
        val file = File(dir, File(name.orEmpty()).name)
        if (file.canonicalFile.parentFile != dir.canonicalFile)
            throw IOException("Invalid file name: $name")
        return file
    }

    /**
     * Failure path of onActivityResult: it clears the path key without deleting a file, stores the
     * default name and moves the check mark to row 1.
     */
    private fun restoreDefaultSound()
    {
        val soundPrefKey = getString(R.string.prefs_key_sound)
        AppPreferences.removeKey(this, soundPrefKey)
        val soundNamePrefKey = getString(R.string.prefs_key_sound_name)
        val soundName = getString(R.string.settings_sound_default)
        AppPreferences.putString(this, soundNamePrefKey, soundName)
        if (::adapter.isInitialized)
            adapter.selectDefaultSound()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode)
        {
            182 ->
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    val musicUri = data!!.data
                    Logger.logDebug("!!! Sound: $musicUri")
                    if (musicUri != null)
                    {
                        try
                        {
                            // Clears the previous choice and deletes its copy first, so every
                            // failure below ends with the default selected through
                            // restoreDefaultSound.
                            resetSoundToDefault()
                            val savedSoundFile = fileInDir(filesDir, FileCopier.getFileName(this, musicUri))
                            // A false return is turned into an exception so it takes the same
                            // recovery path as a thrown error.
                            if (!FileCopier.copy(contentResolver.openInputStream(musicUri), savedSoundFile))
                                throw IOException("Copy failed: $musicUri")
                            val soundPrefKey = getString(R.string.prefs_key_sound)
                            AppPreferences.putString(this, soundPrefKey, savedSoundFile.absolutePath)
                            val soundNamePrefKey = getString(R.string.prefs_key_sound_name)
                            val soundName = getString(R.string.settings_sound_custom)
                            AppPreferences.putString(this, soundNamePrefKey, soundName)
                            if (::adapter.isInitialized)
                                adapter.selectCustomSound()

                        } catch (ex : Exception)
                        {
                            Logger.logThrowable(ex)
                            restoreDefaultSound()
                        }
                    } else
                    restoreDefaultSound()
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Releases any preview still playing when the screen leaves the foreground.
     */
    override fun onPause() {
        if (::adapter.isInitialized)
            adapter.stopPlayer()
        super.onPause()
    }
}
