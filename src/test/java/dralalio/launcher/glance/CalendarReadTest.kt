/*
 * Reads calendar instances from TestCalendarProvider through EventCursorReader, with the default
 * zone two hours ahead of UTC, and checks their order and start times. One timed event and one
 * all-day event are stored on the same day. They are queried over a window reaching a day either
 * side, sorted by begin, and the reader fills the list it is given.
 */
package dralalio.launcher.glance

import android.content.ContentUris
import android.content.ContentValues
import android.provider.CalendarContract
import app.purchase.CalendarManagerEvent
import app.purchase.EventCursorReader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class CalendarReadTest {
    @Test
    fun instancesReadInOrderWithAllDayEventsAtLocalMidnight() {
        // Set before the read, so the all-day event's local midnight differs from the UTC midnight
        // it is stored at.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"))
        Robolectric.setupContentProvider(TestCalendarProvider::class.java, CalendarContract.AUTHORITY)
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val day = 1785369600000L // 2026-07-30 00:00 UTC
        fun insert(title: String, begin: Long, end: Long, allDay: Boolean) = resolver.insert(
            CalendarContract.Events.CONTENT_URI, ContentValues().apply {
                put(CalendarContract.Events.TITLE, title)
                put(CalendarContract.Events.DTSTART, begin)
                put(CalendarContract.Events.DTEND, end)
                put(CalendarContract.Events.ALL_DAY, if (allDay) 1 else 0)
            })
        insert("Dentist", day + 9 * 3600_000L, day + 10 * 3600_000L, false)
        insert("Holiday", day, day + 24 * 3600_000L, true)

        // The Instances URI takes the window's begin and end as path ids. The window runs from a
        // day before day to a day after, which holds both events.
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon().also {
            ContentUris.appendId(it, day - 86400_000L)
            ContentUris.appendId(it, day + 86400_000L)
        }.build()
        val events = mutableListOf<CalendarManagerEvent>()
        // use closes the cursor once the reader has run over it. The reader adds each row to
        // events.
        resolver.query(uri, null, null, null, "begin ASC")!!.use(EventCursorReader(0, events))

        // Holiday comes first because its begin is the earlier of the two.
        assertEquals(listOf("Holiday", "Dentist"), events.map { it.title })
        // The all-day event, stored from UTC midnight, starts at local midnight (two hours earlier).
        assertEquals(day - 2 * 3600_000L, events[0].startMillis)
        // The timed event keeps its stored start unchanged.
        assertEquals(day + 9 * 3600_000L, events[1].startMillis)
    }
}
