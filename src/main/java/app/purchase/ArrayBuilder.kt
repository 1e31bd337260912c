/*
 * Contract for a growable buffer that yields a typed array.
 */
package app.purchase

abstract class ArrayBuilder<Array> {
    internal abstract fun size(): Int
    internal abstract fun ensureCapacity(minCapacity: Int = size() + 1)
    internal abstract fun toArray(): Array
}
