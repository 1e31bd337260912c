/*
 * Only add(element) checks for duplicates: contains compares with equals in a linear scan, so each
 * add costs time in proportion to the size.
 */
package dralalio.launcher.util

/**
 * A list that keeps each entry once: adding an entry that is already there leaves the list as it
 * is and returns false.
 */
class ShortcutEntryList<T>(initialCapacity: Int = 10) : ArrayList<T>(initialCapacity) {
    override fun add(element: T): Boolean = if (contains(element)) false else super.add(element)
}
