package com.meldaro.diaries.config

@Suppress("unused")
object AlarmMessages {
	/**
	 * All three codes are var and can be reassigned at runtime.
	 */
	var firstCode = 123

	var secondCode = 124

	var thirdCode = 144

	val PILL_ANIMATION_MESSAGE: Int
		get() = thirdCode

	fun closeMessage() = firstCode

	fun markStoppedMessage() = secondCode
}
