/*
 * Holds one immutable calendar entry: its title, local start and end times, and optional source
 * identifiers.
 */
package com.talvovio.entropysdefiance.model

/**
 * Equality compares all eleven fields.
 */
data class CalendarEvent(
    val id: Long,
    val title: String,
    val location: String? = null,
    val startTime: java.time.LocalDateTime,
    val endTime: java.time.LocalDateTime,
    val isAllDay: Boolean = false,
    val color: Int? = null,
    val eventId: Long? = null,
    val calendarId: Long? = null,
    val beginMillis: Long? = null,
    val endMillis: Long? = null
)
