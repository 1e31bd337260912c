package app.purchase

import android.database.Cursor
import android.provider.CalendarContract
import android.text.TextUtils

internal class EventCursorReader(
        private val calendarId: Int,
        private val events: MutableList<BaseItemInfo>
) : (Cursor) -> Unit {
    /**
     * Column indexes are looked up once per cursor, not per row; each row becomes an item tagged
     * with this calendarId.
     */
    override fun invoke(c: Cursor) {
        val idColumn = c.getColumnIndex(CalendarContract.Instances.EVENT_ID)
        val titleColumn = c.getColumnIndex(CalendarContract.Instances.TITLE)
        val beginColumn = c.getColumnIndex(CalendarContract.Instances.BEGIN)
        val endColumn = c.getColumnIndex(CalendarContract.Instances.END)
        val startDayColumn = c.getColumnIndex(CalendarContract.Instances.START_DAY)
        val endDayColumn = c.getColumnIndex(CalendarContract.Instances.END_DAY)
        val allDayColumn = c.getColumnIndex(CalendarContract.Instances.ALL_DAY)
        while (c.moveToNext()) {
            var title = c.getString(titleColumn)
            // A null TITLE becomes an empty string, so the item is still created.
            if (title == null) {
                title = ""
            }
            val item = BaseItemInfo(
                    c.getLong(idColumn),
                    title,
                    c.getLong(beginColumn),
                    c.getLong(endColumn),
                    c.getInt(startDayColumn),
                    c.getInt(endDayColumn),
                    c.getInt(allDayColumn) != 0,
                    calendarId
            )
            // Skips items already in the list, so instances seen twice are not duplicated, and
            // skips any item whose key is empty.
            if (item !in events && !TextUtils.isEmpty(item.title)) {
                events.add(item)
            }
        }
    }
}
