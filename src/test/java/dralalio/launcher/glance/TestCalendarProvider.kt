/*
 * Keeps an in-memory SQLite table that stands in for calendar instances, with one row per inserted
 * event. insert maps the Events columns onto that row, works out start and end Julian days in the
 * default time zone, and notifies observers of the calendar URI. query accepts only paths that
 * start with "instances". It reads the time window from the last two path segments and adds an
 * overlap test to the caller's selection. delete and update change nothing and report zero rows.
 */
package dralalio.launcher.glance

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import android.text.format.Time
import java.util.TimeZone

/**
 * The device's calendar provider for tests (Robolectric has none): events inserted into
 * Events.CONTENT_URI become single instances, queried through Instances.CONTENT_URI/<begin>/<end>
 * with the caller's selection and sort order.
 */
class TestCalendarProvider : ContentProvider() {
    /**
     * Assigned in onCreate and lives only in memory, so every new provider instance starts with an
     * empty table.
     */
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        // `end` is back-quoted because END is an SQL keyword. event_id autoincrements, so each
        // insert gets a fresh id, and that id ends the returned Events URI.
        db.execSQL("CREATE TABLE instances (event_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, " +
            "title TEXT, begin INTEGER, `end` INTEGER, startDay INTEGER, endDay INTEGER, allDay INTEGER, " +
            "eventLocation TEXT, displayColor INTEGER, selfAttendeeStatus INTEGER)")
        return true
    }

    /**
     * getOffset gives the zone's offset in milliseconds at that instant, daylight saving included,
     * and dividing by 1000 turns it into the seconds getJulianDay expects.
     */
    private fun julianDay(millis: Long) =
        Time.getJulianDay(millis, TimeZone.getDefault().getOffset(millis) / 1000L)

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val v = values ?: return null
        val begin = v.getAsLong(CalendarContract.Events.DTSTART)
        val end = v.getAsLong(CalendarContract.Events.DTEND)
        val row = ContentValues().apply {
            put("calendar_id", v.getAsLong(CalendarContract.Events.CALENDAR_ID) ?: 1L)
            put("title", v.getAsString(CalendarContract.Events.TITLE))
            put("begin", begin)
            put("end", end)
            put("startDay", julianDay(begin))
            // One millisecond is taken off so that an event ending exactly at midnight ends on the
            // day before; an event from 00:00 to the next 00:00 gets the same startDay and endDay.
            put("endDay", julianDay(end - 1))
            put("allDay", v.getAsInteger(CalendarContract.Events.ALL_DAY) ?: 0)
            put("eventLocation", v.getAsString(CalendarContract.Events.EVENT_LOCATION) ?: "")
            put("displayColor", v.getAsInteger(CalendarContract.Events.EVENT_COLOR) ?: 0)
            put("selfAttendeeStatus", CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED)
        }
        val id = db.insert("instances", null, row)
        // Observers of the calendar authority are told to re-query after every insert.
        context!!.contentResolver.notifyChange(CalendarContract.CONTENT_URI, null)
        return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val segments = uri.pathSegments
        // Any other path, such as the Events URI itself, gets a null cursor.
        if (segments.firstOrNull() != "instances") return null
        // The path must end in two numeric segments; a missing or non-numeric segment throws. For
        // instances/when/1000/2000, begin is 1000 and end is 2000.
        val begin = segments[segments.size - 2].toLong()
        val end = segments[segments.size - 1].toLong()
        // Both ends are inclusive: an event beginning at 2000 still falls in a window ending at
        // 2000.
        val range = "begin <= $end AND `end` >= $begin"
        val where = if (selection.isNullOrEmpty()) range else "($selection) AND $range"
        // A requested "end" column is quoted the same way as in the table definition; a null
        // projection returns all columns.
        return db.query("instances", projection?.map { if (it == "end") "`end`" else it }?.toTypedArray(),
            where, selectionArgs, null, null, sortOrder)
    }

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
