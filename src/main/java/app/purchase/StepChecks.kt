/*
 * Throws IllegalArgumentException naming step when the caller's positive check failed.
 */
package app.purchase

/**
 * Throws when a progression step is not positive.
 */
internal fun checkStepIsPositive(isPositive: Boolean, step: Number) {
    if (!isPositive) throw IllegalArgumentException("Step must be positive, was: $step.")
}
