/*
 * List-like descriptor whose serial name is the element's name plus "Array", so kotlin.Long
 * becomes kotlin.LongArray.
 */
package app.purchase

import kotlinx.serialization.descriptors.SerialDescriptor

internal class NamedArrayDescriptor(original: SerialDescriptor) : ListLikeDescriptor(original) {
    private val name: String = original.serialName + "Array"

    override val serialName: String
        get() = name
}
