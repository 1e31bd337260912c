package app.purchase

/**
 * How much one use of an app counts in the most-used ranking, by its age: [weightFor] takes the
 * use's time in months after the start of the 30-day window (0 at the window's start, about 1 for
 * a use now), so recent uses count more than old ones.
 */
class UsageTracker {
    /** 1 for a use at the start of the window, rising linearly to 2 for a use now. */
    fun weightFor(months: Double): Double = 1.0 + months.coerceIn(0.0, 1.0)
}
