/*
 * Combines several instances of one event into a single BaseItemInfo that spans them all.
 */
package app.purchase

/**
 * Merges event instances into one period: the earliest one's title, from the first begin to the
 * last end (and first to last day); all-day only when every instance is all-day.
 */
fun mergePeriods(periods: List<BaseItemInfo>): BaseItemInfo {
    // An empty list throws here, before anything else happens.
    val first = periods.minByOrNull { it.beginTime } ?: throw IllegalArgumentException("no periods")
    // A single instance is returned as the same object, unchanged, along with its own offset.
    if (periods.size == 1) return first
    return BaseItemInfo(
        first.eventId,
        first.title,
        periods.minOf { it.beginTime },
        periods.maxOf { it.endTime },
        periods.minOf { it.startDay },
        periods.maxOf { it.endDay },
        periods.all { it.allDay },
        0,
    )
}
