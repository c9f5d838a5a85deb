package com.meldaro.diaries.badge

/**
 * A limit of -1 and a page of -1 mean no value has been set; paging applies only once enabled is
 * set to true.
 */
class Pagination(val limit: Long = -1, var currentPage: Long = -1) {
    var enabled: Boolean = false
}
