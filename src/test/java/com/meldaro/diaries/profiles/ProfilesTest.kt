/*
 * Robolectric tests for the profiles screen and the profile editor: listing, drag-reordering,
 * renaming with a gallery photo, keeping the avatar when the gallery is cancelled, deleting with
 * its data, the paid limit on a third profile, and the error reports. Each test starts from
 * openProfiles, which launches the main activity and taps into the profiles fragment. Editors are
 * not started by the app under Robolectric, so tapRow and the tests build each EditProfileActivity
 * from the recorded request intent. Results are handed back by hand through receiveResult: the
 * gallery result to the editor, the editor result to main through editorRequest. The purchased
 * flag set by the pro test is global, and tearDown clears it after every test.
 */
package com.meldaro.diaries.profiles

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.android.vending.billing.StoreBillingService
import com.meldaro.diaries.R
import com.meldaro.diaries.Screen
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.entities.enums.ProfileType
import com.meldaro.diaries.menu.Menu as AppMenu
import com.meldaro.diaries.pro.ProApp.click
import com.meldaro.diaries.pro.ProApp.launch
import com.meldaro.diaries.pro.ProApp.settle
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.edit.EditProfileActivity
import com.meldaro.diaries.ui.menu.ProfilesFragment
import com.meldaro.diaries.ui.purchase.PurchaseFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfilesTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use calls HelperFactory.getHelper() again rather than keeping the helper
     * fetched when the test instance was built.
     */
    private val helper get() = HelperFactory.getHelper()

    /**
     * Runs after every test, so a purchase set in aThirdProfileNeedsPro does not carry into the
     * tests that expect the free limit.
     */
    @After
    fun tearDown() {
        StoreBillingService.setPurchased("pro_version", false)
    }

    /**
     * Set by openProfiles; the first test later pauses and resumes it, and reading it before
     * openProfiles throws UninitializedPropertyAccessException.
     */
    private lateinit var controller: ActivityController<MainActivity>

    /** Starts the app past the tutorial (the first start adds the default tasks' profile) and opens Menu -> Profiles. */
    private fun openProfiles(): Pair<MainActivity, ProfilesFragment> {
        controller = launch()
        val main = controller.get()
        main.findViewById<View>(R.id.navigation_menu).performClick()
        settle()
        // generateSequence stops at the first null, so count() pops every recorded
        // start-for-result and leaves the queue empty; tapRow's next read is then the editor's
        // request and not one left over from the start.
        generateSequence { shadowOf(main).nextStartedActivityForResult }.count() // the start's own consent ask
        return main to AppMenu.tap(main, R.string.key_menu_profiles) as ProfilesFragment
    }

    /**
     * requireView throws if the fragment's view is not created yet, so this is only valid after
     * openProfiles.
     */
    private fun list(fragment: ProfilesFragment) = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view)

    /**
     * Holds the intent of the last editor opened by tapRow, so that the editor's result can later
     * be delivered to main against that same request.
     */
    private var editorRequest: Intent? = null

    /**
     * Clicks the row showing the given text, takes the request the click recorded, checks its
     * request code and builds the editor from that same intent, since Robolectric records the
     * start instead of running it.
     */
    private fun tapRow(main: MainActivity, fragment: ProfilesFragment, name: String): EditProfileActivity {
        click(list(fragment), name)
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(101, request.requestCode)
        editorRequest = request.intent
        return Robolectric.buildActivity(EditProfileActivity::class.java, request.intent).setup().get().also { settle() }
    }

    /** Taps the avatar and the picker's first cell, which opens the gallery; returns the gallery request. */
    private fun openGallery(edit: EditProfileActivity): Intent {
        edit.findViewById<View>(R.id.profile_avatar).performClick()
        settle()
        // The cast fails with an exception if no fragment carries this tag, so a missing picker
        // breaks the test here and not later.
        val picker = edit.supportFragmentManager.findFragmentByTag("com.meldaro.diaries.fragment_dialog") as BottomSheetDialogFragment
        // The !! fails if the picker's list has not laid out its first cell yet, which is why
        // settle runs after the avatar click.
        picker.dialog.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        settle()
        // The picker cell starts the gallery for a result on the editor; the request code checked
        // here is the one the result must come back under.
        val gallery = shadowOf(edit).nextStartedActivityForResult
        assertEquals(180, gallery.requestCode)
        return gallery.intent
    }

    private fun addFromToolbar(main: MainActivity) {
        // performIdentifierAction runs the item's action as a tap would, without the item needing
        // to be visible.
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.edit_add_profile, 0)
        settle()
    }

    /**
     * The editor's toolbar from the appcompat action bar id; the tests read its menu to see which
     * items the editor offers.
     */
    private fun actionBarMenu(activity: Activity) =
            activity.findViewById<Toolbar>(android.support.v7.appcompat.R.id.action_bar).menu

    /**
     * In these tests the item with id Menu.FIRST is save and Menu.FIRST + 1 is delete.
     */
    private fun save(edit: Activity) {
        shadowOf(edit).clickMenuItem(Menu.FIRST)
        settle()
    }

    /**
     * Null when no snackbar is showing, through the safe calls, so a missing report fails the
     * equality check rather than throwing.
     */
    private fun snackbarText(activity: Activity) =
            activity.findViewById<TextView>(android.support.design.R.id.snackbar_text)?.text?.toString()

    /** The photo is a JPEG: its colours come back near, not exact. */
    private fun assertNear(expected: Int, actual: Int) {
        // Alpha is left out: only red, green and blue are compared.
        val channels = listOf<(Int) -> Int>({ Color.red(it) }, { Color.green(it) }, { Color.blue(it) })
        // Every channel must differ by less than 16. For example, expected red 0xFFFF0000 against
        // actual 0xFFF00A05 differs by 15, 10 and 5, so it passes; a difference of 16 in any
        // channel fails. The message shows the actual colour in hex.
        assertTrue(Integer.toHexString(actual), channels.all { Math.abs(it(expected) - it(actual)) < 16 })
    }

    /** Drags the row at [from] by its handle onto the row at [to], as a finger does, and lets go. */
    private fun drag(recycler: RecyclerView, from: Int, to: Int) {
        // The touch goes to the row's drag handle, since a drag started elsewhere on the row would
        // not move it.
        val handle = recycler.findViewHolderForAdapterPosition(from)!!.itemView.findViewById<View>(R.id.profile_drag)
        val target = recycler.findViewHolderForAdapterPosition(to)!!.itemView
        val origin = IntArray(2).also { recycler.getLocationInWindow(it) }
        val at = IntArray(2).also { handle.getLocationInWindow(it) }
        // Both locations are window coordinates; subtracting the list's origin gives a point in
        // the list's own coordinates, at the handle's centre. Example: list at window y 100 and a
        // 40 px handle at 340 give y = 340 - 100 + 20 = 260.
        val x = (at[0] - origin[0] + handle.width / 2).toFloat()
        val y = (at[1] - origin[1] + handle.height / 2).toFloat()
        val moved = recycler.findViewHolderForAdapterPosition(from)!!.itemView
        // A little past the target's top, so that the dragged row passes it.
        val endY = y + target.top - moved.top + Math.signum((target.top - moved.top).toFloat()) * moved.height / 4
        // One down time is shared by every event of the gesture, so the list treats them as one
        // touch stream.
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, toY: Float) {
            recycler.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, toY, 0))
            // Lays out the moved rows before the next move, as the next frame would.
            shadowOf(Looper.getMainLooper()).idle()
            // Measured and laid out at the list's current size, exactly, so the rows moved by the
            // last event take their new places.
            recycler.measure(View.MeasureSpec.makeMeasureSpec(recycler.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(recycler.height, View.MeasureSpec.EXACTLY))
            recycler.layout(recycler.left, recycler.top, recycler.right, recycler.bottom)
        }
        // No frames while the finger is down: at the list's edge the drag scrolls on every frame.
        ShadowChoreographer.setPaused(true)
        send(MotionEvent.ACTION_DOWN, y)
        // Ten equal steps from y to endY; step 5 is halfway.
        for (step in 1..10) send(MotionEvent.ACTION_MOVE, y + (endY - y) * step / 10)
        // Letting go at endY drops the row at the target's place.
        send(MotionEvent.ACTION_UP, endY)
        // Paused frames must be resumed, or later tests in the same run would get no frames.
        ShadowChoreographer.setPaused(false)
        // The frame asked for while paused comes when the clock passes it; then the row settles back
        // and the order is stored.
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay())
        settle()
    }

    @Test
    fun profilesAreListedReorderedAndEditedWithAPhoto() {
        val (main, fragment) = openProfiles()
        val home = app.getString(R.string.default_profile_name)
        // single throws unless exactly one profile besides the default one exists, so the start
        // must add one more profile and no others.
        val year = helper.getProfiles().single { it.name != home }.name!!
        assertTrue(Screen.show(main, "profiles").containsAll(listOf(home, year)))

        // Before the drag the default profile is row 0; moving row 1 onto row 0 must store the
        // other profile first.
        drag(list(fragment), 1, 0)
        assertEquals(listOf(year, home), helper.getProfiles().map { it.name })

        val edit = tapRow(main, fragment, home)
        assertEquals(home, edit.findViewById<EditText>(R.id.profile_name).text.toString())
        // An empty name must block saving: the field shows the required-field error and the editor
        // stays open.
        edit.findViewById<EditText>(R.id.profile_name).setText("")
        save(edit)
        assertEquals(app.getString(R.string.error_field_required), edit.findViewById<EditText>(R.id.profile_name).error)
        assertFalse(edit.isFinishing)

        edit.findViewById<EditText>(R.id.profile_name).setText("Cottage")
        // The avatar opens the picker; its first cell takes a photo from the gallery.
        val gallery = openGallery(edit)
        // The gallery request carries the actual pick intent in its EXTRA_INTENT extra; !! fails
        // the test if it is missing.
        val pick = gallery.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", pick.action to pick.type)
        // The gallery's answer is a file URI for a photo in the editor's cache directory,
        // delivered as RESULT_OK under the gallery request.
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(Uri.fromFile(Entries.cameraPhoto(edit.cacheDir))))
        settle()
        save(edit)
        // The editor finishing after save means the name and photo were accepted.
        assertTrue(edit.isFinishing)

        val stored = helper.getProfiles().single { it.name == "Cottage" }
        // The avatar file is named from the stored profile's id, so the id is only known after
        // saving.
        assertEquals("ava_" + stored.id, stored.avatar)
        // Read as a stream: decodeFile's descriptor handling needs java.io opened to Robolectric on this JVM.
        val avatar = File(app.filesDir, stored.avatar).inputStream().use { BitmapFactory.decodeStream(it) }
        assertEquals(300 to 300, avatar.width to avatar.height)
        // Cropped to the middle square and turned upright: the photo's left (red) half is now on top.
        assertNear(Color.RED, avatar.getPixel(150, 20))
        assertNear(Color.BLUE, avatar.getPixel(150, 280))

        // The editor's result goes to main under the request that opened it; pausing and resuming
        // then runs the resume path, after which the list must show the new name.
        shadowOf(main).receiveResult(editorRequest, Activity.RESULT_OK, shadowOf(edit).resultIntent)
        controller.pause().resume()
        settle()
        assertTrue(Screen.show(main, "profiles-edited").contains("Cottage"))
    }

    @Test
    fun leavingTheGalleryWithoutAPickKeepsTheAvatar() {
        val (main, fragment) = openProfiles()
        val edit = tapRow(main, fragment, app.getString(R.string.default_profile_name))
        // The first pass sets a photo and saves, so the default profile has an avatar file to
        // compare against.
        shadowOf(edit).receiveResult(openGallery(edit), Activity.RESULT_OK, Intent().setData(Uri.fromFile(Entries.cameraPhoto(edit.cacheDir))))
        settle()
        save(edit)
        val home = helper.getProfiles().single { it.name == app.getString(R.string.default_profile_name) }
        // The file's bytes are kept so that the later check proves the file was not rewritten, not
        // only that its name is unchanged.
        val photo = File(app.filesDir, home.avatar!!).readBytes()

        // The photo's editor again: the camera cell, then back out of the gallery, then save
        val again = Robolectric.buildActivity(EditProfileActivity::class.java,
                Intent(app, EditProfileActivity::class.java).putExtra("entity", home)).setup().get()
        // A cancelled gallery returns no data; the editor must keep the avatar it already had.
        shadowOf(again).receiveResult(openGallery(again), Activity.RESULT_CANCELED, null)
        settle()
        save(again)
        assertTrue(again.isFinishing)
        val stored = helper.getProfiles().single { it.id == home.id }
        assertEquals(home.avatar, stored.avatar)
        // Same name and identical bytes: the cancelled pick neither replaced nor rewrote the
        // photo.
        assertTrue(photo.contentEquals(File(app.filesDir, stored.avatar!!).readBytes()))
    }

    @Test
    fun deletingAProfileTakesItsRemindersAndEventsAndMovesTheCurrentProfile() {
        val (main, fragment) = openProfiles()
        val home = helper.getProfiles().single { it.name == app.getString(R.string.default_profile_name) }
        val year = helper.getProfiles().single { it.id != home.id }
        Entries.addReminderAndEvent(home, null, "Check the boiler")
        // The profile to delete is made the current one, so that deleting it must move the current
        // profile.
        AppPreferences.setCurrentProfile(app, home.id)
        // The other profile's events are counted beforehand, to show the deletion leaves them
        // alone.
        val yearEvents = helper.getDao(Event::class.java).queryBuilder().where().eq("profile_id", year.id).countOf()

        val edit = tapRow(main, fragment, home.name!!)
        // With two profiles the editor offers delete.
        assertNotNull(actionBarMenu(edit).findItem(Menu.FIRST + 1))
        shadowOf(edit).clickMenuItem(Menu.FIRST + 1)
        settle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The confirmation must report what will go with the profile: one reminder and two events.
        assertTrue(message, message.contains(app.getString(R.string.reminders_remain) + ": 1"))
        assertTrue(message, message.contains(app.getString(R.string.events_remain) + ": 2"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(edit.isFinishing)

        assertEquals(listOf(year.id), helper.getProfiles().map { it.id })
        // No reminders remain in any profile, so the deleted profile's reminder went with it.
        assertEquals(0L, helper.getDao(Reminder::class.java).countOf())
        assertEquals(yearEvents, helper.getDao(Event::class.java).countOf())
        // With its profile gone, the current profile moved to the only one left.
        assertEquals(year.id, AppPreferences.getCurrentProfileId(app, true))

        // The last profile can't be deleted: its editor offers no delete.
        val last = Robolectric.buildActivity(EditProfileActivity::class.java,
                Intent(app, EditProfileActivity::class.java).putExtra("entity", year)).setup().get()
        // With one profile left, delete is absent while save is still offered.
        assertNull(actionBarMenu(last).findItem(Menu.FIRST + 1))
        assertNotNull(actionBarMenu(last).findItem(Menu.FIRST))
    }

    @Test
    fun aThirdProfileNeedsPro() {
        val (main, _) = openProfiles()
        // The start leaves two profiles, so the next add is the third.
        assertEquals(2L, helper.getProfilesCount())
        addFromToolbar(main)
        // Without the purchase, add starts no editor and shows the purchase screen in the
        // container instead.
        assertNull(shadowOf(main).nextStartedActivityForResult)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) is PurchaseFragment)

        // Bought in the store: the next start's check records it, and add opens the editor.
        StoreBillingService.setPurchased("pro_version", true)
        // A second launch reassigns controller; the purchased flag must be picked up by this
        // start.
        val (paid, _) = openProfiles()
        assertTrue(AppPreferences.isPurchased(app))
        addFromToolbar(paid)
        val request = shadowOf(paid).nextStartedActivityForResult
        assertEquals(101, request.requestCode)
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java, request.intent).setup().get()
        edit.findViewById<EditText>(R.id.profile_name).setText("Allotment")
        save(edit)
        // A new profile asks for its type first; picking one saves it.
        val types = ShadowDialog.getLatestDialog() as AlertDialog
        // The clicked position is Garden's ordinal, so this relies on the dialog listing the types
        // in ProfileType's declaration order.
        types.listView.performItemClick(null, ProfileType.Garden.ordinal, 0)
        settle()
        assertTrue(edit.isFinishing)
        val stored = helper.getProfiles().single { it.name == "Allotment" }
        assertEquals(ProfileType.Garden, stored.type)
        // The third profile is stored once the purchase is recorded.
        assertEquals(3L, helper.getProfilesCount())
    }

    @Test
    fun aPhotoThatCannotBeReadOrARefusedStoragePermissionIsReported() {
        // No entity extra, so this editor is for a new profile.
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java, Intent(app, EditProfileActivity::class.java)).setup().get()
        // A text file passed off as the picked photo: decoding it fails and the editor must report
        // the general error.
        val notAnImage = File(edit.cacheDir, "notes.txt").apply { writeText("not a picture") }
        shadowOf(edit).receiveResult(openGallery(edit), Activity.RESULT_OK, Intent().setData(Uri.fromFile(notAnImage)))
        settle()
        assertEquals(app.getString(R.string.error_general), snackbarText(edit))

        // Called directly with a denied result, standing for the user refusing storage access.
        edit.onRequestPermissionsResult(102, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        settle()
        assertEquals(app.getString(R.string.error_permission_denied), snackbarText(edit))
        // Taps the snackbar's details action by its text, found anywhere under the window's decor
        // view.
        click(edit.window.decorView, app.getString(R.string.permission_button_details))
        val details = ShadowDialog.getLatestDialog() as AlertDialog
        details.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        val settings = shadowOf(edit).nextStartedActivity
        // The details dialog's positive button must open the system page for this app, addressed
        // by a package URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
    }
}
