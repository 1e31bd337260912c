/*
 * Sections a scroll item can belong to, declared in a fixed order.
 */
package dralalio.launcher.scrollbar

enum class ScrollSection {
    NONE,
    FAVORITES,
    SELECTED,
    SUGGESTIONS,
    ALPHABET,
    SETTINGS
}
