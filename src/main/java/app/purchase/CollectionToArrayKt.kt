package app.purchase

private val EMPTY_ARRAY: Array<Any?> = arrayOfNulls<Any>(0)

fun Collection<*>.toArrayInto(a: Array<Any?>): Array<Any?> {
    val size: Int = this.size
    // An empty collection returns the given array; its first slot is set to null to mark the end
    // when it has room.
    if (size == 0) {
        if (a.isNotEmpty()) {
            a[0] = null
        }
        return a
    }
    val iterator = this.iterator()
    // Covers a size that claims elements the iterator does not yield.
    if (!iterator.hasNext()) {
        if (a.isNotEmpty()) {
            a[0] = null
        }
        return a
    }

    @Suppress("UNCHECKED_CAST")
    var result = if (size <= a.size) a else java.lang.reflect.Array.newInstance(a.javaClass.componentType, size) as Array<Any?>
    var i = 0
    while (true) {
        result[i] = iterator.next()
        if (++i >= result.size) {
            if (!iterator.hasNext()) return result
            // Grows by half when the iterator yields more than size reported, e.g. 10 slots become
            // (31 >>> 1) = 15.
            val newCapacity = (i * 3 + 1).ushr(1) // grow by 50%
            // Overflow of i * 3 + 1 makes the new capacity not exceed i; the array is then capped
            // at Int.MAX_VALUE - 2.
            if (newCapacity <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                result = result.copyOf(Int.MAX_VALUE - 2)
            } else {
                result = result.copyOf(newCapacity)
            }
        } else if (!iterator.hasNext()) {
            // When the caller's array is reused, a null after the last element marks the end
            // instead of trimming.
            return if (result === a) {
                result[i] = null
                result
            } else {
                // A grown array is trimmed to the elements actually read.
                result.copyOf(i)
            }
        }
    }
}


/**
 * Returns an array containing all of the elements of this collection. If the collection makes any guarantees
 * about the order of its elements (e.g., if it's a [List] or a linked set), then
 * the returned array also has that order.
 */
fun Collection<*>.toArray(): Array<Any?> {
    val size: Int = this.size
    // All empty results share one zero-length array.
    if (size == 0) return EMPTY_ARRAY
    val iterator = iterator()
    if (!iterator.hasNext()) return EMPTY_ARRAY

    var result = arrayOfNulls<Any?>(size)
    var i = 0
    while (true) {
        result[i] = iterator.next()
        if (++i >= result.size) {
            if (!iterator.hasNext()) return result
            val newCapacity = (i * 3 + 1).ushr(1) // grow by 50%
            if (newCapacity <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                result = result.copyOf(Int.MAX_VALUE - 2)
            } else {
                result = result.copyOf(newCapacity)
            }
        } else if (!iterator.hasNext()) {
            // Trims when the iterator yields fewer elements than size reported.
            return result.copyOf(i)
        }
    }
}
