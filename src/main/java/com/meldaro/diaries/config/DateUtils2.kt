package com.meldaro.diaries.config

@Suppress("unused")
object DateUtils2 {
	val enabled = false

	object Limits {
		/**
		 * Mutable, so callers can overwrite the 145 default at runtime.
		 */
		var limit = 145
	}
}
