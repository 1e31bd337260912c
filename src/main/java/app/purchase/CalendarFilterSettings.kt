package app.purchase

import android.content.SharedPreferences

/** The calendar filter as stored: the ids of the calendars left out of the home events. */
class CalendarFilterSettings(private val prefs: SharedPreferences) {

    /** The stored ids, comma-separated ("" when no calendar is left out). */
    fun getCalendarFilterIds(): String =
        prefs.getString("dralalio.launcher.key.CALENDAR_ID_FILTER", "") ?: ""
}
