/*
 * Drives a profile edit screen built on EditEntityActivity: it fills the name field and avatar
 * from a Profile passed in the intent (or a fresh instance), lets the user pick a bundled avatar
 * or a gallery image, and writes the result back through the database helper. Every picked avatar
 * is first written to one temporary file in filesDir and shown from there. saveEntity moves that
 * file to a per-profile name only when avatarChanged is set. The gallery path runs
 * showAvatarPicker, an optional permission request, startImagePicker, onActivityResult and then
 * onAvatarBitmapSelected, while onDestroy deletes any temp file left behind.
 */
package com.meldaro.diaries.ui.activities.edit

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.annotation.LayoutRes
import android.support.annotation.StringRes
import android.support.design.widget.Snackbar
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import com.squareup.picasso.Picasso
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.BitmapSaver
import com.meldaro.diaries.badge.ContextUtils
import com.meldaro.diaries.badge.Logger
import com.meldaro.diaries.badge.StringChecks
import com.meldaro.diaries.badge.UiUtils
import com.meldaro.diaries.components.interfaces.ItemEvents
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.enums.ProfileType
import com.meldaro.diaries.logic.analytics.AnalyticsTracker
import com.meldaro.diaries.ui.bottomsheet.AvatarPickerBottomSheet
import com.meldaro.library.utils.ExifUtil

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File

/**
 * Superclass for all profile edition activities
 */
abstract class AbstractProfileEditActivity : EditEntityActivity<Profile>() {


    /**
     * Set once a new avatar has been chosen; saveEntity reads it to decide whether to move the
     * temp file into place and rename the profile's avatar.
     */
    private var avatarChanged: Boolean = false

    /**
     * Appends the active reminder and event counts for the profile to the base warning, skipping
     * any count that is zero. For example, 2 reminders and 0 events give the warning followed by a
     * newline and the reminders label with ": 2".
     */
    override fun getDeleteMessage(): String {
            var message = getString(R.string.delete_warning_associated)
            val remindersCount = HelperFactory.getHelper().getActiveRemindersCountForProfile(entity.id.toLong())
            val eventsCount = HelperFactory.getHelper().getActiveEventsCountForProfile(entity.id.toLong())
            // With both counts present an extra newline goes in first, so the two count lines are
            // set apart from the warning by a blank line.
            if (remindersCount != 0L && eventsCount != 0L) {
                message += "\n"
            }
            if (remindersCount != 0L) {
                message += "\n" + getString(R.string.reminders_remain) + ": " + remindersCount
            }
            if (eventsCount != 0L) {
                message += "\n" + getString(R.string.events_remain) + ": " + eventsCount
            }
            return message
    }

    /**
     * Screen name to track in analytics
     */
    abstract val screenName: String

    /**
     * Layout resource
     */
    @LayoutRes
    override fun getLayoutId(): Int = R.layout.activity_edit_profile

    @StringRes
    override fun getNewTitle(): Int = R.string.activity_profile_new

    @StringRes
    override fun getEditTitle(): Int = R.string.activity_profile_edit

    /**
     * Also used by onCreate to build a new Profile through reflection, which needs a public
     * no-argument constructor.
     */
    override fun getClazz(): Class<Profile> {
        return Profile::class.java
    }

    protected fun setAvatarChanged(changed: Boolean) {
        avatarChanged = changed
    }

    protected fun isAvatarChanged(): Boolean {
        return avatarChanged
    }

