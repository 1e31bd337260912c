/*
 * Routes posted events: an instance of ChangelogEvent makes LauncherEvents open the link held in a
 * string resource through the host's context, and every other object is dropped.
 */
package dralalio.launcher.settings

import dralalio.launcher.R
import dralalio.launcher.core.DialogHost
import dralalio.launcher.util.IntentLauncher

/** Asks for the changelog: the "What's new" page (the news group), as the advanced settings' row opens it. */
class ChangelogEvent

/** The launcher's events, posted by the secret commands; a [ChangelogEvent] opens the changelog. */
class LauncherEvents(private val host: DialogHost) {
    fun post(event: Any) {
        if (event is ChangelogEvent) IntentLauncher.openUrl(host.context, R.string.telegram_news_group_link)
    }
}
