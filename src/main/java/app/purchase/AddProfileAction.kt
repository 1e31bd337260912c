/*
 * Runs the app picker for a new profile, starting from the feed's current items; confirming
 * replaces the feed's items with the picked ones and then calls tryInitialLoad.
 */
package app.purchase

import dralalio.launcher.dialog.DialogHost

/**
 * The picker of a new contextual [profile]'s apps: the picked apps become the profile's own feed
 * ([feed]).
 */
class AddProfileAction(host: DialogHost, private val profile: Line, private val feed: FeedData) :
    SelectItemInfoScreen(host.launcherContext, HostScreen.ADD_PROFILE, feed.getItems(), true) {

    // The floating button confirms the picked apps.
    override val isConfirmable: Boolean
        get() = true

    override fun updateItemList(items: List<Item>) {
        feed.replaceAll(items)
        tryInitialLoad()
    }
}
