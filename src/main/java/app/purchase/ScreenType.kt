/*
 * Names the pages the launcher list can show; the two typealiases let the all-apps page and the
 * Kustom variable sender use this same enum under their own names.
 */
package app.purchase

/** Which page the launcher list shows. */
enum class ScreenType {
    HOME,
    SEARCH,
    SHORTCUT_PREVIEW,
    SELECT_ITEMS,
    CUSTOM_ICON,
    CUSTOM_ICON_SEARCH,
    /** The flat list of every app ([AllAppsScreen]). */
    ALL,
    /** One app's widgets, in the widget picker ([dralalio.launcher.widget.CustomIconCallbacks]). */
    WIDGETS
}

/** The page type under the name the all-apps page gives it. */
typealias ScreenFilter = ScreenType

/** The page type under the name the Kustom variable sender gives it. */
typealias ScreenState = ScreenType
