/*
 * Debug logging behind a flag that is false here, so both methods do nothing and messages and
 * stack traces are dropped.
 */
package com.meldaro.diaries.badge

import android.util.Log

object Logger {
    private val DEBUG = false

    fun logDebug(message: String?) {
        if (DEBUG) {
            Log.e("Diaries", message ?: "Message is null")
        }
    }

    fun logThrowable(throwable: Throwable, message: String? = null) {
        if (DEBUG) {
            if (message != null) {
                logDebug(message)
            }

            throwable.printStackTrace()
        }
    }
}
