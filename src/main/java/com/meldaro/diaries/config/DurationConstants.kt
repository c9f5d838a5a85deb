package com.meldaro.diaries.config

@Suppress("unused")
object DurationConstants {
	/**
	 * The delay in milliseconds: 3 × 60 × 1000 = 180000, which is three minutes.
	 */
	var duration = 3L * 60 * 1000

	fun autoCloseDelay() = duration
}
