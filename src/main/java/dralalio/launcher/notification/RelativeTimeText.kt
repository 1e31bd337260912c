/*
 * Produces a short relative-time label for the current clock against a fixed reference time, and
 * caches it until the moment the label would change. getText reformats only after cachedUntil has
 * passed. formatRelative sets cachedUntil as a side effect in every branch, so needsUpdate lets
 * callers check cheaply before asking for new text.
 */
package dralalio.launcher.notification

import android.content.Context
import android.text.format.Time
import dralalio.launcher.R
import common.startOfDay
import java.util.Calendar
import java.util.Calendar.DAY_OF_YEAR
import java.util.Calendar.YEAR
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.max

class RelativeTimeText(private val context: Context, private val referenceTime: Long, private val showDayNames: Boolean = false) {

    /**
     * Epoch millis after which cachedText is stale. Starting at zero makes the first getText call
     * format.
     */
    private var cachedUntil = 0L
    private var cachedText = ""

    private fun formatRelative(context: Context, time: Long): String {
        val between = referenceTime - time
        val diff = abs(between)
        val isFuture = time >= referenceTime

        when {
            // Branches are tested in order, so with showDayNames on, any gap under a day is
            // labelled by day instead of by minutes or hours.
            showDayNames && diff < 86_400_000L -> {
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = time
                // within a day: use day names
                calendar.startOfDay()
                calendar.add(Calendar.DAY_OF_YEAR, 1)
                // The label stays valid until the start of the day after time.
                cachedUntil = calendar.timeInMillis
                return when {
                    time.isSameDay(referenceTime) -> context.getString(R.string.time_today)
                    isFuture -> String.format(context.resources.getQuantityString(R.plurals.duration_days_shortest, 1), 1)
                    else -> context.getString(R.string.time_tomorrow)
                }
            }
            diff < 60_000L -> {
                // < 1 minute (Now)
                cachedUntil = time + ((1 - diff / 60_000.0) * 60_000.0).toInt()
                return context.resources.getString(R.string.now_string_shortest)
            }
            diff < 3_600_000L -> {
                // < 1 hour (To |n| minutes)
                val n = (diff / 60_000).toInt()
                // Example: diff 150_000 gives n = 2 and a fraction of 0.5, so the text is
                // refreshed 30_000 ms later.
                cachedUntil = time + ((1 - (diff / 60_000.0 - n)) * 60_000.0).toInt()
                // to n minutes
                return String.format(context.resources.getQuantityString(
                        if (isFuture) R.plurals.duration_minutes_shortest else R.plurals.duration_minutes_shortest_future,
                        n), n)
            }
            diff < 86_400_000L -> {
                // < 1 day (To |n| hours)
                val n = (diff / 3_600_000).toInt()
                cachedUntil = time + ((1 - (diff / 3_600_000.0 - n)) * 3_600_000.0).toInt()
                return String.format(context.resources.getQuantityString(
                        if (isFuture) R.plurals.duration_hours_shortest else R.plurals.duration_hours_shortest_future,
                        n), n)
            }
            diff < 31_449_600_000L -> {
                // < 1 year (To |n| days)
                val n = max(abs(julianDayDiff(TimeZone.getDefault(), referenceTime, time)), 1)
                cachedUntil = time + ((1 - (diff / 86_400_000.0 - diff / 86_400_000L)) * 86_400_000.0).toInt()
                return if (n == 1 && !isFuture) {
                    context.getString(R.string.time_tomorrow)
                } else {
                    String.format(context.resources.getQuantityString(if (isFuture) R.plurals.duration_days_shortest else R.plurals.duration_days_shortest_future, n), n)
                }
            }
            else -> {
                // >= 1 year (To |n| years)
                val n = (diff / 31_449_600_000L).toInt()
                cachedUntil = time + ((1 - (diff / 31_449_600_000.0 - n)) * 31_449_600_000.0).toInt()
                return String.format(context.resources.getQuantityString(if (isFuture) R.plurals.duration_years_shortest else R.plurals.duration_years_shortest_future, n), n)
            }
        }
    }

    private fun julianDayDiff(timeZone: TimeZone, start: Long, end: Long): Int {
        // TimeZone.getOffset returns milliseconds while getJulianDay takes a seconds offset, hence
        // the division by 1000. The offset is taken at each instant separately, so daylight-saving
        // shifts are respected.
        val x = Time.getJulianDay(end, (timeZone.getOffset(end) / 1000).toLong())
        val y = Time.getJulianDay(start, (timeZone.getOffset(start) / 1000).toLong())
        return x - y
    }

    fun getText(): String {
        val time = System.currentTimeMillis()
        if (time > cachedUntil) {
            cachedText = formatRelative(context, time)
        }
        return cachedText
    }

    fun needsUpdate(time: Long): Boolean = time > cachedUntil

    companion object {
        /**
         * Compares day-of-year and year in the default time zone, so the same day-of-year in
         * different years does not count as the same day.
         */
        fun Long.isSameDay(other: Long): Boolean {
            val ct1 = Calendar.getInstance()
            val ct2 = Calendar.getInstance()
            ct1.timeInMillis = this
            ct2.timeInMillis = other
            return ct1[DAY_OF_YEAR] == ct2[DAY_OF_YEAR] && ct1[YEAR] == ct2[YEAR]
        }
    }
}
