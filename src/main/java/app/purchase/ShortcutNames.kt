package app.purchase

import app.purchase.UserAction as DetailsAction

/** A details action, as the event logger names it when a shortcut is added. */
typealias ShortcutDetails = DetailsAction

/** The keys of the details actions, as the event logger names them. */
typealias DetailsKeyMapper = ShortcutNames

object ShortcutNames {
    /** The key of [details] for the event logger, or null. */
    @JvmName("keyOf")
    fun toDetailsKey(details: ShortcutDetails): String? = details.toDetailsKey()

    /**
     * Maps a details action to its key; actions not listed give null.
     */
    fun DetailsAction.toDetailsKey() = when (this) {
        DetailsAction.BL_ADD -> "details_blacklist_add"
        DetailsAction.BL_REMOVE -> "details_blacklist_remove"
        DetailsAction.DEFAULT_CLOCK -> "details_default_clock"
        // Both media states share one key.
        DetailsAction.MEDIA_COLLAPSED,
        DetailsAction.MEDIA_EXPANDED -> "details_media_expanded"
        // Suggestion removal maps to the "add" key and suggestion adding to the "remove" key.
        DetailsAction.SUGGESTIONS_REMOVE -> "details_mu_bl_add"
        DetailsAction.SUGGESTIONS_ADD -> "details_mu_bl_remove"
        DetailsAction.FAVORITES_ADD,
        DetailsAction.FAVORITES_ADD_FROM_BLACKLIST -> "details_favorites_add"
        DetailsAction.FAVORITES_REMOVE -> "details_favorites_remove"
        DetailsAction.UNINSTALL -> "details_uninstall"
        else -> null
    }
}
