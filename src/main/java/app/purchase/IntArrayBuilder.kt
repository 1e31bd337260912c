/*
 * Appends after the given contents, doubling the buffer when it is too small, and toArray copies
 * out only the filled part.
 */
package app.purchase

/**
 * Growable IntArray; the given array's contents count as already appended.
 */
class IntArrayBuilder(private var buffer: IntArray) : ArrayBuilder<IntArray>() {
    /**
     * Read before init grows the buffer: [1, 2, 3] starts at 3 with room for 10.
     */
    private var position = buffer.size

    init {
        ensureCapacity(10)
    }

    override fun size(): Int = position

    override fun ensureCapacity(minCapacity: Int) {
        if (buffer.size < minCapacity) buffer = buffer.copyOf(maxOf(minCapacity, buffer.size * 2))
    }

    fun add(value: Int) {
        ensureCapacity()
        buffer[position++] = value
    }

    override fun toArray(): IntArray = buffer.copyOf(position)
}
