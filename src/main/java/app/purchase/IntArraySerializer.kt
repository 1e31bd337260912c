/*
 * Converts IntArray values to and from kotlinx.serialization as a list of indexed int elements,
 * filling an IntArrayBuilder while decoding.
 */
package app.purchase

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder

object IntArraySerializer : PrimitiveArraySerializer<Int, IntArray, IntArrayBuilder>(
        Int.serializer()), KSerializer<IntArray> {

    override fun IntArray.toBuilder() = IntArrayBuilder(this)

    /**
     * Appends each decoded int in arrival order; the index only tells the decoder which element to
     * read.
     */
    override fun readElement(decoder: CompositeDecoder, index: Int, builder: IntArrayBuilder, checkIndex: Boolean) {
        builder.add(decoder.decodeIntElement(descriptor, index))
    }

    override fun writeContent(encoder: CompositeEncoder, array: IntArray, size: Int) {
        // Only indices below size are written, so a size of 0 encodes no elements.
        for (i in 0 until size) {
            encoder.encodeIntElement(descriptor, i, array[i])
        }
    }

    override fun IntArray.collectionSize(): Int = size

    override fun empty(): IntArray = IntArray(0)
}
