package app.purchase

/**
 * Base of the number parsers; holds nothing of its own.
 */
open class NumberParserBase
