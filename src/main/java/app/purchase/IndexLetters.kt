/*
 * isIndexLetter accepts only ASCII capitals, so 'a' or 'Ä' fails; codePointStringAt keeps a
 * surrogate pair whole when index points at its first half.
 */
package app.purchase

import android.icu.text.Transliterator

/** A letter the app list has a section of its own for: A to Z. */
fun Char.isIndexLetter(): Boolean = this in 'A'..'Z'

/** The code point at [index] as a string (one or two chars). */
fun CharSequence.codePointStringAt(index: Int): String = String(Character.toChars(Character.codePointAt(this, index)))

/** Writes a label of another script in Latin capitals (ICU's transliterator, Android 10 and later). */
class PrimaryStringMapper : StringMapper {
    // Any script to Latin, accents stripped to ASCII, then capitals, so 'é' maps to 'E'.
    private val transliterator = Transliterator.getInstance("Any-Latin; Latin-ASCII; Any-Upper")

    override fun map(str: String): String = transliterator.transliterate(str)
}

/** Before Android 10 the platform has no transliterator: the label stays as it is. */
class FallbackStringMapper : StringMapper {
    override fun map(str: String): String = str
}
