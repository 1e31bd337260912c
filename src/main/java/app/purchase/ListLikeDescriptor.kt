/*
 * A reusable list descriptor that maps every non-negative index to its single element descriptor.
 * Element names are decimal index strings, and equality depends on the element descriptor and on
 * the serial name the subclass supplies.
 */
package app.purchase

import kotlinx.serialization.SealedSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind

/**
 * Descriptor of a list-shaped value: one element descriptor, elements named by their index.
 * Subclasses give the serial name (kotlinx.serialization keeps its own version internal).
 */
@OptIn(SealedSerializationApi::class)
internal abstract class ListLikeDescriptor(val elementDescriptor: SerialDescriptor) : SerialDescriptor {
    override val kind: SerialKind get() = StructureKind.LIST
    /**
     * One element descriptor serves every position, so the count stays 1 however long the list is.
     */
    override val elementsCount: Int = 1

    override fun getElementName(index: Int): String = index.toString()

    override fun getElementIndex(name: String): Int =
        name.toIntOrNull() ?: throw IllegalArgumentException("$name is not a valid list index")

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
        // Every valid index, 0 or 5 alike, returns the same element descriptor.
        return elementDescriptor
    }

    private fun requireIndex(index: Int) =
        require(index >= 0) { "Illegal index $index, $serialName expects only non-negative indices" }

    override fun equals(other: Any?): Boolean =
        this === other || other is ListLikeDescriptor &&
            elementDescriptor == other.elementDescriptor && serialName == other.serialName

    /**
     * Combines the same two fields that equals compares, so equal descriptors hash alike.
     */
    override fun hashCode(): Int = elementDescriptor.hashCode() * 31 + serialName.hashCode()

    override fun toString(): String = "$serialName($elementDescriptor)"
}
