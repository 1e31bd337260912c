/*
 * Turns separator-joined names into labels by splitting on spaces after replacing underscores and
 * dashes.
 */
package dralalio.launcher.util

object StringUtils {
    /**
     * Turns a file-style name ("work_sans-bold") into a label ("Work Sans Bold"): underscores and
     * dashes become spaces, runs of spaces one; with [capitalize] each word starts upper-case.
     */
    fun formatName(name: String, capitalize: Boolean): CharSequence {
        // Empty pieces from doubled, leading or trailing separators are dropped. For example,
        // "__work--sans" gives [work, sans], then "Work Sans".
        val words = name.replace('_', ' ').replace('-', ' ').split(' ').filter { it.isNotEmpty() }
        return words.joinToString(" ") { if (capitalize) it.replaceFirstChar(Char::titlecase) else it }
    }
}
