/*
 * Lists the places the details popup can be opened from.
 */
package app.purchase

/** Where the details popup was opened from, which decides the rows it offers. */
enum class ItemSource {
    HOME,
    SEARCH,
    ADD_TO_FAVORITES,
    BLACKLIST_ADD,
}
