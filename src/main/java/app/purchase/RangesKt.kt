/*
 * Clamping and range helpers for Int, Long and Float: the coerce functions pin a value to one
 * bound or a closed range, while until, downTo and withStep build integer progressions.
 */
package app.purchase

public fun Int.coerceAtLeast(minimumValue: Int): Int {
    return if (this < minimumValue) minimumValue else this
}

public inline fun Int.coerceAtMost(maximumValue: Int): Int {
    return if (this > maximumValue) maximumValue else this
}

public inline fun Long.coerceAtLeast(minimumValue: Long): Long {
    return if (this < minimumValue) minimumValue else this
}

public fun Float.coerceAtLeast(minimumValue: Float): Float {
    return if (this < minimumValue) minimumValue else this
}

public fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
    // A range whose minimum is above its maximum is rejected before clamping; equal bounds are
    // allowed and return that bound.
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    return when {
        this < minimumValue -> minimumValue
        this > maximumValue -> maximumValue
        else -> this
    }
}

public fun Float.coerceIn(minimumValue: Float, maximumValue: Float): Float {
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    return when {
        this < minimumValue -> minimumValue
        this > maximumValue -> maximumValue
        else -> this
    }
}

public inline fun Float.coerceAtMost(maximumValue: Float): Float {
    return if (this > maximumValue) maximumValue else this
}

public inline fun Long.coerceAtMost(maximumValue: Long): Long {
    return if (this > maximumValue) maximumValue else this
}

public infix fun Int.until(to: Int): IntRange {
    // For Int.MIN_VALUE, to - 1 would wrap to Int.MAX_VALUE, so an empty range is returned; for
    // example, 3 until 3 gives IntRange(3, 2), which is empty.
    if (to <= Int.MIN_VALUE) return IntRange.EMPTY
    return IntRange(this, to - 1)
}

public infix fun Int.downTo(to: Int): IntProgression {
    // 5 downTo 2 yields 5, 4, 3, 2, and the result is empty when to is greater than this.
    return IntProgression.fromClosedRange(this, to, -1)
}

public fun IntProgression.withStep(step: Int): IntProgression {
    checkStepIsPositive(step > 0, step)
    // The step keeps the original direction, so withStep(2) on a descending progression steps by
    // -2.
    return IntProgression.fromClosedRange(first, last, if (this .step > 0) step else -step)
}
