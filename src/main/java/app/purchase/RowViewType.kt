/*
 * Five row layouts; reordering them changes every ordinal-based view type.
 */
package app.purchase

/** The row layouts of the details popup's lists; the adapter's view type is the ordinal. */
enum class RowViewType {
    DVT_DEFAULT,
    DVT_DIVIDER,
    DVT_SECONDARY_TEXT,
    DVT_MORE,
    DVT_SWITCH,
}
