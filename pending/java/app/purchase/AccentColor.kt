package app.purchase

/**
 * Parsed once when the file's values are first used; every read returns this instance.
 */
private val ACCENT_COLOR = HexValue.parse("000000ffff")

val accentColor: HexValue
    get() = ACCENT_COLOR