    /**
     * Populate form of profile properties
     *
     * @param entity profile
     */
    override fun showEntity(entity: Profile) {
        // The avatar view opens the picker with no type, so the picker receives no arguments
        // bundle.
        findViewById<View>(R.id.profile_avatar).setOnClickListener { showAvatarPicker(findViewById<CircleImageView>(R.id.profile_avatar), null) }

        // An existing profile shows its name without the hint animation and its stored avatar
        // file; a new one shows the default drawable.
        if (!entity.isNew) {
            UiUtils.setTextWithoutHintAnimation(findViewById<View>(R.id.profile_name) as EditText, entity.name)
            loadAvatar(entity.avatar)
        } else {
            findViewById<CircleImageView>(R.id.profile_avatar).setImageResource(R.drawable.default_ava)
        }

        val photoView = findViewById<ImageView>(R.id.profile_photo)
        // The photo view is made visible only inside this delayed action, then scaled from 0 to
        // full size over 300 ms after a 300 ms wait.
        photoView.postDelayed({
            photoView.scaleX = 0f
            photoView.scaleY = 0f
            photoView.visibility = View.VISIBLE
            photoView.animate().scaleX(1f).scaleY(1f).setDuration(300).setInterpolator(FastOutSlowInInterpolator()).start()
        }, 300)
    }

