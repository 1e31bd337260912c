/*
 * Serializes primitive arrays without boxing. Encoding hands the whole array to writeContent
 * inside one collection; decoding builds the array through a builder that readElement appends to.
 * The base serializer's builder plumbing is fixed here to the ArrayBuilder's own size, capacity
 * and toArray calls, and the element-wise iterator and insert paths throw.
 */
package app.purchase

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.encodeCollection

/**
 * Serializer of a primitive array that reads and writes unboxed values: subclasses append decoded
 * values to their [ArrayBuilder] and write the array's content themselves
 * (kotlinx.serialization keeps its own version internal).
 */
abstract class PrimitiveArraySerializer<Element, Array, Builder : ArrayBuilder<Array>>(
    primitiveSerializer: KSerializer<Element>
) : CollectionBuilderSerializer<Element, Array, Builder>(primitiveSerializer) {

    /**
     * An array descriptor built around the element's descriptor.
     */
    final override val descriptor: SerialDescriptor = NamedArrayDescriptor(primitiveSerializer.descriptor)

    final override fun Builder.builderSize(): Int = size()
    final override fun Builder.toResult(): Array = toArray()
    final override fun checkCapacity(builder: Builder, size: Int) = builder.ensureCapacity(size)
    /**
     * A fresh builder always starts from the subclass's empty array.
     */
    final override fun builder(): Builder = empty().toBuilder()

    /**
     * Throws: iterating would box each element, and serialize never calls it.
     */
    final override fun Array.collectionIterator(): Iterator<Element> =
        error("This method lead to boxing and must not be used, use writeContent instead")

    /**
     * Throws as well: elements reach the builder only through readElement in subclasses.
     */
    final override fun Builder.insert(index: Int, element: Element): Unit =
        error("This method lead to boxing and must not be used, use the builder's append instead")

    protected abstract fun empty(): Array

    abstract override fun readElement(decoder: CompositeDecoder, index: Int, builder: Builder, ignoreUnknown: Boolean)

    protected abstract fun writeContent(encoder: CompositeEncoder, content: Array, size: Int)

    /**
     * encodeCollection begins the collection with this size, runs writeContent inside it, and ends
     * the structure afterwards.
     */
    final override fun serialize(encoder: Encoder, value: Array) {
        val size = value.collectionSize()
        encoder.encodeCollection(descriptor, size) { writeContent(this, value, size) }
    }

    final override fun deserialize(decoder: Decoder): Array = decodeCollection(decoder, null)
}
