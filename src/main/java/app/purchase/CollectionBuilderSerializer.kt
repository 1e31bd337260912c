/*
 * Maps kotlinx.serialization's abstract collection hooks onto four simpler abstract members, so a
 * subclass only supplies a builder, its conversion to the result, an iterator and indexed
 * insertion. Encoding writes the declared size and then that many elements from the iterator;
 * decoding inserts each decoded element at its index.
 */
package app.purchase

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.encodeCollection

/**
 * Serializes a collection element by element with [elementSerializer]; decoding fills a builder
 * through [insert] (kotlinx.serialization keeps its own version internal).
 */
abstract class CollectionBuilderSerializer<E, C, B>(private val elementSerializer: KSerializer<E>) :
    AbstractCollectionSerializer<E, C, B>() {

    protected abstract fun builder(): B
    protected abstract fun B.toResult(): C
    protected abstract fun C.collectionIterator(): Iterator<E>
    protected abstract fun B.insert(index: Int, element: E)

    /**
     * These are final, so every subclass goes through the four abstract members and never
     * overrides the hooks directly.
     */
    final override fun newBuilder(): B = builder()
    final override fun B.toCollection(): C = toResult()
    final override fun iterator(collection: C): Iterator<E> = collection.collectionIterator()

    override fun serialize(encoder: Encoder, value: C) {
        // The size is written first and fixes the loop, so the iterator must yield at least that
        // many elements or next() throws.
        val size = value.collectionSize()
        encoder.encodeCollection(descriptor, size) {
            val iterator = iterator(value)
            for (index in 0 until size) {
                encodeSerializableElement(descriptor, index, elementSerializer, iterator.next())
            }
        }
    }

    // In sequential mode the size is known up front and elements come in index order.
    final override fun readAllElements(decoder: CompositeDecoder, builder: B, startIndex: Int, endIndex: Int) {
        // An unknown size arrives as -1 and fails here.
        require(endIndex >= 0) { "Size must be known in advance when using READ_ALL" }
        // endIndex is used as a count offset by startIndex: startIndex 2 and endIndex 3 read
        // indices 2, 3 and 4.
        for (index in 0 until endIndex) {
            readElement(decoder, startIndex + index, builder, false)
        }
    }

    override fun readElement(decoder: CompositeDecoder, index: Int, builder: B, ignoreUnknown: Boolean) {
        // Decoding uses the same element serializer as encoding, and the builder decides how an
        // index it has already seen is handled.
        builder.insert(index, decoder.decodeSerializableElement(descriptor, index, elementSerializer))
    }
}
