/*
 * Collects chars into a growable array that starts out holding the whole given array. Growth at
 * least doubles capacity, and toArray copies out only the written length.
 */
package app.purchase

internal class CharArrayBuilder(private var buffer: CharArray) : ArrayBuilder<CharArray>() {
    private var position = buffer.size

    init {
        ensureCapacity(10)
    }

    @PublishedApi
    internal override fun size(): Int = position

    @PublishedApi
    internal override fun ensureCapacity(requiredCapacity: Int) {
        if (buffer.size < requiredCapacity)
            // The new size is the larger of the request and double the old size: 10 slots asked to
            // hold 12 become 20, and asked to hold 30 become 30.
            buffer = buffer.copyOf(requiredCapacity.coerceAtLeast(buffer.size * 2))
    }

    internal fun append(element: Char) {
        ensureCapacity()
        buffer[position++] = element
    }

    @PublishedApi
    internal override fun toArray(): CharArray = buffer.copyOf(position)
}
