package app.purchase

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral

/**
 * A JSON primitive holding [body]: a string literal when [isString], otherwise written unquoted.
 * (The library's JsonLiteral class is internal; its public factories make the same values.)
 */
@OptIn(ExperimentalSerializationApi::class)
internal fun JsonLiteral(body: String, isString: Boolean): JsonPrimitive =
    if (isString) kotlinx.serialization.json.JsonPrimitive(body) else JsonUnquotedLiteral(body)
