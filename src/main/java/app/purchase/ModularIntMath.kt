/*
 * Finds the last value a stepped integer progression reaches without passing its end.
 */
package app.purchase

object ModularIntMath {
    fun lastInProgression(start: Int, end: Int, step: Int): Int = when {
        // With start 0, end 10 and step 3, differenceModulo gives 1, so the last value is 9.
        step > 0 -> if (start >= end) end else end - differenceModulo(end, start, step)
        step < 0 -> if (start <= end) end else end + differenceModulo(start, end, -step)
        else -> throw IllegalArgumentException("Step is zero.")
    }

    private fun differenceModulo(a: Int, b: Int, modulo: Int): Int = (a.mod(modulo) - b.mod(modulo)).mod(modulo)
}
