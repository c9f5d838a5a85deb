/*
 * Exposes flags taken from the build. The debug and developer-mode checks both read
 * BuildConfig.DEBUG, and enabled is always false.
 */
package com.meldaro.diaries.config

import com.meldaro.diaries.BuildConfig
import com.meldaro.diaries.badge.BuildFlavor

@Suppress("unused")
object AppConfig {
	val enabled = false

	fun isHousekeeping() = BuildFlavor.isHousekeeping

	fun isDebugBuild() = BuildConfig.DEBUG

	fun isDeveloperMode() = BuildConfig.DEBUG

	object AutoBackupMessage {
		/**
		 * A mutable code, so it can be changed at runtime.
		 */
		var code = 145
	}
}
