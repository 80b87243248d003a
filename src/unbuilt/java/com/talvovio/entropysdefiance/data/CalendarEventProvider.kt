/*
 * Supplies a fixed, in-memory set of device calendars and calendar events without reading anything
 * from the device. getMockCalendars returns four calendars with ids 1 to 4. getUpcomingEvents
 * builds seven events whose calendarId always names one of those four, and whose colour equals
 * that calendar's colour. getFilteredEvents narrows those events by calendar id. Nothing is
 * cached, so each call builds new lists with times taken from the current clock.
 */
package com.talvovio.entropysdefiance.data

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.talvovio.entropysdefiance.model.CalendarEvent
import com.talvovio.entropysdefiance.model.DeviceCalendar
import java.time.LocalDateTime

/**
 * Declared as an object with no fields, so every call works only from its own local values.
 */
object CalendarEventProvider {

    /**
     * Calendar 4 is the only one with isSynced false, and it shares its account with calendar 1.
     */
    fun getMockCalendars(): List<DeviceCalendar> {
        return listOf(
            DeviceCalendar(
                id = 1,
                name = "Personal",
                accountName = "personal@example.com",
                ownerAccount = "personal@example.com",
                color = Color(0xFF2196F3).toArgb(),
                isVisible = true,
                isSynced = true
            ),
            DeviceCalendar(
                id = 2,
                name = "Work",
                accountName = "work@example.com",
                ownerAccount = "work@example.com",
                color = Color(0xFFF44336).toArgb(),
                isVisible = true,
                isSynced = true
            ),
            DeviceCalendar(
                id = 3,
                name = "Family",
                accountName = "family@example.com",
                ownerAccount = "family@example.com",
                color = Color(0xFF4CAF50).toArgb(),
                isVisible = true,
                isSynced = true
            ),
            DeviceCalendar(
                id = 4,
                name = "Birthdays",
                accountName = "personal@example.com",
                ownerAccount = "personal@example.com",
                color = Color(0xFFFF9800).toArgb(),
                isVisible = true,
                isSynced = false
            )
        )
    }

    fun getUpcomingEvents(): List<CalendarEvent> {
        // Read once so all seven events are offset from the same instant. withHour and withMinute
        // keep the seconds and nanoseconds of now, so at 14:37:12 the event set for tomorrow at
        // nine starts at 09:00:12.
        val now = LocalDateTime.now()

        // Event 6 began an hour ago and ends in three hours, so it is already in progress. Event 5
        // starts in 15 minutes. The all-day events run from 00:00 to 23:59 on their day.
        return listOf(
            CalendarEvent(
                id = 1,
                title = "Team Meeting",
                location = "Conference Room 3",
                startTime = now.plusHours(1),
                endTime = now.plusHours(2),
                isAllDay = false,
                color = Color(0xFF2196F3).toArgb(),
                calendarId = 1
            ),
            CalendarEvent(
                id = 2,
                title = "Dentist Appointment",
                location = "Bright Smile Dental",
                startTime = now.plusDays(1).withHour(9).withMinute(0),
                endTime = now.plusDays(1).withHour(10).withMinute(0),
                isAllDay = false,
                color = Color(0xFFF44336).toArgb(),
                calendarId = 2
            ),
            CalendarEvent(
                id = 3,
                title = "Weekend Hike",
                location = "Mountain Trail Park",
                startTime = now.plusDays(3).withHour(8).withMinute(0),
                endTime = now.plusDays(3).withHour(12).withMinute(0),
                isAllDay = false,
                color = Color(0xFF4CAF50).toArgb(),
                calendarId = 3
            ),
            CalendarEvent(
                id = 4,
                title = "Company Holiday",
                location = null,
                startTime = now.plusDays(7).withHour(0).withMinute(0),
                endTime = now.plusDays(7).withHour(23).withMinute(59),
                isAllDay = true,
                color = Color(0xFFF44336).toArgb(),
                calendarId = 2
            ),
            CalendarEvent(
                id = 5,
                title = "Coffee with Alex",
                location = "Starbucks Downtown",
                startTime = now.plusMinutes(15),
                endTime = now.plusMinutes(45),
                isAllDay = false,
                color = Color(0xFF2196F3).toArgb(),
                calendarId = 1
            ),
            CalendarEvent(
                id = 6,
                title = "Project Sprint",
                location = "Home Office",
                startTime = now.minusHours(1),
                endTime = now.plusHours(3),
                isAllDay = false,
                color = Color(0xFFF44336).toArgb(),
                calendarId = 2
            ),
            CalendarEvent(
                id = 7,
                title = "Sarah's Birthday",
                location = null,
                startTime = now.plusDays(5).withHour(0).withMinute(0),
                endTime = now.plusDays(5).withHour(23).withMinute(59),
                isAllDay = true,
                color = Color(0xFFFF9800).toArgb(),
                calendarId = 4
            )
        )
    }

    fun getFilteredEvents(selectedCalendarIds: List<Long>): List<CalendarEvent> {
        // Rebuilt on every call, so filtered times track the clock just as getUpcomingEvents does.
        val allEvents = getUpcomingEvents()
        // An empty selection means no filter at all: all seven events come back, not none.
        return if (selectedCalendarIds.isEmpty()) {
            allEvents
        } else {
            // Selecting [2] gives events 2, 4 and 6. Ids that match no event are ignored, so [9]
            // gives an empty list.
            allEvents.filter { it.calendarId in selectedCalendarIds }
        }
    }
}
