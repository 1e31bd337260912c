/*
 * Exposes an array as an Iterator by wrapping it in ArrayIterator.
 */
package app.purchase

fun <T> iteratorOf(items: Array<T>): Iterator<T> = ArrayIterator<T>(items)
