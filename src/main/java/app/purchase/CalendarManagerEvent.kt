/*
 * Wraps one calendar instance for the agenda, handing its times and days to BaseItemInfo and
 * exposing them again under the names the agenda reads, with the location as the details line and
 * clicks passed on to openEvent.
 */
package app.purchase

import android.content.Context
import android.view.View

/**
 * A calendar event instance as the agenda shows it: the instance ([BaseItemInfo]) with its place,
 * its calendar's colour and the text colour of the list. [days] counts the day boundaries it
 * crosses, so an event within one day has 0.
 */
class CalendarManagerEvent(
    val id: Long,
    title: String,
    dateStart: Long,
    dateEnd: Long,
    julianDayStart: Int,
    julianDayEnd: Int,
    val isAllDay: Boolean,
    val location: String,
    val color: Int,
    val textColor: Int,
    allDayOffset: Int = 0,
) : BaseItemInfo(id, title, dateStart, dateEnd, julianDayStart, julianDayEnd, isAllDay, allDayOffset) {
    /**
     * These getters read the base fields on every access, so they always match BaseItemInfo.
     */
    val startMillis: Long get() = beginTime
    val endMillis: Long get() = endTime
    val days: Int get() = spanDays

    /** The second line of the event in the agenda: where it takes place. */
    val details: String? get() = location

    /**
     * Passes the same context and clicked view straight to openEvent.
     */
    fun onClick(context: Context, view: View) = openEvent(context, view)
}

/** Callers of the calendar onboarding's preview name an event LauncherItemEntry. */
typealias LauncherItemEntry = CalendarManagerEvent
