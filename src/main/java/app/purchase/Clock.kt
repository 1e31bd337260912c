package app.purchase

/**
 * Source of a time reading in nanoseconds.
 */
abstract class Clock {
    abstract fun nowNanos(): Long
}
