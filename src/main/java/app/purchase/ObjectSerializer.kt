/*
 * Serializes a fixed value as an object structure with no elements: encoding writes only the begin
 * and end of the structure, and decoding consumes such a structure and hands back the value given
 * to the constructor.
 */
package app.purchase

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class ObjectSerializer<T>(name: String, private val value: T): KSerializer<T> {

    @OptIn(InternalSerializationApi::class)
    override val descriptor: SerialDescriptor =
        buildSerialDescriptor(name, StructureKind.OBJECT)

    /**
     * The decoder's content is never read, so any input that opens and closes the structure yields
     * the same stored value.
     */
    override fun deserialize(decoder: Decoder): T {
        val composite = decoder.beginStructure(descriptor)
        composite.endStructure(descriptor)
        return value
    }

    /**
     * The passed value is ignored, so every value encodes identically.
     */
    override fun serialize(encoder: Encoder, value: T) {
        val composite = encoder.beginStructure(descriptor)
        composite.endStructure(descriptor)
    }

}
