/*
 * Kinds of hint a search result can show; SearchHintItem maps each value except NONE to a string.
 */
package dralalio.launcher.search

enum class SearchHighlight {
    SE_HI_NONE,
    SE_HI_OPEN_HOTKEY,
    SE_HI_HIDDEN,
    SE_HI_RECENTLY_INSTALLED
}
