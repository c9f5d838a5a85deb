/*
 * One row of the sound list: title, optional path and kind.
 */
package com.meldaro.diaries.ui.activities.sound

class SoundItem(var title: String, val path : String?, val type: SoundType)
