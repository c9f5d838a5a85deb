/*
 * Background task that adds undated tasks, given as titles, to one reused profile and then calls
 * back on the main thread. The profile id is kept in preferences: the first run creates a profile
 * named after the academic year and stores its id, and later runs load that profile. The result
 * passes from doInBackground through onPostExecute to onResult, which calls the callback only on
 * success.
 */
package com.meldaro.diaries.tasks

import android.content.SharedPreferences
import android.os.AsyncTask
import com.meldaro.diaries.badge.DiaryUtils
import com.meldaro.diaries.db.HelperFactory
import com.meldaro.diaries.entities.Event
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.enums.ProfileType

class DefaultTasksCreator(private val prefs: SharedPreferences, private val callback: Function0<Unit>) : AsyncTask<String, Void?, Boolean>() {

    override fun doInBackground(vararg params: String): Boolean? {
        return createDefaultTasks(*params)
    }

    override fun onPostExecute(result: Boolean) {
        onResult(result)
    }

    protected fun createDefaultTasks(vararg params: String): Boolean {
        // -1 means no profile has been created yet.
        var profileId: Long = prefs.getLong("default_tasks_profile_id", -1)
        val profile: Profile?
        if (profileId == -1L) {
            profile = Profile(DiaryUtils.getAcademicYear().toString(), type = ProfileType.Other)
            HelperFactory.getHelper().create(profile, Profile::class.java)
            profileId = profile.id
            prefs.edit().putLong("default_tasks_profile_id", profileId).apply()
        } else {
            profile = HelperFactory.getHelper().get<Profile>(Profile::class.java, profileId)
            // If the stored profile no longer exists, the task returns false without creating a
            // replacement, so the callback is not run.
            if (profile == null) {
                return false
            }
        }
        // For example, with nextTaskPosition 5 and titles a, b, c, the new positions are 5, 6 and
        // 7.
        val nextTaskPosition = HelperFactory.getHelper().getNextTaskPosition()
        val helper = HelperFactory.getHelper()
        val events = ArrayList<Event>(params.size)
        var index = 0
        // Each task is placed after the existing ones, keeping the given order
        for (title in params) {
            val position = index++
            events.add(Event(profile = profile, status = EventStatus.WithoutDate, text = title, position = position + nextTaskPosition))
        }
        // All events are saved in a single call after the whole list is built.
        helper.create(events, Event::class.java)
        return true
    }

    protected fun onResult(success: Boolean) {
        if (success) {
            callback()
        }
    }
}
