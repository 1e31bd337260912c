/*
 * Holds the similar-letters preference key and a fixed group-mode value.
 */
package dralalio.launcher.savesystem

object PreferenceKeys {
    val similarLettersKey = "dralalio.launcher.key.GROUP_SIMILAR_LETTERS"
    val groupMode = 2
}
