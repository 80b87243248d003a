/*
 * Reads the device's calendar list and upcoming event occurrences from the Android calendar
 * content provider and maps each cursor row into the app's DeviceCalendar and CalendarEvent
 * models. Both public methods are suspend functions that run their provider query on the IO
 * dispatcher, walk the cursor and return a new list. A null cursor gives an empty list. Columns
 * are read by position, so the projection arrays in the companion object and their index constants
 * must stay in the same order. The calendar ids returned by getAvailableCalendars are the same
 * Long ids that getEvents filters on.
 */
package com.talvovio.entropysdefiance.data

import android.content.Context
import android.content.ContentUris
import android.database.Cursor
import android.provider.CalendarContract
import com.talvovio.entropysdefiance.model.CalendarEvent
import com.talvovio.entropysdefiance.model.DeviceCalendar
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CalendarRepository(private val context: Context) {

    companion object {
        /**
         * Each entry's position is the cursor column read through the matching PROJECTION_*_INDEX
         * constant, so inserting or reordering an entry shifts every later index.
         */
        private val EVENT_PROJECTION: Array<String> = arrayOf(
            CalendarContract.Instances._ID,                      // 0
            CalendarContract.Instances.TITLE,                    // 1
            CalendarContract.Instances.EVENT_LOCATION,           // 2
            CalendarContract.Instances.BEGIN,                    // 3
            CalendarContract.Instances.END,                      // 4
            CalendarContract.Instances.ALL_DAY,                  // 5
            CalendarContract.Instances.DISPLAY_COLOR,            // 6
            CalendarContract.Instances.EVENT_ID,                 // 7
            CalendarContract.Instances.CALENDAR_ID,              // 8
            CalendarContract.Instances.STATUS                    // 9
        )

        /**
         * These six columns are read by position through the CALENDAR_*_INDEX constants, so their
         * order must match those constants.
         */
        private val CALENDAR_PROJECTION: Array<String> = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.CALENDAR_COLOR,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.OWNER_ACCOUNT,
            CalendarContract.Calendars.VISIBLE
        )

        private const val PROJECTION_ID_INDEX: Int = 0
        private const val PROJECTION_TITLE_INDEX: Int = 1
        private const val PROJECTION_LOCATION_INDEX: Int = 2
        private const val PROJECTION_BEGIN_INDEX: Int = 3
        private const val PROJECTION_END_INDEX: Int = 4
        private const val PROJECTION_ALL_DAY_INDEX: Int = 5
        private const val PROJECTION_COLOR_INDEX: Int = 6
        private const val PROJECTION_EVENT_ID_INDEX: Int = 7
        private const val PROJECTION_CALENDAR_ID_INDEX: Int = 8
        private const val PROJECTION_STATUS_INDEX: Int = 9

        private const val CALENDAR_ID_INDEX: Int = 0
        private const val CALENDAR_NAME_INDEX: Int = 1
        private const val CALENDAR_COLOR_INDEX: Int = 2
        private const val CALENDAR_ACCOUNT_INDEX: Int = 3
        private const val CALENDAR_OWNER_INDEX: Int = 4
        private const val CALENDAR_VISIBLE_INDEX: Int = 5
    }

    /**
     * Get all available calendars from the device
     */
    suspend fun getAvailableCalendars(): List<DeviceCalendar> = withContext(Dispatchers.IO) {
        val calendars = mutableListOf<DeviceCalendar>()

        // There is no selection, so every calendar the provider exposes is returned, hidden ones
        // included. The list is sorted alphabetically by display name.
        val cursor: Cursor? = context.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            CALENDAR_PROJECTION,
            null,
            null,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + " ASC"
        )

        // The use block closes the cursor after the loop, and also if reading a row throws.
        cursor?.use {
            while (it.moveToNext()) {
                // A missing name becomes a placeholder, and a missing account or owner becomes an
                // empty string. The selected flag starts equal to the provider's visible flag, so
                // calendars that are visible on the device begin selected.
                calendars.add(
                    DeviceCalendar(
                        id = it.getLong(CALENDAR_ID_INDEX),
                        name = it.getString(CALENDAR_NAME_INDEX) ?: "Unnamed Calendar",
                        color = it.getInt(CALENDAR_COLOR_INDEX),
                        account = it.getString(CALENDAR_ACCOUNT_INDEX) ?: "",
                        owner = it.getString(CALENDAR_OWNER_INDEX) ?: "",
                        visible = it.getInt(CALENDAR_VISIBLE_INDEX) == 1,
                        selected = it.getInt(CALENDAR_VISIBLE_INDEX) == 1
                    )
                )
            }
        }

        calendars
    }

    /**
     * Get events from selected calendars within the specified time window
     */
    suspend fun getEvents(
        daysInFuture: Int = 7,
        selectedCalendarIds: List<Long> = emptyList()
    ): List<CalendarEvent> = withContext(Dispatchers.IO) {
        // The window runs from now to daysInFuture whole days ahead, in milliseconds. With the
        // default of 7 days it ends 604,800,000 ms after now.
        val now = System.currentTimeMillis()
        val endTime = now + (daysInFuture * 24 * 60 * 60 * 1000L)

        // The Instances URI takes the window as two appended path segments, begin then end. It
        // returns one row per occurrence that overlaps the window, so a recurring event can appear
        // several times.
        val uriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon()
        ContentUris.appendId(uriBuilder, now)
        ContentUris.appendId(uriBuilder, endTime)

        val events = mutableListOf<CalendarEvent>()

        // Build selection clause, skipping cancelled events
        val selection = if (selectedCalendarIds.isNotEmpty()) {
            // Calendar ids are Longs, so they are joined straight into the IN list; ids 3 and 7
            // give IN (3,7). An empty id list takes the else branch and reads all calendars. In
            // both branches a NULL status is kept, so only rows explicitly marked cancelled are
            // excluded.
            val calendarIdSelection = selectedCalendarIds.joinToString(",") { it.toString() }
            "${CalendarContract.Instances.CALENDAR_ID} IN ($calendarIdSelection) AND " +
                    "(${CalendarContract.Instances.STATUS} IS NULL OR ${CalendarContract.Instances.STATUS} != ${CalendarContract.Events.STATUS_CANCELED})"
        } else {
            "(${CalendarContract.Instances.STATUS} IS NULL OR ${CalendarContract.Instances.STATUS} != ${CalendarContract.Events.STATUS_CANCELED})"
        }

        // Sorting by instance begin makes the returned list chronological.
        val cursor: Cursor? = context.contentResolver.query(
            uriBuilder.build(),
            EVENT_PROJECTION,
            selection,
            null,
            "${CalendarContract.Instances.BEGIN} ASC"
        )

        cursor?.use {
            while (it.moveToNext()) {
                events.add(cursorToCalendarEvent(it))
            }
        }

        events
    }

    /**
     * Convert cursor to CalendarEvent object
     */
    private fun cursorToCalendarEvent(cursor: Cursor): CalendarEvent {
        // _ID identifies this occurrence, while the event's own id is read separately into
        // originalEventId. Occurrences of one recurring event therefore have distinct ids but
        // share the same eventId.
        val eventId = cursor.getLong(PROJECTION_ID_INDEX)
        // A null title becomes a placeholder, but location stays nullable.
        val title = cursor.getString(PROJECTION_TITLE_INDEX) ?: "Untitled Event"
        val location = cursor.getString(PROJECTION_LOCATION_INDEX)
        val startTimeMillis = cursor.getLong(PROJECTION_BEGIN_INDEX)
        val endTimeMillis = cursor.getLong(PROJECTION_END_INDEX)
        val isAllDay = cursor.getInt(PROJECTION_ALL_DAY_INDEX) == 1
        val color = cursor.getInt(PROJECTION_COLOR_INDEX)
        val originalEventId = cursor.getLong(PROJECTION_EVENT_ID_INDEX)
        val calendarId = cursor.getLong(PROJECTION_CALENDAR_ID_INDEX)

        // Convert to LocalDateTime
        val startDateTime = if (isAllDay) {
            // All-day events are stored in UTC
            LocalDateTime.of(
                Instant.ofEpochMilli(startTimeMillis)
                    .atZone(ZoneId.of("UTC"))
                    .toLocalDate(),
                LocalTime.MIDNIGHT
            )
        } else {
            // Timed events are converted to the device's current zone, so the same begin millis
            // give different wall-clock times on devices set to different zones.
            LocalDateTime.ofInstant(
                Instant.ofEpochMilli(startTimeMillis),
                ZoneId.systemDefault()
            )
        }

        // The end of an all-day event uses the same UTC-date-at-midnight rule as the start. For
        // example, begin 0 ms and end 86,400,000 ms give a start at midnight of one UTC day and an
        // end at midnight of the next day.
        val endDateTime = if (isAllDay) {
            LocalDateTime.of(
                Instant.ofEpochMilli(endTimeMillis)
                    .atZone(ZoneId.of("UTC"))
                    .toLocalDate(),
                LocalTime.MIDNIGHT
            )
        } else {
            LocalDateTime.ofInstant(
                Instant.ofEpochMilli(endTimeMillis),
                ZoneId.systemDefault()
            )
        }

        // The raw begin and end millis are passed along with the converted times. They keep the
        // exact provider values, including the time of day that the all-day conversion drops.
        return CalendarEvent(
            id = eventId,
            title = title,
            location = location,
            startTime = startDateTime,
            endTime = endDateTime,
            isAllDay = isAllDay,
            color = color,
            eventId = originalEventId,
            calendarId = calendarId,
            beginMillis = startTimeMillis,
            endMillis = endTimeMillis
        )
    }
}
