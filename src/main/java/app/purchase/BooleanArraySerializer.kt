/*
 * Serializes a BooleanArray as a list of boolean elements by filling in the hooks of a generic
 * primitive-array base class. Writing walks indices 0 until size, and reading appends one decoded
 * value per element to a builder that wraps the array.
 */
package app.purchase

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder

internal object BooleanArraySerializer : PrimitiveArraySerializer<Boolean, BooleanArray, BooleanArrayBuilder>(Boolean.serializer()),
    KSerializer<BooleanArray> {
    override fun BooleanArray.toBuilder(): BooleanArrayBuilder = BooleanArrayBuilder(this)

    /**
     * Each call appends at the builder's end instead of writing at index, so elements must arrive
     * in order.
     */
    override fun readElement(decoder: CompositeDecoder, index: Int, builder: BooleanArrayBuilder, checkIndex: Boolean) {
        builder.append(decoder.decodeBooleanElement(descriptor, index))
    }

    override fun writeContent(encoder: CompositeEncoder, content: BooleanArray, size: Int) {
        for (i in 0 until size) {
            encoder.encodeBooleanElement(descriptor, i, content[i])
        }
    }

    override fun BooleanArray.collectionSize(): Int = size

    override fun empty(): BooleanArray = booleanArrayOf()

}
