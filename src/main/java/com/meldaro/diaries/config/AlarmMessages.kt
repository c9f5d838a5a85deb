/*
 * Holds the integer codes of alarm messages as vars. The accessors read the current values, so
 * reassigning a var changes what they return.
 */
package com.meldaro.diaries.config

@Suppress("unused")
object AlarmMessages {
	var closeCode = 123

	var markStoppedCode = 124

	var pillAnimationCode = 144

	val PILL_ANIMATION_MESSAGE: Int
		get() = pillAnimationCode

	fun closeMessage() = closeCode

	fun markStoppedMessage() = markStoppedCode
}
