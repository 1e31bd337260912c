/*
 * Serializes LinkedHashMap values with kotlinx.serialization so that entry order is kept. Decoding
 * starts from builder() or toBuilder, which returns the given map itself when it is already a
 * LinkedHashMap and otherwise a copy. toResult hands back that same map. The descriptor is made
 * from both element descriptors.
 */
package app.purchase

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor

class LinkedHashMapSerializer2<K, V>(
        keySerializer: KSerializer<K>,
        valueSerializer: KSerializer<V>
) : AbstractMapSerializer<K, V, LinkedHashMap<K, V>>(keySerializer, valueSerializer) {
    override val descriptor: SerialDescriptor = LinkedHashMapDescriptor(keySerializer.descriptor, valueSerializer.descriptor)
    override fun kotlin.collections.Map<K, V>.toBuilder(): LinkedHashMap<K, V> = this as? LinkedHashMap<K, V> ?: LinkedHashMap(this)
    override fun LinkedHashMap<K, V>.toResult(): LinkedHashMap<K, V> {
        asMap()
        return this
    }

    override fun LinkedHashMap<K, V>.asMap(): Map<K, V> = this
    override fun kotlin.collections.Map<K, V>.entryIterator(): kotlin.collections.Iterator<kotlin.collections.Map.Entry<K, V>> = this.iterator()
    override fun LinkedHashMap<K, V>.builderSize(): Int = this.size
    override fun kotlin.collections.Map<K, V>.collectionSize(): Int = this.size
    override fun writeEntries(obj: LinkedHashMap<K, V>, size: Int) {}
    override fun builder(): LinkedHashMap<K, V> = LinkedHashMap()
}
