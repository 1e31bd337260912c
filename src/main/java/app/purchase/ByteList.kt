package app.purchase

import java.util.Arrays

/**
 * Growable byte array builder; the buffer at least doubles when it runs out of room.
 */
class ByteList(private var data: ByteArray) : ArrayBuilder<ByteArray>() {
    /**
     * The passed array counts as full, so the first add lands after its last element.
     */
    private var size: Int = data.size

    init {
        ensureCapacity(10)
    }

    override fun size(): Int = size

    override fun toArray(): ByteArray = data.copyOf(size())

    override fun ensureCapacity(capacity: Int) {
        if (data.size < capacity) {
            // Growth example: an 8-byte buffer needing 9 becomes max(9, 16) = 16.
            val cap = maxOf(capacity, data.size * 2)
            data = Arrays.copyOf(data, cap)
        }
    }

    fun add(value: Byte) {
        ensureCapacity()
        data[size++] = value
    }
}
