/*
 * Maps a binarySearch result to an index: a found index of 3 stays 3, and -4 (insert at 3) becomes
 * 3.
 */
package dralalio.launcher.util

object ListUtil {
    /** Turns a binary search result into the slot to use: found index, or the insertion point. */
    fun insertionIndex(searchResult: Int): Int = if (searchResult < 0) -searchResult - 1 else searchResult
}
