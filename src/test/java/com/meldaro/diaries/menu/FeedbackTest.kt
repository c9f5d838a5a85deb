/*
 * Fills in the feedback form reached from the Menu tab, presses send, and checks the e-mail that
 * comes back wrapped in a chooser: its address, subject and body. The test then dismisses the last
 * dialog and, once the looper settles, expects the form to be gone from the container.
 */
package com.meldaro.diaries.menu

import android.content.Intent
import android.os.Build
import android.widget.EditText
import android.widget.Spinner
import com.meldaro.diaries.R
import com.meldaro.diaries.Screen
import com.meldaro.diaries.main.Home
import com.meldaro.diaries.ui.menu.FeedbackFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FeedbackTest {

    @Test
    fun feedbackIsSentAsAnEmailWithTheDeviceAndVersion() {
        val main = Menu.open()
        val feedback = Menu.tap(main, R.string.key_menu_feedback) as FeedbackFragment
        feedback.view!!.findViewById<Spinner>(R.id.feedback_topic_spinner).setSelection(1)
        feedback.view!!.findViewById<EditText>(R.id.feedback_message).setText("The alarm rang twice")
        Screen.show(main, "feedback")

        // Send is an options-menu item, so it is pressed through the shadow activity rather than
        // through a view.
        shadowOf(main).clickMenuItem(R.id.send)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Send e-mail", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The chooser carries the real e-mail intent as its EXTRA_INTENT extra, and the address is
        // read from that intent's mailto data.
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals("mailto", email.data!!.scheme)
        assertEquals("support@mail.example", email.data!!.schemeSpecificPart)
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT)!!.startsWith("Housekeeping Diary: Problem ("))
        // The body is the typed message, a blank line, the device maker and model, the Android
        // release, another blank line, then the version and build lines, each line ending in a
        // newline.
        assertEquals("The alarm rang twice\n\nDevice: ${Build.MANUFACTURER} ${Build.MODEL}\nAndroid: ${Build.VERSION.RELEASE}\n\nVersion: 1.2.3\nBuild: 49\n",
                email.getStringExtra(Intent.EXTRA_TEXT))

        // Closing the progress dialog leaves the screen
        ShadowDialog.getLatestDialog().dismiss()
        Home.settle()
        // Menu.top reads the fragment in the main container, so this checks that the form no
        // longer sits on top.
        assertFalse(Menu.top(main) is FeedbackFragment)
    }
}
