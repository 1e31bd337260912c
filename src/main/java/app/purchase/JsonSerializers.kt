/*
 * Guards that let a serializer insist on the Json format. Each one casts the Encoder or Decoder to
 * its Json variant and, when the cast fails, throws IllegalStateException through error with the
 * actual class in the message.
 */
package app.purchase

import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder

internal fun Encoder.asJsonEncoder(): JsonEncoder = this as? JsonEncoder
        ?: error("This serializer can be used only with Json format." +
                "Expected Encoder to be JsonEncoder, got ${this::class}")

/**
 * Called only for the check; the JsonEncoder result is discarded.
 */
internal fun Encoder.requireJsonEncoder() {
    asJsonEncoder()
}

internal fun Decoder.requireJsonDecoder() {
    asJsonDecoder()
}

internal fun Decoder.asJsonDecoder(): JsonDecoder = this as? JsonDecoder
        ?: error("This serializer can be used only with Json format." +
                "Expected Decoder to be JsonDecoder, got ${this::class}")
