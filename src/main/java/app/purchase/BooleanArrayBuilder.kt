/*
 * Collects booleans into an array that at least doubles when full, counting the given array's
 * elements as already appended and returning a copy trimmed to the count.
 */
package app.purchase

/**
 * Growable BooleanArray; the given array's contents count as already appended.
 */
internal class BooleanArrayBuilder(private var buffer: BooleanArray) : ArrayBuilder<BooleanArray>() {
    private var position = buffer.size

    init {
        ensureCapacity(10)
    }

    override fun size(): Int = position

    override fun ensureCapacity(minCapacity: Int) {
        // Growth takes the larger of the request and double the size, so a full buffer of 10
        // needing 11 grows to 20.
        if (buffer.size < minCapacity) buffer = buffer.copyOf(maxOf(minCapacity, buffer.size * 2))
    }

    fun append(value: Boolean) {
        ensureCapacity()
        buffer[position++] = value
    }

    override fun toArray(): BooleanArray = buffer.copyOf(position)
}
