/*
 * Describes a primitive value by its serial name and kind only. Every element query throws, and
 * two descriptors are equal when name and kind match.
 */
package app.purchase

import kotlinx.serialization.SealedSerializationApi
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor

/**
 * Descriptor of a primitive value, which has no elements. Unlike the library's public
 * PrimitiveSerialDescriptor it accepts the built-in names ("kotlin.Int", ...), which the
 * app's own copies of the built-in serializers use.
 */
@OptIn(SealedSerializationApi::class)
class PrimitiveDescriptor(override val serialName: String, override val kind: PrimitiveKind) : SerialDescriptor {
    /**
     * Always zero, so code that loops over elements never reaches the element methods below.
     */
    override val elementsCount: Int get() = 0

    override fun getElementName(index: Int): String = noElements()
    override fun getElementIndex(name: String): Int = noElements()
    override fun isElementOptional(index: Int): Boolean = noElements()
    override fun getElementDescriptor(index: Int): SerialDescriptor = noElements()
    override fun getElementAnnotations(index: Int): List<Annotation> = noElements()

    /**
     * Returns Nothing, so one helper fits every element method's return type.
     */
    private fun noElements(): Nothing = throw IllegalStateException("Primitive descriptor does not have elements")

    override fun equals(other: Any?): Boolean =
        this === other || other is PrimitiveDescriptor && serialName == other.serialName && kind == other.kind

    /**
     * Uses the same two fields as equals, so equal descriptors hash alike.
     */
    override fun hashCode(): Int = serialName.hashCode() + 31 * kind.hashCode()

    override fun toString(): String = "PrimitiveDescriptor($serialName)"
}
