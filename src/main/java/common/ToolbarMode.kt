/*
 * The modes the toolbar presenter derives from the current screen's type.
 */
package common

/**
 * What the home toolbar shows: the whole list, the app search, or the custom icon picker and its search.
 */
enum class ToolbarMode {
    ALL,
    SEARCH,
    CUSTOM_ICON,
    CUSTOM_ICON_SEARCH
}
