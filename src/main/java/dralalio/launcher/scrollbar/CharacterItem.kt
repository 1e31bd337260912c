/*
 * Represents one letter entry in the alphabet section. It is ordered first by the base comparison
 * and then by its character, and its equality and stable id both come from that single character.
 */
package dralalio.launcher.scrollbar

import app.purchase.Ids

class CharacterItem(
    value: CharSequence
) : ScrollItem(ScrollSection.ALPHABET) {
    /**
     * Only the first character of the value is kept; an empty value falls back to the zero
     * character.
     */
    private val character: Char = value.firstOrNull() ?: 0.toChar()
    private val text = character.toString()
    override val label: CharSequence
        get() = text
    override val stableId: Long
        get() = Ids.forCharacter(character)
    override fun compareTo(other: ScrollItem): Int {
        val result = super.compareTo(other)
        if (result != 0) return result
        // This is reached only when the base comparison ties; any other type then throws
        // IllegalArgumentException.
        require(other is CharacterItem)
        return character.compareTo(other.character)
    }
    override fun equals(other: Any?) = other is CharacterItem && character == other.character
    override fun hashCode() = super.hashCode() * 31 + character.hashCode()
    fun getText() = text
}
