package common

/**
 * Clamping of sizes computed from window insets.
 */
object RangeUtils {
    /** The value, but never more than the limit nor less than zero. */
    fun limit(value: Int, limit: Int): Int = value.coerceAtMost(limit).coerceAtLeast(0)
}
