/*
 * Carries no data; pickers differ only by the constant they pass.
 */
package app.purchase

/** Which picker a [SelectItemInfoScreen] is; each subclass passes its own. */
enum class HostScreen {
    ADD_TO_FAVORITES,
    ADD_ACTIONS,
    ADD_PROFILE,
    BLACKLIST_ADD,
    MEDIA,
    LEISURE
}
