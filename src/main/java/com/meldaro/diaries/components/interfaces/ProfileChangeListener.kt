/*
 * Callback that receives the Profile chosen when a profile is selected.
 */
package com.meldaro.diaries.components.interfaces

import com.meldaro.diaries.entities.Profile

interface ProfileChangeListener {

    fun onProfileSelected(profile: Profile)
}
