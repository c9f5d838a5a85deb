/*
 * Wraps an optional Profile as a Profile, copying its id, name, type and avatar once at
 * construction, and holds an optional photo.
 */
package com.meldaro.diaries.ui.activities.tutorial

import android.graphics.Bitmap

import com.meldaro.diaries.entities.Profile

class ProfileItem(profile: Profile? = null) : Profile() {
    var photo: Bitmap? = null
    var profile: Profile? = profile

    init {
        this.profile?.let {
            id = it.id
            name = it.name
            type = it.type
            avatar = it.avatar
        }
    }
}
