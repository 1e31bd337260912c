/*
 * A font dialog entry for one built-in font type; two options are equal exactly when their
 * fontType values match.
 */
package dralalio.launcher.text

class StandardFontOption(
    val fontType: Int,
) : FontOption() {
    override fun equals(other: Any?): Boolean {
        return this === other || other is StandardFontOption && fontType == other.fontType
    }
    override fun hashCode(): Int {
        return fontType.hashCode()
    }
    override fun toString(): String {
        return "StandardFontOption(fontType=$fontType)"
    }
}
