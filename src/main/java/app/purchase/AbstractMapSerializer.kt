/*
 * Serializes maps for kotlinx.serialization as one flat collection of alternating key and value
 * elements, with subclasses supplying the concrete builder, its conversion to the result and the
 * entry order. Encoding walks the entries and writes each key at an even index and its value at
 * the next odd one; decoding reads them back pairwise into a mutable builder, which toCollection
 * then turns into the result map.
 */
package app.purchase

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.encodeCollection

/**
 * Serializes a map as alternating key and value elements; decoding fills a mutable map builder
 * (kotlinx.serialization keeps its own version internal).
 */
abstract class AbstractMapSerializer<K, V, B : MutableMap<K, V>>(
    val keySerializer: KSerializer<K>,
    val valueSerializer: KSerializer<V>
) : AbstractCollectionSerializer<Map.Entry<K, V>, Map<K, V>, B>() {

    protected abstract fun builder(): B
    protected abstract fun B.toResult(): Map<K, V>
    protected abstract fun B.asMap(): Map<K, V>
    protected abstract fun Map<K, V>.entryIterator(): Iterator<Map.Entry<K, V>>

    /**
     * Called with a builder and its entry count; subclasses decide what, if anything, to do.
     */
    protected abstract fun writeEntries(obj: B, size: Int)

    final override fun newBuilder(): B = builder()
    final override fun B.toCollection(): Map<K, V> = toResult()
    final override fun iterator(collection: Map<K, V>): Iterator<Map.Entry<K, V>> = collection.entryIterator()

    // Maps grow by themselves.
    override fun checkCapacity(builder: B, size: Int) {}

    /**
     * The map {a=1, b=2} is written as a at index 0, 1 at 1, b at 2 and 2 at 3; the size passed to
     * encodeCollection is the entry count, not the element count.
     */
    override fun serialize(encoder: Encoder, value: Map<K, V>) {
        val size = value.collectionSize()
        encoder.encodeCollection(descriptor, size) {
            var index = 0
            iterator(value).forEach { (k, v) ->
                encodeSerializableElement(descriptor, index++, keySerializer, k)
                encodeSerializableElement(descriptor, index++, valueSerializer, v)
            }
        }
    }

    // Each entry takes two indices, so size entries span indices startIndex until startIndex + 2 * size.
    final override fun readAllElements(decoder: CompositeDecoder, builder: B, startIndex: Int, endIndex: Int) {
        require(endIndex >= 0) { "Size must be known in advance when using READ_ALL" }
        // With startIndex 0 and endIndex 3 (the entry count), keys are read at 0, 2 and 4, and
        // readElement takes each value from the index after its key.
        for (index in 0 until endIndex * 2 step 2) {
            readElement(decoder, startIndex + index, builder, false)
        }
    }

    final override fun readElement(decoder: CompositeDecoder, index: Int, builder: B, ignoreUnknown: Boolean) {
        val key: K = decoder.decodeSerializableElement(descriptor, index, keySerializer)
        // In sequential reads the decoder, not the counter, says where the value is, so a value
        // index other than the key index plus one is rejected.
        val valueIndex = if (ignoreUnknown) {
            decoder.decodeElementIndex(descriptor).also {
                require(it == index + 1) { "Value must follow key in a map, index for key: $index, returned index for value: $it" }
            }
        } else {
            index + 1
        }
        // A value already in the builder for this key is merged with, unless it is a primitive.
        val value: V = if (builder.containsKey(key) && valueSerializer.descriptor.kind !is PrimitiveKind) {
            decoder.decodeSerializableElement(descriptor, valueIndex, valueSerializer, builder.getValue(key))
        } else {
            decoder.decodeSerializableElement(descriptor, valueIndex, valueSerializer)
        }
        // A repeated key overwrites the earlier entry, after a non-primitive value was decoded on
        // top of the earlier one.
        builder[key] = value
    }
}
