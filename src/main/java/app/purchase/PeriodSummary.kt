/*
 * Merges a non-empty list of items into one period and renders a short time label for it as seen
 * at a given moment, followed by a count of the items beyond the first. A relative-time formatter
 * built from the merged start time supplies the label text and tells callers when the label is due
 * for a refresh.
 */
package app.purchase

import android.content.Context
import dralalio.launcher.notification.RelativeTimeText
import java.util.Calendar

/**
 * Describes the time of a period built from [periods] and how many further periods there are.
 */
class PeriodSummary(
    context: Context,
    private val resources: ClockWidget,
    periods: List<BaseItemInfo>,
    val timestamp: Long
) {
    private val period = mergePeriods(periods)
    private val formatter = RelativeTimeText(context, period.beginTime, period.allDay)
    /**
     * With three items this is 2, which describeTime appends as " • +2"; a single item gives 0 and
     * no suffix.
     */
    private val extraCount = periods.size - 1

    init {
        // Property initializers above run before this check, so an empty list reaches mergePeriods
        // before require rejects it.
        require(periods.isNotEmpty())
    }

    fun isDueAt(now: Long) = formatter.needsUpdate(now)

    fun describeTime(now: Long): CharSequence {
        return buildString {
            append(" • ")
            if (period.allDay || now <= period.beginTime) {
                append(formatter.getText())
            } else {
                // For a period spanning days, the first day shows its start time, the last day
                // shows " - " and its end time, and days in between fall back to the relative
                // text.
                if (period.spanDays != 0) {
                    val calendar = Calendar.getInstance().apply { timeInMillis = now }
                    val day = LauncherUtils.toJulianDay(calendar)
                    if (day == period.startDay) {
                        append(resources.formatTimeMillis(period.beginTime))
                    } else if (day == period.endDay) {
                        append(" - ")
                        append(resources.formatTimeMillis(period.endTime))
                    } else {
                        append(formatter.getText())
                    }
                } else {
                    // all records are limited to a same day
                    append(resources.formatTimeMillis(period.beginTime))
                    append(" - ")
                    append(resources.formatTimeMillis(period.endTime))
                }
            }
            if (extraCount > 0) {
                append(" • ")
                append('+')
                append(extraCount)
            }
        }
    }

    fun getPeriodLabel(): CharSequence = period.title

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PeriodSummary) return false

        if (timestamp != other.timestamp) return false
        if (period != other.period) return false
        if (formatter != other.formatter) return false
        return extraCount == other.extraCount
    }

    override fun hashCode(): Int {
        var result = timestamp.hashCode()
        result = 31 * result + period.hashCode()
        result = 31 * result + formatter.hashCode()
        result = 31 * result + extraCount
        return result
    }
}
