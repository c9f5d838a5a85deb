/*
 * Checks the alarm sound picker reached through the menu. Tapping a row previews the sound and
 * stores its file path and label in the app's preferences; the alarm screen later plays that
 * stored file. A create listener collects every MediaPlayer into players, so a test can inspect
 * the preview from the last tap or, after clearing the list, the player the alarm screen makes.
 * Each test must call openPicker first, since it sets controller and returns the activity the
 * other helpers use. Own files need the storage permission, a GET_CONTENT request and a stream
 * registered with the shadow content resolver.
 */
package com.meldaro.diaries.sound

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.meldaro.diaries.R
import com.meldaro.diaries.Screen
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.main.Home
import com.meldaro.diaries.menu.Menu
import com.meldaro.diaries.ui.activities.AlarmActivity
import com.meldaro.diaries.ui.activities.sound.CustomSoundPickerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlarmSoundTest {

    private val app = RuntimeEnvironment.getApplication()
    private val soundKey = app.getString(R.string.prefs_key_sound)
    /**
     * Starts empty in each test, because JUnit makes a new instance of the class for every test
     * method.
     */
    private val players = mutableListOf<MediaPlayer>()

    @Before
    fun decoder() {
        // The device's media decoder: every sound can be played, and none ends while the test runs
        ShadowMediaPlayer.setMediaInfoProvider {
            // Every sound reports 60 000 ms and no preparation delay.
            ShadowMediaPlayer.MediaInfo(60_000, 0).apply { scheduleEventAtOffset(Int.MAX_VALUE) { _, _ -> } }
        }
        // Records each player the code under test creates, in creation order, so last() is the
        // newest.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    }

    /** Menu, Settings, Sound: the picker the Sound row starts. */
    private fun openPicker(): CustomSoundPickerActivity {
        // Goes through the menu the way a user would. The Sound row must start the custom picker,
        // checked here by class name.
        val main = Menu.open()
        Menu.tap(main, R.string.key_menu_settings)
        Menu.tap(main, R.string.prefs_key_sound)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(CustomSoundPickerActivity::class.java.name, intent.component!!.className)
        // Keeps the controller so a test can drive the picker's lifecycle later, as the pause
        // check does.
        controller = Robolectric.buildActivity(CustomSoundPickerActivity::class.java, intent).setup()
        return controller.get()
    }

    /**
     * Set only by openPicker; reading it before that throws.
     */
    private lateinit var controller: ActivityController<CustomSoundPickerActivity>

    private fun row(picker: CustomSoundPickerActivity, title: String): View {
        val list = picker.findViewById<RecyclerView>(R.id.custom_sounds)
        // Walks adapter positions rather than laid-out children, so rows below the fold are found
        // too. first() fails when no row has that title.
        val position = (0 until list.adapter!!.itemCount).first { rowAt(list, it).findViewById<TextView>(R.id.custom_sound_title).text == title }
        return rowAt(list, position)
    }

    private fun rowAt(list: RecyclerView, position: Int): View {
        // Scrolling alone only requests a layout. Measuring and laying out at the current size
        // makes the holder for the position exist before it is read.
        list.scrollToPosition(position)
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.right, list.bottom)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun tap(picker: CustomSoundPickerActivity, title: String) {
        row(picker, title).performClick()
        Menu.idle()
    }

    /**
     * A row counts as chosen when its select mark is visible.
     */
    private fun checked(picker: CustomSoundPickerActivity, title: String) = row(picker, title).findViewById<View>(R.id.custom_sound_select).visibility == View.VISIBLE

    private fun storedName() = AppPreferences.getString(app, app.getString(R.string.prefs_key_sound_name), null)

    /** The user's file picker answering with this file. */
    private fun pickFile(picker: CustomSoundPickerActivity, uri: Uri, content: InputStream) {
        // The custom row opens the file picker only once the storage permission is held; otherwise
        // the asserts below fail.
        tap(picker, app.getString(R.string.settings_sound_custom))
        val pick = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertEquals("audio/*", pick.intent.type)
        // The stream is registered before the result arrives, so the copy made on RESULT_OK reads
        // this content.
        shadowOf(app.contentResolver).registerInputStream(uri, content)
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        Menu.idle()
    }

    @Test
    fun appSoundIsPreviewedCopiedAndPlayedByTheAlarm() {
        val picker = openPicker()
        assertTrue(checked(picker, "Default"))
        Screen.show(picker, "sound-picker")

        // Tapping Bell copies the raw sound byte for byte into filesDir and points the key at the
        // copy. It also stores the label, starts the preview and moves the check mark off Default.
        tap(picker, "Bell")
        val file = File(AppPreferences.getString(app, soundKey, null)!!)
        assertEquals(app.filesDir, file.parentFile)
        assertTrue(app.resources.openRawResource(R.raw.sound_bell).readBytes().contentEquals(file.readBytes()))
        assertEquals("Bell", storedName())
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.last()).state)
        assertTrue(checked(picker, "Bell"))
        assertFalse(checked(picker, "Default"))

        // The alarm plays the copied file
        val profile = HelperFactory.getHelper().getProfiles().first()
        val event = Home.event(profile, EventStatus.Scheduled, "Water the plants", Home.at(0))
        // Cleared so the alarm's player is the only entry and single() finds it.
        players.clear()
        // Frames come only as the clock moves on, so the alarm screen's endless animations don't keep the looper busy
        ShadowChoreographer.setPaused(true)
        // The ids extra is a comma-terminated list, here holding one id.
        Robolectric.buildActivity(AlarmActivity::class.java, Intent().putExtra("com.meldaro.diaries.events_ids_array", "${event.id},")).setup()
        val alarmPlayer = shadowOf(players.single())
        assertEquals(DataSource.toDataSource(file.absolutePath), alarmPlayer.dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, alarmPlayer.state)

        // No sound, then the default again
        tap(picker, "No sound")
        // No sound keeps the key set, while Default removes it; each stores its own label.
        assertEquals("", AppPreferences.getString(app, soundKey, null))
        assertEquals("No sound", storedName())
        tap(picker, "Default")
        assertFalse(AppPreferences.hasKey(app, soundKey))
        assertEquals("Default", storedName())
    }

    @Test
    fun eachPreviewIsReleasedByTheNextTapAndOnLeaving() {
        val picker = openPicker()
        tap(picker, "Chime")
        val chime = shadowOf(players.last())
        tap(picker, "Bell")
        // Tapping Bell ends the Chime preview's player.
        assertEquals(ShadowMediaPlayer.State.END, chime.state)
        val bell = shadowOf(players.last())
        assertEquals(ShadowMediaPlayer.State.STARTED, bell.state)
        controller.pause()
        // Pausing the picker ends the Bell preview too.
        assertEquals(ShadowMediaPlayer.State.END, bell.state)
    }

    @Test
    fun ownFileNeedsTheStoragePermissionAndIsCopied() {
        val picker = openPicker()
        tap(picker, app.getString(R.string.settings_sound_custom))
        // The first tap on the custom row asks for write storage under request code 102 instead of
        // opening a file picker.
        val request = shadowOf(picker).lastRequestedPermission
        assertEquals(102, request.requestCode)
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions.single())
        // The request's own system screen (and what the main screen started before) are not the file picker
        generateSequence { shadowOf(picker).nextStartedActivityForResult }.count()
        // Refused: no file picker opens
        picker.onRequestPermissionsResult(102, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // After a refusal, no file picker is started.
        assertNull(shadowOf(picker).nextStartedActivityForResult)

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        picker.onRequestPermissionsResult(102, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // After the grant result, the GET_CONTENT request is started with code 182.
        val pick = shadowOf(picker).nextStartedActivityForResult
        assertEquals(182, pick.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)

        // With the permission now held, pickFile's tap goes straight to the file picker.
        pickFile(picker, Uri.parse("content://com.example.files/music/birdsong.mp3"), ByteArrayInputStream("tweet".toByteArray()))
        val file = File(AppPreferences.getString(app, soundKey, null)!!)
        // The copy is named after the URI's last segment and placed in filesDir. The stored label
        // is the custom row's own text.
        assertEquals(File(app.filesDir, "birdsong.mp3"), file)
        assertEquals("tweet", file.readText())
        assertEquals(app.getString(R.string.settings_sound_custom), storedName())
        assertTrue(checked(picker, app.getString(R.string.settings_sound_custom)))
    }

    @Test
    fun aNameLeavingTheAppsFolderOrAFailedCopyFallsBackToTheDefault() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val picker = openPicker()
        pickFile(picker, Uri.parse("content://com.example.files/music/birdsong.mp3"), ByteArrayInputStream("tweet".toByteArray()))
        val first = File(app.filesDir, "birdsong.mp3")
        assertTrue(first.exists())

        // A last segment of ".." would name a path outside filesDir, so the pick is rejected and
        // the picker returns to Default.
        pickFile(picker, Uri.parse("content://com.example.files/music/.."), ByteArrayInputStream("tweet".toByteArray()))
        assertFalse(AppPreferences.hasKey(app, soundKey))
        assertEquals("Default", storedName())
        assertTrue(checked(picker, "Default"))
        // The earlier own file is dropped when another is picked
        assertFalse(first.exists())

        // Every read of this stream throws, so the copy fails, and the picker returns to Default
        // in that case too.
        val broken = object : InputStream() {
            override fun read(): Int = throw IOException("The file went away")
        }
        pickFile(picker, Uri.parse("content://com.example.files/music/rain.mp3"), broken)
        assertFalse(AppPreferences.hasKey(app, soundKey))
        assertEquals("Default", storedName())
        assertTrue(checked(picker, "Default"))
    }
}
