package app.purchase

abstract class ArrayBuilder<Array> {
    abstract fun size(): Int
    /**
     * With no argument, room is ensured for one more element than the current size.
     */
    abstract fun ensureCapacity(minCapacity: Int = size() + 1)
    abstract fun toArray(): Array
}
