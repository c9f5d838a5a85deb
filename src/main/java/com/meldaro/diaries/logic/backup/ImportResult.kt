/*
 * Outcome of a database import: success, invalid file, or other failure.
 */
package com.meldaro.diaries.logic.backup

enum class ImportResult {
    OK, INVALID_DB, FAILED
}
