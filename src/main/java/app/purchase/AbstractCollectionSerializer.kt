/*
 * Decodes a collection by filling a mutable builder and turning it into the result at the end,
 * with subclasses supplying the builder, its sizing and the per-element reads. decodeCollection
 * starts from the given collection's builder or a new one, and places decoded elements after
 * whatever that builder already holds. A sequential decoder gets its size read first and all
 * elements read in one call. Otherwise element indices are pulled one at a time until DECODE_DONE.
 * endStructure must close the structure before the builder is converted.
 */
package app.purchase

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder

sealed class AbstractCollectionSerializer<Element, Collection, Builder> : KSerializer<Collection> {

    protected abstract fun iterator(collection: Collection): Iterator<Element>

    // Reads the element count up front and lets the builder reserve room for it.
    private fun decodeCollectionSize(decoder: CompositeDecoder, builder: Builder): Int {
        val size = decoder.decodeCollectionSize(descriptor)
        checkCapacity(builder, size)
        return size
    }

    protected abstract fun checkCapacity(builder: Builder, size: Int)

    protected abstract fun Collection.collectionSize(): Int

    protected abstract fun readAllElements(decoder: CompositeDecoder, builder: Builder, startIndex: Int, endIndex: Int)

    protected abstract fun readElement(decoder: CompositeDecoder, index: Int, builder: Builder, ignoreUnknown: Boolean = true)

    protected abstract fun Collection.toBuilder(): Builder
    protected abstract fun Builder.builderSize(): Int

    protected abstract fun Builder.toCollection(): Collection

    fun decodeCollection(source: Decoder, serializerOrg: Collection?): Collection  {
        val builder = serializerOrg?.toBuilder() ?: newBuilder()
        // Elements already in a reused builder are kept: if it holds 3, decoded index 0 lands at
        // position 3.
        val startIndex = builder.builderSize()
        val decoder = source.beginStructure(descriptor)
        if (decoder.decodeSequentially()) {
            val size = decodeCollectionSize(decoder, builder)
            readAllElements(decoder, builder, startIndex, size)
        } else {
            while (true) {
                val index = decoder.decodeElementIndex(descriptor)
                // DECODE_DONE is the only exit from this loop, so the decoder must report it once
                // the elements run out.
                if (index == CompositeDecoder.DECODE_DONE) break
                readElement(decoder, startIndex + index, builder)
            }
        }
        decoder.endStructure(descriptor)
        return builder.toCollection()
    }

    protected abstract fun newBuilder(): Builder

    override fun deserialize(decoder: Decoder): Collection  {
        // Null means there is no existing collection to extend, so decoding starts from
        // newBuilder().
        return decodeCollection(decoder, null,)
    }
}
