/*
 * Lists the modes an app picker can run in; declaration order fixes each ordinal.
 */
package app.purchase

enum class PickerMode {
	NONE,
	HOME,
	ALL,
	BLACKLIST,
	SEARCH,
	ADD_TO_FAVORITES,
	BLACKLIST_ADD,
	CUSTOM_ICON,
	CUSTOM_ICON_SEARCH,
	WIDGET_PREVIEW_PRIMARY,
	WIDGET_PREVIEW_SECONDARY,
	SHORTCUT_PREVIEW,
	ADD_ACTIONS,
	MEDIA,
	LEISURE,
	CONTEXTUAL_APP_SELECTION
}
