/*
 * A singleton text value whose text is always the word null.
 */
package app.purchase

object NullString : TextValue() {
    private const val nullText = "null"

    override fun getText(): String = nullText
}
