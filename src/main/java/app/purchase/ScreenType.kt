package app.purchase

/** Which page the launcher list shows. */
enum class ScreenType {
    HOME,
    SEARCH,
    SHORTCUT_PREVIEW,
    SELECT_ITEMS,
    CUSTOM_ICON,
    CUSTOM_ICON_SEARCH
}
