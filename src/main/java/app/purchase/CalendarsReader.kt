/*
 * Serves as a cursor callback that adds one EventSource per row of a calendars query to a list the
 * caller owns.
 */
package app.purchase

import android.database.Cursor
import android.provider.CalendarContract

/** Reads the rows of a calendars query (id, display name, account) into [calendars]. */
internal class CalendarsReader(
    private val calendars: MutableList<CalendarManager.EventSource>,
) : (Cursor) -> Unit {
    override fun invoke(c: Cursor) {
        // The query's projection must include all three columns, because getColumnIndex gives -1
        // for a column that is absent.
        val idColumn = c.getColumnIndex(CalendarContract.Calendars._ID)
        val nameColumn = c.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
        val accountColumn = c.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME)
        // Rows are read from wherever the cursor currently stands and appended, so nothing already
        // in the list is removed.
        while (c.moveToNext()) {
            calendars.add(CalendarManager.EventSource(c.getLong(idColumn), c.getString(nameColumn), c.getString(accountColumn)))
        }
    }
}
