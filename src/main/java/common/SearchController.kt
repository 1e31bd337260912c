/*
 * Computes the recently installed apps each time recentInstalls is read. It filters the launcher's
 * activity list by first install time, sorts newest first, and maps the matches to active model
 * items.
 */
package common

import app.purchase.WidgetHost
import dralalio.launcher.core.ServiceContainer

/**
 * Knows which launcher apps were installed lately, so the search page can list them (marked
 * "Recently installed") while the query is still empty.
 */
class SearchController(private val host: ServiceContainer, private val launcherApps: WidgetHost) {

    /**
     * Model ids of the visible apps first installed during the last [RECENT_WINDOW_MS], newest
     * first, at most [MAX_RECENT]. Reads LauncherApps and the model, so it runs off the main thread.
     */
    val recentInstalls: List<Int>
        get() {
            // The window is 24 hours in milliseconds. At now = 100,000,000 ms, apps installed at
            // or after 13,600,000 ms qualify.
            val since = System.currentTimeMillis() - RECENT_WINDOW_MS
            val apps = host.lifecycleHelper.getActiveItems()
            // A match needs both the component and the user to agree. Activities with no model
            // item are dropped, and distinct merges repeats before take applies the limit of four.
            return launcherApps.getActivityList()
                .map { it to it.firstInstallTime }
                .filter { it.second >= since }
                .sortedByDescending { it.second }
                .mapNotNull { (info, _) ->
                    apps.firstOrNull { it.componentName() == info.componentName && it.user == info.user }
                }
                .distinct()
                .take(MAX_RECENT)
                .map { it.getBinder().id }
        }

    private companion object {
        const val RECENT_WINDOW_MS = 24 * 60 * 60 * 1000L
        const val MAX_RECENT = 4
    }
}
