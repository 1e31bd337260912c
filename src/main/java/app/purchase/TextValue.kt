/*
 * Base for values that render themselves as a String through getText.
 */
package app.purchase

/**
 * A value shown as text.
 */
abstract class TextValue {
    abstract fun getText(): String
}
