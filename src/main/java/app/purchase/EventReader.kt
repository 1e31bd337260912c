package app.purchase

import android.database.Cursor
import android.provider.CalendarContract
import java.util.TimeZone

/**
 * Reads the rows of an instances query with the agenda's projection (the instance columns, then
 * calendar id, location and display colour) into [events], in cursor order. All-day instances are
 * stored at UTC midnight and are moved to local midnight.
 */
internal class EventReader(
    private val textColor: Int,
    private val events: MutableList<CalendarManagerEvent>,
) : (Cursor) -> Unit {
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
            val begin = c.getLong(beginColumn)
            events.add(CalendarManagerEvent(
                id = c.getLong(idColumn),
                title = c.getString(titleColumn) ?: "",
                dateStart = begin,
                dateEnd = c.getLong(endColumn),
                julianDayStart = c.getInt(startDayColumn),
                julianDayEnd = c.getInt(endDayColumn),
                isAllDay = c.getInt(allDayColumn) != 0,
                location = (if (locationColumn >= 0) c.getString(locationColumn) else null) ?: "",
                color = if (colorColumn >= 0) c.getInt(colorColumn) else 0,
                textColor = textColor,
                allDayOffset = TimeZone.getDefault().getOffset(begin),
            ))
        }
    }
}
