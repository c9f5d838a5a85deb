/*
 * States an event can take, including having no date at all.
 */
package com.meldaro.diaries.entities.enums

enum class EventStatus {
    Scheduled,
    Missed,
    Completed,
    Deferred,
    WithoutDate
}
