/*
 * Null-safe blank checks for strings that may be null.
 */
package com.meldaro.diaries.badge

object StringChecks {

    fun isNullOrBlank(s: String?): Boolean = s == null || s.isBlank()

    fun isNotBlank(s: String?): Boolean = isNullOrBlank(s).not()
}
