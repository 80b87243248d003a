// Stands in for the device's calendar provider (authority com.android.calendar), which Robolectric
// lacks: it holds the calendars and events given to it in an in-memory SQLite database and answers
// CalendarContract.Calendars and CalendarContract.Instances queries (begin/end path segments) with
// the caller's projection, selection and sort order, expanding the instances in the requested window.
package com.talvovio.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import org.robolectric.Robolectric

class CalendarProviderStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_displayName TEXT, calendar_color INTEGER, account_name TEXT, ownerAccount TEXT, visible INTEGER)")
        db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER, eventColor INTEGER, eventStatus INTEGER)")
        db.execSQL("CREATE TABLE Instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, begin INTEGER, end INTEGER)")
        return true
    }

    /** Adds a calendar; returns its id. A visible calendar is one the device shows (and selects) by default. */
    fun addCalendar(name: String, account: String = "local", visible: Boolean = true, color: Int = 0xFF3366CC.toInt()): Long =
        db.insert("Calendars", null, ContentValues().apply {
            put("calendar_displayName", name); put("calendar_color", color)
            put("account_name", account); put("ownerAccount", account); put("visible", if (visible) 1 else 0)
        })

    /** Adds a single (non-recurring) event from [begin] to [end] (epoch millis); returns its event id. */
    fun addEvent(
        calendarId: Long, title: String, begin: Long, end: Long,
        status: Int? = null, location: String? = null, allDay: Boolean = false
    ): Long = db.insert("Events", null, ContentValues().apply {
        put("calendar_id", calendarId); put("title", title); put("eventLocation", location)
        put("dtstart", begin); put("dtend", end); put("allDay", if (allDay) 1 else 0); put("eventStatus", status)
    })

    @Synchronized
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        when (matcher.match(uri)) {
            CALENDARS -> db.query("Calendars", projection, selection, selectionArgs, null, null, sortOrder)
            INSTANCES -> {
                // The instances overlapping [begin, end] are expanded afresh for each query, as the
                // real provider expands them for the range asked.
                val (begin, end) = uri.pathSegments.takeLast(2)
                db.delete("Instances", null, null)
                db.execSQL(
                    "INSERT INTO Instances (event_id, begin, end) SELECT _id, dtstart, dtend FROM Events WHERE dtstart <= ? AND dtend >= ? ORDER BY dtstart",
                    arrayOf<Any>(end.toLong(), begin.toLong())
                )
                db.query(INSTANCES_VIEW, projection, selection, selectionArgs, null, null, sortOrder)
            }
            else -> null
        }?.apply { count } // read the rows now, before another query refills Instances

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    companion object {
        private const val CALENDARS = 1
        private const val INSTANCES = 2
        private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS)
            addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES)
        }
        private const val INSTANCES_VIEW =
            "(SELECT Instances._id AS _id, title, eventLocation, Instances.begin AS begin, Instances.end AS end, allDay, " +
                "COALESCE(eventColor, calendar_color) AS displayColor, event_id, Events.calendar_id AS calendar_id, eventStatus " +
                "FROM Instances JOIN Events ON Events._id = Instances.event_id JOIN Calendars ON Calendars._id = Events.calendar_id)"

        /** Registers a fresh, empty provider under com.android.calendar and returns it. */
        fun register(): CalendarProviderStub =
            Robolectric.setupContentProvider(CalendarProviderStub::class.java, CalendarContract.AUTHORITY)
    }
}
