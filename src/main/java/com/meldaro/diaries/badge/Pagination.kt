package com.meldaro.diaries.badge

/**
 * A limit of -1 and a page of -1 mean no value has been set; complete is set to true once the
 * last page has been loaded.
 */
class Pagination(val limit: Long = -1, var currentPage: Long = -1) {
    var complete: Boolean = false
}
