/*
 * Decodes a fixed hex string once and exposes the bytes read-only.
 */
package app.purchase

import okio.ByteString.Companion.decodeHex
import okio.ByteString as HexValue

private val ACCENT_COLOR = "000000ffff".decodeHex()

val accentColor: HexValue
    get() = ACCENT_COLOR
