/*
 * Base for int iterators: subclasses supply nextInt, and the final next returns its value boxed.
 */
package app.purchase

abstract class ReadOnlyIntIterator : Iterator<Int> {

    final override fun next(): Int = nextInt()

    abstract fun nextInt(): Int
}
