/*
 * Wraps a serializer so it also accepts null: a value is written as a not-null mark followed by
 * the wrapped encoding, null as an explicit null, and reading checks that mark first.
 */
package app.purchase

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class NullSafeSerializer<T>(
    private val valueSerializer: KSerializer<T>
) : KSerializer<T?> {
    /**
     * The wrapped descriptor marked nullable tells formats that null may appear here.
     */
    override val descriptor: SerialDescriptor = valueSerializer.descriptor.nullable

    override fun serialize(encoder: Encoder, value: T?) {
        if (value != null) {
            encoder.encodeNotNullMark()
            encoder.encodeSerializableValue(valueSerializer, value)
        } else {
            encoder.encodeNull()
        }
    }

    override fun deserialize(decoder: Decoder): T? {
        return if (decoder.decodeNotNullMark()) {
            decoder.decodeSerializableValue(valueSerializer)
        } else {
            decoder.decodeNull()
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact class check means subclasses never compare equal; equality and hashing follow
        // the wrapped serializer.
        if (other?.javaClass != NullSafeSerializer::class.java) return false
        other as NullSafeSerializer<*>
        return valueSerializer == other.valueSerializer
    }

    override fun hashCode(): Int = valueSerializer.hashCode()
}
