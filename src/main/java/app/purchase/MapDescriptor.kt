/*
 * A reusable map descriptor whose elements alternate key, value, key, value, so the parity of an
 * index chooses the descriptor. Element names are decimal index strings, and equality covers the
 * serial name and both descriptors.
 */
package app.purchase

import kotlinx.serialization.SealedSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind

/**
 * Descriptor of a map under the given serial name: even element indices are keys, odd ones values
 * (kotlinx.serialization keeps its own version internal).
 */
@OptIn(SealedSerializationApi::class)
abstract class MapDescriptor(
    override val serialName: String,
    val keyDescriptor: SerialDescriptor,
    val valueDescriptor: SerialDescriptor
) : SerialDescriptor {
    override val kind: SerialKind get() = StructureKind.MAP
    /**
     * Two descriptor slots, one for keys and one for values, however many entries the map holds.
     */
    override val elementsCount: Int = 2

    override fun getElementName(index: Int): String = index.toString()

    override fun getElementIndex(name: String): Int =
        name.toIntOrNull() ?: throw IllegalArgumentException("$name is not a valid map index")

    override fun isElementOptional(index: Int): Boolean {
        requireIndex(index)
        return false
    }

    override fun getElementAnnotations(index: Int): List<Annotation> {
        requireIndex(index)
        return emptyList()
    }

    override fun getElementDescriptor(index: Int): SerialDescriptor {
        requireIndex(index)
        // Index 4 is even and gets the key descriptor; index 5, the third entry's value, gets the
        // value descriptor.
        return if (index % 2 == 0) keyDescriptor else valueDescriptor
    }

    private fun requireIndex(index: Int) =
        require(index >= 0) { "Illegal index $index, $serialName expects only non-negative indices" }

    override fun equals(other: Any?): Boolean =
        this === other || other is MapDescriptor && serialName == other.serialName &&
            keyDescriptor == other.keyDescriptor && valueDescriptor == other.valueDescriptor

    override fun hashCode(): Int =
        (serialName.hashCode() * 31 + keyDescriptor.hashCode()) * 31 + valueDescriptor.hashCode()

    override fun toString(): String = "$serialName($keyDescriptor, $valueDescriptor)"
}
