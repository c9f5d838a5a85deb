/*
 * Four sound kinds, each a plain constant with no data or behaviour.
 */
package com.meldaro.diaries.ui.activities.sound

enum class SoundType {
    USER_SOUND,
    DEFAULT,
    NONE,
    APP_SOUND
}