    /**
     * Show avatar picker
     *
     * @param avatarView view that opened the picker
     * @param type profile type passed to the picker, if any
     */
    fun showAvatarPicker(avatarView: View, type: ProfileType?) {
        ContextUtils.hideKeyboard(avatarView)
        val picker = AvatarPickerBottomSheet()
        if (type != null) {
            picker.arguments = ContextUtils.createArgsBundle("entity", type)
        }
        picker.setItemListener(object : ItemEvents.ItemListener<String> {
            override fun onItemSelected(item: String) {
                // The camera entry marks the avatar as changed only once a picked image arrives
                // (onAvatarBitmapSelected), so a denied permission or a cancelled picker keeps it.
                when (item) {
                    "ava_camera.png" -> {

                        // The storage permission is checked only when the API level is exactly M;
                        // on other levels the picker starts directly. Request code 102 is matched
                        // in onRequestPermissionsResult, which starts the picker once the
                        // permission is granted.
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && !ContextUtils.hasPermission(this@AbstractProfileEditActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 102)
                        } else {
                            startImagePicker()
                        }
                    }
                    else -> {
                        // Any other item is treated as a drawable resource name, so the change is
                        // final as soon as it is stored.
                        avatarChanged = true
                        storeAvatarResource(item)
                    }
                }
            }
        })
        picker.show(supportFragmentManager, "com.meldaro.diaries.fragment_dialog")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing or non-Profile extra falls back to a new instance. The entity is assigned
        // before super.onCreate runs, so it is already set during the superclass's creation steps.
        var profile = intent.getSerializableExtra("entity") as? Profile
        if (profile == null) {
            profile = getClazz().newInstance()
        }
        entity = profile
        super.onCreate(savedInstanceState)
    }

    /**
     * Saves image resource for profile
     *
     * @param selectedResource resource name to load
     */
    private fun storeAvatarResource(selectedResource: String) {
        // The resource is written to the temp file and then shown from that file, so the preview
        // and the later saved avatar come from the same bytes.
        val avatarBitmap = BitmapFactory.decodeResource(resources, ContextUtils.getDrawableResId(this, selectedResource))
        saveTempAvatar(avatarBitmap)
        loadAvatar("ava_temp.png")
    }

    /**
     * Load profile's avatar bitmap
     *
     * @param avatarFilename filename for avatar
     */
    open fun loadAvatar(avatarFilename: String?) {
        // Records whether a file was shown. A null, blank or missing filename falls back to the
        // default drawable, which showSnackbar relies on by passing null.
        var result = false
        if (StringChecks.isNotBlank(avatarFilename)) {
            val avatarFile = File(filesDir, avatarFilename)
            if (avatarFile.exists()) {
                profileAvatarView.setImageBitmap(BitmapFactory.decodeFile(avatarFile.absolutePath))
                result = true
            }
        }
        if (!result) {
            findViewById<CircleImageView>(R.id.profile_avatar).setImageResource(R.drawable.default_ava)
        }
    }

    /**
     * Gets profile name view
     *
     * @return profile name view
     */
    open fun getProfileNameView(): EditText {
        return findViewById<View>(R.id.profile_name) as EditText
    }

    /**
     * Gets profile avatar view
     *
     * @return profile avatar view
     */
    open val profileAvatarView: CircleImageView
        get() = findViewById<View>(R.id.profile_avatar) as CircleImageView

    /**
     * Validate form
     *
     * @param entity profile entity to populate
     * @return true if form is validated, false otherwise
     */
    override fun collectEntity(entity: Profile): Boolean {
        // A profile without a type fails silently, with no error shown on any field.
        if (entity.type == null) return false

        if (getProfileNameView().text.isBlank()) {
            getProfileNameView().error = getString(R.string.error_field_required)
            return false
        }
        // Only a blank name is rejected; the text is stored as typed, without trimming.
        entity.name = getProfileNameView().text.toString()
        return true
    }

    /**
     * Saves profile entity to database
     *
     * @param entity entity to save
     */
    override fun saveEntity(entity: Profile) {
        // A new profile is first saved through the superclass so it has an id for the avatar
        // filename. For example, id 7 gives "ava_7".
        if (entity.isNew) super.saveEntity(entity)

        if (avatarChanged) {
            entity.avatar = "ava_" + entity.id
            val avatarFile = File(filesDir, entity.avatar)
            // Any old file with the target name is removed before the rename, so the temp file can
            // take its place.
            if (avatarFile.exists()) {
                avatarFile.delete()
            }
            // Picasso is told to drop its cached copy of this path, because the new image reuses
            // the same filename as the old one.
            tempAvatarFile.renameTo(avatarFile)
            //invalidate picasso cache
            Picasso.with(this).invalidate(avatarFile)
        }

        // The update runs on every save, including directly after the insert of a new profile, so
        // the avatar name set above is stored.
        HelperFactory.getHelper().update(entity, Profile::class.java)
    }

    /**
     * Check if profile can be removed.
     * Removal is forbidden in case this is the last profile
     *
     * @param entity profile to check
     * @return true if profile can be removed, false otherwise
     */
    override fun canDelete(entity: Profile): Boolean {
        // A count above 1 means at least one other profile remains after this one is removed.
        return super.canDelete(entity) && HelperFactory.getHelper().getProfilesCount() > 1
    }

    override fun deleteEntity() {
        HelperFactory.getHelper().deleteProfile(entity)

        val currentProfileId = AppPreferences.getCurrentProfileId(this, true)
        // Because && binds tighter than ||, this reassigns the current profile when the deleted
        // one was current, or when exactly one profile is left and no current id is set (-1). If
        // no first profile is found, nothing changes.
        if (currentProfileId == entity.id || HelperFactory.getHelper().sizeOf(Profile::class.java) == 1L && currentProfileId == -1L) {
            //selected profile is no more. Change current profile for app to use.

            val profile = HelperFactory.getHelper().getFirstProfile()
            profile?.let {
                AppPreferences.setCurrentProfile(this@AbstractProfileEditActivity, profile.id)
            }
        }
    }

    /**
     * One fixed path shared by storeAvatarResource, onAvatarBitmapSelected, saveEntity and
     * onDestroy; loadAvatar("ava_temp.png") reads the same file.
     */
    private val tempAvatarFile: File
        get() = File(filesDir, "ava_temp.png")

    private fun startImagePicker() {
        val pickIntent = Intent()
        pickIntent.type = "image/*"
        pickIntent.action = Intent.ACTION_GET_CONTENT

        // Any app that returns image content can answer through the chooser; request code 180 is
        // matched in onActivityResult.
        startActivityForResult(Intent.createChooser(pickIntent, ""), 180)
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {

            102 ->
                //If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startImagePicker()
                } else {
                    //permission denied
                    postSnackbar(getString(R.string.error_permission_denied), true)
                }
        }
    }

    /**
     * Defaults setDefault to true, so the avatar view also falls back to the default drawable.
     */
    private fun postSnackbar(message: String, withUserMessage: Boolean) {
        postSnackbar(message, withUserMessage, true)
    }

    private fun postSnackbar(message: String, withUserMessage: Boolean, setDefault: Boolean) {
        // The snackbar is posted to the current thread's looper and shown on a later pass, not
        // inside the callback that reported the error.
        Handler().post { showSnackbar(message, withUserMessage, setDefault) }
    }

    private fun showSnackbar(message: String, withUserMessage: Boolean, setDefaultImage: Boolean) {
        val snackbar = Snackbar.make(findViewById<View>(R.id.profile_avatar), message, 0)
        if (withUserMessage) {
            // With withUserMessage set, the snackbar action opens a dialog whose positive button
            // leads to this app's details page in system settings, where the permission can be
            // granted.
            snackbar.setAction(R.string.permission_button_details) {
                AlertDialog.Builder(this)
                        .setMessage(R.string.permission_details_read_external_message)
                        .setNegativeButton(R.string.dialog_button_close, null)
                        .setPositiveButton(R.string.permission_button_open_settings) { _, _ ->
                            val settingsIntent = Intent()
                            settingsIntent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            settingsIntent.data = Uri.fromParts("package", packageName, null)
                            startActivity(settingsIntent)
                        }
                        .show()
            }
        }

        snackbar.show()
        // Resets only the displayed image to the default; avatarChanged and the temp file are left
        // as they are.
        if (setDefaultImage) loadAvatar(null)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Only RESULT_OK is handled here; a cancelled pick changes nothing and goes straight to
        // the superclass.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                180 ->
                    //retrieve picked image
                    if (data != null) {
                        try {
                            // The stream is closed by use. The image is then cut to a centred
                            // 300x300 square, and OPTIONS_RECYCLE_INPUT recycles the full-size
                            // bitmap. Orientation is corrected from the picked image's URI. Any
                            // failure in these steps is logged and shows the snackbar with the
                            // details action and the default avatar.
                            val pickedAvatarBitmap = contentResolver.openInputStream(data.data!!).use { BitmapFactory.decodeStream(it) }
                            //crop centered square
                            val thumbnailBitmap = ThumbnailUtils.extractThumbnail(pickedAvatarBitmap, 300, 300, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
                            //fix orientation
                            val finalBitmap = ExifUtil.fixOrientation(this, thumbnailBitmap, data.data!!)

                            onAvatarBitmapSelected(finalBitmap)

                            // The avatar hint is marked as handled only after a picked image has
                            // been processed without error.
                            AppPreferences.setAvatarHintHandled(this@AbstractProfileEditActivity)
                        } catch (e: Exception) {
                            Logger.logThrowable(e)
                            postSnackbar(getString(R.string.error_general), true)
                        }

                    } else {
                        // With no data, the snackbar has no action and the current avatar image
                        // stays.
                        postSnackbar(getString(R.string.error_general), false, false)
                    }
            }
        }

        // The superclass result handler runs for every request code and result.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Called when a picked image bitmap is ready
     */
    open fun onAvatarBitmapSelected(bitmap: Bitmap) {
        // The bitmap is saved first and then shown from the temp file, so the preview matches what
        // saveEntity will move into place.
        saveTempAvatar(bitmap)
        loadAvatar("ava_temp.png")

        avatarChanged = true
        AnalyticsTracker.trackEvent(this, "profiles", ContextUtils.createArgsBundle(screenName, "custom_photo_selected"))
    }

    /**
     * Save temporary avatar file based on received bitmap
     *
     * @param bitmap bitmap source for image
     */
    protected fun saveTempAvatar(bitmap: Bitmap) {
        try {
            BitmapSaver.saveBitmap(bitmap, tempAvatarFile)
        } catch (e: Exception) {
            // A failed write is not rethrown; it shows a snackbar and resets the displayed avatar
            // to the default.
            postSnackbar(getString(R.string.error_general), false)
        }
    }

    override fun onDestroy() {
        // Deleting the temp file here keeps an unsaved pick from showing up on a later screen.
        // After a save, renameTo has already moved it, so nothing remains to delete.
        val tempFile = tempAvatarFile
        if (tempFile.exists()) tempFile.delete()
        super.onDestroy()
    }
}
