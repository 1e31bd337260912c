/*
 * Builds upper-cased sort keys for app labels and can prefix each one with an index section
 * character. computeIndexKey strips marks and whitespace, then transliteratedKey picks the section
 * from the label itself, from a string mapper, or from an NFKC form. At each step keyForFirstChar
 * decides whether the first character yields a section, "#", or nothing.
 */
package app.purchase

import dralalio.launcher.core.DialogHost
import dralalio.launcher.savesystem.SimilarLettersSetting
import dralalio.launcher.util.FeatureFlags
import java.text.Normalizer
import java.util.Locale
import java.util.regex.Pattern

internal class SectionIndexer(host: DialogHost) {
  /**
   * Read once at construction, so the instance keeps the setting it was built with.
   */
  private val transliterationEnabled = SimilarLettersSetting(host.prefs).enabled // the "group similar letters" setting

  /**
   * Chosen from FeatureFlags on first use and then kept.
   */
  private val transliterator: StringMapper by lazy {
    if (FeatureFlags.enabled) {
      PrimaryStringMapper()
    } else {
      FallbackStringMapper()
    }
  }

  private fun keyForFirstChar(sequence: CharSequence): String? {
    return when {
      sequence.isEmpty() -> {
        UNKNOWN_SECTION
      }

      // A leading high surrogate followed by another char yields null, so the caller tries another
      // route.
      Character.isHighSurrogate(sequence[0]) && sequence.length > 1 -> {
        null
      }

      else -> {
        val c = sequence.first()
        when {
          c.isIndexLetter() -> {
            c.toString()
          }

          c.isDigit() -> {
            UNKNOWN_SECTION
          }

          else -> {
            null
          }
        }
      }
    }
  }

  private fun transliteratedKey(
    result: String,
    uppercase: CharSequence
  ): String {
    if (transliterationEnabled) {
      val key = this.keyForFirstChar(result)
      if (key != null) {
        return key
      } else {
        return this.keyForFirstChar(transliterator.map(result)) ?: UNKNOWN_SECTION
      }
    }

    val withoutDiacritics = Normalizer.normalize(uppercase, Normalizer.Form.NFKC)
      .let { diacriticsPattern.matcher(it).replaceAll("") }

    val key = keyForFirstChar(withoutDiacritics)
    if (key != null) {
      return key
    } else if (withoutDiacritics.isEmpty()) {
      return UNKNOWN_SECTION
    }

    // If stripping left the first code point the same as in the NFKD result, the section is "#".
    // Otherwise the stripped code point is used.
    return when (withoutDiacritics.codePointAt(0)) {
      result.codePointAt(0) -> UNKNOWN_SECTION
      else -> withoutDiacritics.codePointStringAt(0)
    }
  }

  /**
   * Returns the sort key of a label: the upper-cased label without diacritics, prefixed with its
   * section character (or "#") when [withSection] is true and that character differs from the
   * first character of the label.
   *
   * A label made only of index letters is returned upper-cased as it is; an empty label gives "#".
   */
  fun computeIndexKey(
    sequence: CharSequence?,
    withSection: Boolean = true
  ): String {
    if (sequence.isNullOrEmpty()) {
      return UNKNOWN_SECTION
    }

    val uppercase = sequence.toString().uppercase(Locale.ROOT)
    if (uppercase.all { it.isIndexLetter() }) {
      return uppercase
    }

    val normalized: String =
      Normalizer.normalize(uppercase, Normalizer.Form.NFKD)
        .let { diacriticsPattern.matcher(it).replaceAll("") }
        .takeIf { it.isNotEmpty() }
        ?: return UNKNOWN_SECTION
    if (!withSection) {
      return normalized
    }

    val index: String = transliteratedKey(normalized, uppercase)

    // With index "#" and normalized "7ZIP", the first code points differ, so the key is "#7ZIP".
    return when {
      index.isEmpty() -> UNKNOWN_SECTION + normalized
      index.codePointAt(0) != normalized.codePointAt(0) -> index + normalized
      else -> normalized
    }
  }

  companion object {

    private const val UNKNOWN_SECTION = "#"

    /**
     * Inside the brackets "+" is literal, so combining marks, whitespace and plus signs are all
     * removed: "A B+" becomes "AB".
     */
    private val diacriticsPattern = Pattern.compile("[\\p{InCombiningDiacriticalMarks}+\\s+]")
  }
}
