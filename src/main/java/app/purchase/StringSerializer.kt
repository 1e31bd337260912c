/*
 * Serializes strings by writing them straight to the encoder and reading them straight back from
 * the decoder, with a primitive STRING descriptor.
 */
package app.purchase

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object StringSerializer : KSerializer<String> {
	/**
	 * The primitive kind tells each format to write a bare string value, not a structure.
	 */
	override val descriptor: SerialDescriptor = PrimitiveDescriptor("kotlin.String", PrimitiveKind.STRING)

	override fun serialize(encoder: Encoder, value: String) {
		encoder.encodeString(value)
	}

	override fun deserialize(decoder: Decoder): String {
		return decoder.decodeString()
	}
}
