/*
 * Helpers for serial descriptors. They turn a list into an array, collect a descriptor's element
 * names, and wrap a descriptor factory so that it runs only on first use.
 */
package app.purchase

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SealedSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind

@OptIn(ExperimentalSerializationApi::class)
internal fun List<SerialDescriptor>?.toDescriptorArray(): Array<SerialDescriptor> =
    (this?.takeIf { it.isNotEmpty() })?.toTypedArray() ?: EMPTY_DESCRIPTORS

private val EMPTY_DESCRIPTORS: Array<SerialDescriptor> = emptyArray()

internal fun SerialDescriptor.elementNamesOf(): Set<String> {
    // A descriptor that already holds a name set returns it as is. Otherwise the names are
    // gathered by index into a set sized to the element count.
    return if (this is ElementNamesDescriptor) {
        this.elementNames
    } else {
        HashSet<String>(elementsCount).apply {
            repeat(elementsCount) { add(getElementName(it)) }
        }
    }
}

// Delegates to a descriptor that is only created on first access.
@ExperimentalSerializationApi
@OptIn(SealedSerializationApi::class)
internal fun lazyDescriptor(
    descriptorProvider: () -> SerialDescriptor
): SerialDescriptor = object : SerialDescriptor {
    // Kotlin's default lazy is synchronized, so concurrent first calls still run the provider only
    // once.
    private val descriptor by lazy(descriptorProvider)
    // Each member, even the serial name, reads through the lazy property, so any call triggers
    // creation.
    override val serialName: String get() = descriptor.serialName
    override val kind: SerialKind get() = descriptor.kind
    override val elementsCount: Int get() = descriptor.elementsCount
    override fun getElementName(index: Int): String = descriptor.getElementName(index)
    override fun getElementIndex(name: String): Int = descriptor.getElementIndex(name)
    override fun getElementDescriptor(index: Int): SerialDescriptor =
        descriptor.getElementDescriptor(index)
    override fun getElementAnnotations(index: Int): List<Annotation> = descriptor.getElementAnnotations(index)
    override fun isElementOptional(index: Int): Boolean = descriptor.isElementOptional(index)
}
