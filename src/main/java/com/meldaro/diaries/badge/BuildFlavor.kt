/*
 * Tells whether the build was made for the housekeeping product flavor.
 */
package com.meldaro.diaries.badge

import com.meldaro.diaries.BuildConfig

object BuildFlavor {
    val isHousekeeping: Boolean
        get() = BuildConfig.FLAVOR == "housekeeping"
}
