/*
 * Holds a calendar event's id, title, time range and day span, and opens that event in a calendar
 * viewer. For all-day events the constructor stores begin and end shifted back by allDayOffset,
 * and openEvent adds the offset back before putting the times on the view intent. Equality and
 * hashing use only title, the stored times and allDay, so eventId and the day fields play no part.
 */
package app.purchase

import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import android.view.View
import dralalio.launcher.util.ViewAnimations
import dralalio.launcher.util.ViewUtils

open class BaseItemInfo(
        val eventId: Long,
        val title: String,
        beginTime: Long, endTime: Long,
        val startDay: Int,
        val endDay: Int,
        val allDay: Boolean,
        private val allDayOffset: Int) {
    /**
     * Example: all-day, raw begin 86400000, allDayOffset 3600000, stored beginTime 82800000; timed
     * events keep the raw value.
     */
    val beginTime: Long = if (allDay) beginTime - allDayOffset else beginTime
    val endTime: Long = if (allDay) endTime - allDayOffset else endTime
    /**
     * Example: startDay 10, endDay 12 gives 2; an event starting and ending on the same day gives
     * 0.
     */
    val spanDays = endDay - startDay

    fun openEvent(context: Context, view: View?) {
        val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = uri

        // Undoes the constructor shift, so 82800000 + 3600000 passes the raw 86400000 back to the
        // viewer.
        val begin = beginTime + if (allDay) allDayOffset else 0
        val end = endTime + if (allDay) allDayOffset else 0

        if (allDay) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, 1)
        }

        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin)
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end)

        LauncherUtils.setLaunchFlags(intent)
        // With no view, sourceBounds is null.
        intent.sourceBounds = view?.let { ViewUtils.getScreenRect(it) }

        // Uses the default options when the view yields none.
        val opts = ViewAnimations.makeLaunchOptions(view) ?: ViewAnimations.makeDefaultLaunchOptions(context)
        try {
            context.startActivity(intent, opts)
        } catch (e: ActivityNotFoundException) {
            ErrorHandler.showActivityNotAvailable(context)
        } catch (e: Exception) {
            ErrorHandler.showErrorAndLog(context, e)
        }
    }

    /**
     * Two items with equal title, times and allDay are equal even if their eventId values differ.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is BaseItemInfo -> false
            title != other.title -> false
            beginTime != other.beginTime -> false
            endTime != other.endTime -> false
            allDay != other.allDay -> false
            else -> true
        }
    }

    /**
     * Uses the same four fields as equals, so equal items hash alike.
     */
    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + beginTime.hashCode()
        result = 31 * result + endTime.hashCode()
        result = 31 * result + allDay.hashCode()
        return result
    }
}
