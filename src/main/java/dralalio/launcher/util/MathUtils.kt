package dralalio.launcher.util

/** Linear interpolation between two values and its inverse. */
object MathUtils {
    /** The value the fraction [t] of the way from [a] to [b]. */
    fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    /** How far [value] lies from [a] to [b], as a fraction (0 at a, 1 at b). */
    fun inverseLerp(a: Long, b: Long, value: Long): Float = (value - a).toFloat() / (b - a).toFloat()
}
