package app.purchase

import android.database.Cursor
import android.provider.CalendarContract
import android.text.TextUtils
import java.util.TimeZone

/**
 * Reads the rows of an instances query into [events], in cursor order: both the home's next-event
 * query (the instance columns) and the agenda's (the same columns, then calendar id, location and
 * display colour, read when the projection has them).
 */
internal class EventCursorReader(
        private val textColor: Int,
        private val events: MutableList<in CalendarManagerEvent>
) : (Cursor) -> Unit {
    /**
     * Column indexes are looked up once per cursor, not per row; each row becomes an item in the
     * list's text colour.
     */
    override fun invoke(c: Cursor) {
        val idColumn = c.getColumnIndex(CalendarContract.Instances.EVENT_ID)
        val titleColumn = c.getColumnIndex(CalendarContract.Instances.TITLE)
        val beginColumn = c.getColumnIndex(CalendarContract.Instances.BEGIN)
        val endColumn = c.getColumnIndex(CalendarContract.Instances.END)
        val startDayColumn = c.getColumnIndex(CalendarContract.Instances.START_DAY)
        val endDayColumn = c.getColumnIndex(CalendarContract.Instances.END_DAY)
        val allDayColumn = c.getColumnIndex(CalendarContract.Instances.ALL_DAY)
        val locationColumn = c.getColumnIndex(CalendarContract.Instances.EVENT_LOCATION)
        val colorColumn = c.getColumnIndex(CalendarContract.Instances.DISPLAY_COLOR)
        while (c.moveToNext()) {
            var title = c.getString(titleColumn)
            // A null TITLE becomes an empty string, so the item is still created.
            if (title == null) {
                title = ""
            }
            val begin = c.getLong(beginColumn)
            // The reader passed its calendar id (the caller's text colour) as the all-day offset,
            // which moved all-day instances by that many milliseconds. All-day instances are
            // stored at UTC midnight: the offset is the zone's, so they start at local midnight.
            val item = CalendarManagerEvent(
                    c.getLong(idColumn),
                    title,
                    begin,
                    c.getLong(endColumn),
                    c.getInt(startDayColumn),
                    c.getInt(endDayColumn),
                    c.getInt(allDayColumn) != 0,
                    (if (locationColumn >= 0) c.getString(locationColumn) else null) ?: "",
                    if (colorColumn >= 0) c.getInt(colorColumn) else 0,
                    textColor,
                    TimeZone.getDefault().getOffset(begin)
            )
            // Skips items already in the list, so instances seen twice are not duplicated, and
            // skips any item whose key is empty.
            if (item !in events && !TextUtils.isEmpty(item.title)) {
                events.add(item)
            }
        }
    }
}
