package com.meldaro.diaries.profiles

import android.graphics.Bitmap
import android.graphics.Color
import android.media.ExifInterface
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Category
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.RegimeController
import com.meldaro.diaries.entities.Reminder
import com.meldaro.diaries.entities.ReminderTime
import com.meldaro.diaries.entities.enums.ReminderRegime
import com.meldaro.diaries.logic.schedule.ReminderScheduler
import java.io.File
import java.util.Date

/** What a user would have entered before: a reminder with its scheduled events, a single event, a photo. */
object Entries {

    /**
     * Milliseconds in a day: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private const val DAY = 24 * 60 * 60 * 1000L

    /** A reminder due once tomorrow (stored and scheduled as the app's save task does) and one event tomorrow. */
    fun addReminderAndEvent(profile: Profile, category: Category?, text: String) {
        val helper = HelperFactory.getHelper()
        val reminder = Reminder(category = category, profile = profile, text = text, startDate = Date(), autoProlong = false)
        reminder.regimeController.regime = ReminderRegime.Once
        reminder.regimeController.daysCount = 1
        reminder.regimeController.reminderTime.time1 = Date(System.currentTimeMillis() + DAY)
        reminder.completeDate = reminder.calculateEndDate()
        // The reminder time and regime controller are created before the reminder that holds them.
        helper.create(reminder.regimeController.reminderTime, ReminderTime::class.java)
        helper.create(reminder.regimeController, RegimeController::class.java)
        helper.create(reminder, Reminder::class.java)
        // Events are laid out only after the reminder is stored.
        ReminderScheduler(reminder).createEvents(true)
        // A separate event one day ahead, not tied to the reminder; its text ends in " once".
        helper.create(Event(category = category, profile = profile, text = "$text once", schedule = Date(System.currentTimeMillis() + DAY)), Event::class.java)
    }

    /** A 400x300 camera photo, red on its left half and blue on its right, stored turned: EXIF says rotate 90. */
    fun cameraPhoto(dir: File): File {
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        for (x in 0 until 400) for (y in 0 until 300) bitmap.setPixel(x, y, if (x < 200) Color.RED else Color.BLUE)
        val file = File(dir, "photo.jpg")
        // At quality 95 the colours stay near but not exact, hence the tolerance in ProfilesTest.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        val exif = ExifInterface(file.absolutePath)
        // The pixels stay landscape; only the tag says to turn them, so only a reader that honours
        // EXIF shows them upright.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
        exif.saveAttributes()
        return file
    }
}
