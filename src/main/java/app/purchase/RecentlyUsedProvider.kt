/*
 * Builds the recently used rows from the stored launch history on a coroutine, keeps the result in
 * launched, and hands it to the base provider through loadApps. Apps that getCalendarHsi's
 * provider makes an item for are left out, both when the list is built and in createItem.
 */
package app.purchase

import dralalio.launcher.core.LauncherContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The home page's recently used apps: the stored launches (table Oc), newest first, each app once.
 * An app that the most-used rows show is left to them; the others follow the most-used rows, with
 * the most-used rows' limits counted among themselves. The list is read again whenever the most-used apps are ranked.
 */
internal class RecentlyUsedProvider(
        context: LauncherContext,
        hc: HomeScreen
) : MostUsedAppsProvider(context, hc, HsiType.RECENTLY_USED) {

    /**
     * Set only by refresh; until the first read finishes, loadApps returns an empty list.
     */
    private lateinit var launched: List<Item>

    init {
        // Starts a read as soon as the provider is made.
        refresh()
    }

    override fun loadApps(): List<Item> = if (::launched.isInitialized) launched else emptyList()

    private fun refresh() {
        getContext().launch {
            // The whole history, read on the IO dispatcher.
            val events = withContext(Dispatchers.IO) { getContext().database.historyDao().eventsBetween(0L, Long.MAX_VALUE) }
            // Taken before reloadApps, so updateHsiListFrom receives the rows from before and
            // after the reload.
            val previous = getApps().toList()
            val mostUsed = getCore().getCalendarHsi()
            // Reversed, mapped to items, repeats dropped keeping the first; for example, anchors
            // A, B, A become A, B, A reversed and then A, B. Anchors that no longer resolve to an
            // item drop out.
            launched = events.reversed().mapNotNull { getContext().lifecycleHelper.getItem(it.anchor) }.distinct()
                    .filter { mostUsed.createItem(it) == null }
            reloadApps()
            getCore().updateHsiListFrom(previous + getApps())
        }
    }

    /** An app that leaves the app list leaves these rows at once; the next ranking reads the launches again. */
    override fun onAppsChanged(list: List<Item>) {
        // Drops entries whose binder no longer resolves to an item, before the base class reacts
        // to the change.
        if (::launched.isInitialized) launched = launched.filter { getContext().lifecycleHelper.getItem(it.getBinder()) != null }
        super.onAppsChanged(list)
    }

    override fun onStateChanged(type: Int) {
        // Only these two state types trigger a new read.
        if (type == 6 || type == 4) refresh()
    }

    /**
     * Null for an app that getCalendarHsi's provider makes an item for, so the app shows in one
     * place only.
     */
    override fun createItem(app: Item): SectionedItem? =
            if (getCore().getCalendarHsi().createItem(app) != null) null else super.createItem(app)
}
