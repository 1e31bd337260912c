package app.purchase

/** Which picker a [SelectItemInfoScreen] is; each subclass passes its own. */
enum class HostScreen {
    ADD_TO_FAVORITES,
    ADD_ACTIONS,
    BLACKLIST_ADD,
    MEDIA
}
