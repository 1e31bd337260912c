/*
 * Describes an ArrayList for serialization, keeping ListLikeDescriptor's element handling and
 * supplying only its own serial name.
 */
package app.purchase

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor

internal class ArrayListDescriptor(eSerializer: SerialDescriptor) :
    ListLikeDescriptor(eSerializer) {

    @ExperimentalSerializationApi
    override val serialName: String get() = "kotlin.collections.ArrayList"
}
