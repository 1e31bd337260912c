/*
 * Implements kotlinx.serialization's Decoder and CompositeDecoder over a stack of tags, so
 * subclasses only decode a value once they are given its tag. The element methods compute the tag
 * from the descriptor and index and decode it at once, without using the stack. Nested
 * serializable elements push their tag through tagBlock, and a primitive decode inside them pops
 * it. tagRemoved tells tagBlock whether that pop happened, so the tag is not removed twice.
 */
package app.purchase

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder

public abstract class TaggedDecoder<Tag : Any> : Decoder, CompositeDecoder {

    /**
     * Tags of the elements being decoded, innermost last; the parameterless decode methods read or
     * pop from its end.
     */
    private val tagStack = ArrayList<Tag>()
    /**
     * Set by every popTag and cleared when a tagBlock finishes, so tagBlock can tell whether its
     * provider popped the tag.
     */
    private var tagRemoved = false

    /**
     * Override it to map the element at [index] of this descriptor to its tag.
     */
    protected abstract fun SerialDescriptor.getTag(index: Int): Tag

    /**
     * Throws NoSuchElementException when no tag is pushed; currentTagOrNull returns null instead.
     */
    protected fun currentTag(): Tag =
        tagStack.last()

    protected fun currentTagOrNull(): Tag? = tagStack.lastOrNull()

    // Runs the provider with the tag pushed and pops it afterwards, unless the provider already did.
    private fun <E> tagBlock(tag: Tag, provider: () -> E): E {
        pushTag(tag)
        // For example, an Int field decoded through decodeSerializableElement pushes its tag and
        // the Int serializer calls decodeInt. That pops the tag and sets tagRemoved, so this block
        // skips its own pop and clears the flag.
        return provider().also {
            if (!tagRemoved) popTag()
            tagRemoved = false
        }
    }

    protected fun pushTag(tag: Tag) {
        tagStack.add(tag)
    }

    protected fun popTag(): Tag {
        val elem = tagStack.removeAt(tagStack.lastIndex)
        tagRemoved = true
        return elem
    }

    /**
     * Needs a pushed tag, as inside decodeNullableSerializableElement; it only peeks, so the tag
     * stays on the stack.
     */
    final override fun decodeNotNullMark(): Boolean = decodeTaggedNotNullMark(currentTag())

    /**
     * Consumes nothing; tagBlock pops the remaining tag afterwards because tagRemoved stays false.
     */
    final override fun decodeNull(): Nothing? = null

    protected abstract fun decodeTaggedNotNullMark(tag: Tag): Boolean

    /**
     * Override it to decode the tagged element as a primitive or String.
     */
    protected abstract fun decodeTaggedBoolean(tag: Tag): Boolean
    protected abstract fun decodeTaggedByte(tag: Tag): Byte
    protected abstract fun decodeTaggedShort(tag: Tag): Short
    protected abstract fun decodeTaggedInt(tag: Tag): Int
    protected abstract fun decodeTaggedLong(tag: Tag): Long
    protected abstract fun decodeTaggedFloat(tag: Tag): Float
    protected abstract fun decodeTaggedDouble(tag: Tag): Double
    protected abstract fun decodeTaggedChar(tag: Tag): Char
    protected abstract fun decodeTaggedString(tag: Tag): String

    abstract override fun <T> decodeSerializableValue(deserializer: DeserializationStrategy<T>): T

    /**
     * Decodes a value for the current tag; [previousValue] is ignored by default.
     */
    protected open fun <T> decodeTaggedSerializableValue(deserializer: DeserializationStrategy<T>, previousValue: T?): T {
        // By default this delegates to the subclass's decodeSerializableValue, which runs while
        // the element's tag is on the stack.
        return decodeSerializableValue(deserializer)
    }

    /**
     * Each parameterless primitive decode pops the current tag, so it must follow a pushTag or
     * tagBlock; on an empty stack removeAt throws.
     */
    final override fun decodeBoolean(): Boolean = decodeTaggedBoolean(popTag())

    final override fun decodeByte(): Byte = decodeTaggedByte(popTag())

    final override fun decodeShort(): Short = decodeTaggedShort(popTag())

    final override fun decodeInt(): Int = decodeTaggedInt(popTag())

    final override fun decodeLong(): Long = decodeTaggedLong(popTag())

    final override fun decodeFloat(): Float = decodeTaggedFloat(popTag())

    final override fun decodeDouble(): Double = decodeTaggedDouble(popTag())

    final override fun decodeChar(): Char = decodeTaggedChar(popTag())

    final override fun decodeString(): String = decodeTaggedString(popTag())

    /**
     * Element decodes take the tag straight from the descriptor and leave both the stack and
     * tagRemoved untouched.
     */
    final override fun decodeBooleanElement(descriptor: SerialDescriptor, index: Int): Boolean =
        decodeTaggedBoolean(descriptor.getTag(index))

    final override fun decodeByteElement(descriptor: SerialDescriptor, index: Int): Byte =
        decodeTaggedByte(descriptor.getTag(index))

    final override fun decodeShortElement(descriptor: SerialDescriptor, index: Int): Short =
        decodeTaggedShort(descriptor.getTag(index))

    final override fun decodeIntElement(descriptor: SerialDescriptor, index: Int): Int =
        decodeTaggedInt(descriptor.getTag(index))

    final override fun decodeLongElement(descriptor: SerialDescriptor, index: Int): Long =
        decodeTaggedLong(descriptor.getTag(index))

    final override fun decodeFloatElement(descriptor: SerialDescriptor, index: Int): Float =
        decodeTaggedFloat(descriptor.getTag(index))

    final override fun decodeDoubleElement(descriptor: SerialDescriptor, index: Int): Double =
        decodeTaggedDouble(descriptor.getTag(index))

    final override fun decodeCharElement(descriptor: SerialDescriptor, index: Int): Char =
        decodeTaggedChar(descriptor.getTag(index))

    final override fun decodeStringElement(descriptor: SerialDescriptor, index: Int): String =
        decodeTaggedString(descriptor.getTag(index))

    final override fun <T> decodeSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        deserializer: DeserializationStrategy<T>,
        previousValue: T?
    ): T {
        return tagBlock(descriptor.getTag(index)) { decodeTaggedSerializableValue(deserializer, previousValue) }
    }

    final override fun <T : Any> decodeNullableSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        deserializer: DeserializationStrategy<T?>,
        previousValue: T?
    ): T? {
        // The not-null mark is read while the tag is pushed; a false mark yields null, and
        // tagBlock then pops the unused tag.
        return tagBlock(descriptor.getTag(index)) { if (decodeNotNullMark()) decodeTaggedSerializableValue(deserializer, previousValue) else decodeNull() }
    }

}
