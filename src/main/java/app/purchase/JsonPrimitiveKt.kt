package app.purchase

import kotlin.text.toBooleanStrict
import kotlin.text.toBooleanStrictOrNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Returns content of the current element as `String` or `null` if current element is [JsonNull].
 */
public val JsonPrimitive.contentOrNull: String? get() = this.takeIf { it !is JsonNull }?.content

/**
 * Returns [Boolean] representation of this element's primitive content.
 */
public val JsonPrimitive.boolean: Boolean get() = content.toBooleanStrict()

/**
 * Returns [Boolean] representation of this element that corresponds to this element's primitive content
 * or `null` otherwise.
 */
public val JsonPrimitive.booleanOrNull: Boolean? get() = content.toBooleanStrictOrNull()

/**
 * Returns [Double] representation of this element that corresponds to this element's primitive content or throws [NumberFormatException] otherwise.
 *
 * @throws IllegalArgumentException if the element's content is not a valid double.
 */
public val JsonPrimitive.double: Double get() = content.toDouble()

/**
 * Returns [Double] representation of this element that corresponds to this element's primitive content or `null` otherwise.
 */
public val JsonPrimitive.doubleOrNull: Double? get() = content.toDoubleOrNull()

    /**
 * Returns [Float] representation of this element that corresponds to this element's primitive content or throws [NumberFormatException] otherwise.
 *
 * @throws IllegalArgumentException if the element's content is not a valid float.
 */
public val JsonPrimitive.float: Float get() = content.toFloat()

/**
 * Returns [Long] representation of this element that corresponds to this element's primitive content or throws [NumberFormatException] otherwise.
 *
 * @throws IllegalArgumentException if the element's content is not a valid long.
 */
public val JsonPrimitive.long: Long get() = content.toLong()

/**
 * Returns [Long] representation of this element that corresponds to this element's primitive content or `null` otherwise.
 */
public val JsonPrimitive.longOrNull: Long? get() = content.toLongOrNull()

/**
 * Returns [Int] representation of this element that corresponds to this element's primitive content or throws [NumberFormatException] otherwise.
 *
 * @throws IllegalArgumentException if the element's content is not a valid integer.
 */
public val JsonPrimitive.int: Int get() = content.toInt()

/**
 * Throws IllegalArgumentException naming the runtime class for any element that is not a
 * JsonPrimitive, rather than returning null.
 */
public val JsonElement.primitive: JsonPrimitive get() = this as? JsonPrimitive ?: throwNotPrimitive("JsonPrimitive")

/**
 * Returning Nothing lets it sit after the elvis operator, so the getter's type stays
 * JsonPrimitive.
 */
private fun JsonElement.throwNotPrimitive(element: String): Nothing =
    throw IllegalArgumentException("Element ${this::class} is not a $element")

/**
 * Creates a string [JsonLiteral], or returns [JsonNull] when [s] is `null`.
 */
@Suppress("FunctionName")
public fun JsonPrimitive(s: String?): JsonPrimitive {
    // A null string maps to JsonNull, so contentOrNull on the result gives null, not text.
    if (s == null) return JsonNull
    // Passing true makes this a string literal, as the doc above states, even when the text looks
    // like a number or boolean.
    return JsonLiteral(s, true)
}
