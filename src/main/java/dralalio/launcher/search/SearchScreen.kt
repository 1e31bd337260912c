package dralalio.launcher.search

import android.text.TextUtils
import android.util.LruCache
import app.purchase.AppListStore
import app.purchase.BaseItem
import app.purchase.BaseScreen
import app.purchase.Item
import app.purchase.LabelFormatter
import app.purchase.ScreenType
import app.purchase.SpacerItem
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.search.SearchHighlight.SE_HI_HIDDEN
import dralalio.launcher.search.SearchHighlight.SE_HI_NONE
import dralalio.launcher.search.SearchHighlight.SE_HI_OPEN_HOTKEY
import dralalio.launcher.search.SearchHighlight.SE_HI_RECENTLY_INSTALLED
import dralalio.launcher.sesame.SesameShortcutItem
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import ninja.sesame.lib.bridge.v1.SearchResults
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.SuggestOnComplete

/**
 * Feeds the search page's item list and receives asynchronous suggestion results through
 * onComplete, which stores them and triggers a rebuild.
 */
class SearchScreen(launcherContext: LauncherContext, prefs: BaseScreen?) :
        BaseScreen(launcherContext, ScreenType.SEARCH, arrayOf(9), prefs), SuggestOnComplete {

    private val isSearchEnabled = true

    private val spacerItem = SpacerItem(launcherContext, launcherContext.itemListener.cellSize)
    // Lazy: the app list store reads the database when first built, which the main thread (where
    // the screen is made) may not do; the list builds below run on a background dispatcher.
    private val appState: AppListStore by lazy { launcherContext.dataRepository }
    /**
     * Keeps the same SesameShortcutItem, and so the same id, for a shortcut id across rebuilds;
     * once more than 32 distinct ids are seen, the least recently used entry is dropped and that
     * shortcut gets a new id next time.
     */
    private val shortcutCache = LruCache<String, SesameShortcutItem>(32)
    private val idCounter = AtomicInteger(0)
    private val queryFormatter = LabelFormatter(launcherContext)

    /**
     * Last accepted suggestion answer; buildResultList appends its suggestions after the live
     * shortcut results.
     */
    private var latestResults: SearchResults? = null

    var query: String = ""
        private set

    /**
     * Query before the latest refreshQuery call; the debounce compares its length with the current
     * one.
     */
    private var previousQuery: String = ""

    /**
     * A one-character query matches only label prefixes with rank 0; otherwise the rank is where
     * the query first occurs in the label, so earlier matches sort first.
     */
    private fun matchShortcut(item: Item, queryPat: String, startsWithOnly: Boolean): RankedMatch? {
        return if (startsWithOnly) {
            if (item.label.startsWith(queryPat)) RankedMatch(item, 0) else null
        } else {
            val pos = item.label.indexOf(queryPat)
            if (pos != -1) RankedMatch(item, pos) else null
        }
    }

    private fun cachedItemFor(ss: SesameShortcut): SesameShortcutItem? {
        // Shortcuts without an id are skipped by every caller, because the id is the cache key.
        val id = ss.id ?: return null
        val existing = shortcutCache[id]
        if (existing != null) return existing
        val newItem = SesameShortcutItem(host, ss, id = nextId())
        shortcutCache.put(ss.id, newItem)
        return newItem
    }

    suspend fun getEmptyQueryItems(): List<BaseItem> {
        return withContext(Dispatchers.Default) {
            val recentItems = host.searchController.recentInstalls
            val installIds = host.sesameManager.recentShortcutIds
            val hotkeys = host.sesameManager.getRecentShortcuts()

            val hasRecents = recentItems.isNotEmpty() || installIds.isNotEmpty()

            // With nothing to show, the list is empty, with not even the spacer.
            if (!hasRecents && hotkeys.isEmpty()) return@withContext ArrayList<BaseItem>(0)

            val headerItems = appState.favoritesSection.getItems()
            val children = mutableListOf<BaseItem>()

            children.add(spacerItem) // index 0

            // Only the item added while the list still holds just the spacer gets
            // SE_HI_OPEN_HOTKEY.
            val firstNonHeaderPos = children.size

            if (hasRecents) {
                // entries taken from recentItems come first, so their index marks them as recently installed
                val recentAndInstalled = (recentItems + installIds).mapIndexedNotNull { ix, id ->
                    host.lifecycleHelper.getShortcut(id)
                            ?.takeIf { it.isVisible && it !in headerItems }
                            ?.let { SearchHintItem(host, it, if (ix < recentItems.size) SE_HI_RECENTLY_INSTALLED else SE_HI_NONE) }
                }

                children.addAll(recentAndInstalled)
            }

            hotkeys.forEach {
                // A hotkey is marked only when no recent item was added before it.
                val hi = if (children.size == firstNonHeaderPos) SE_HI_OPEN_HOTKEY else SE_HI_NONE
                cachedItemFor(it)?.let { cachedItem ->
                    children.add(SearchHintItem(host, cachedItem, hi))
                }
            }

            children
        }
    }

    override fun isEnabled(): Boolean = isSearchEnabled

    override fun getSummary(): CharSequence = query

    /**
     * Takes a snapshot of query so later typing does not change this build; a null build result
     * leaves children as it was.
     */
    override suspend fun updateHsiListAndScrollbarAsync() {
        val queryNow = query
        val itemsRef: List<BaseItem>?

        if (queryNow.isNotEmpty()) {
            val lenNow = queryNow.length
            val lenBefore = previousQuery.length

            // debounce quick single-character typing on longer queries
            if (
                    lenNow > 4 &&
                    ((lenNow - 1) and lenNow) != 0
                    && lenNow - lenBefore == 1
            ) {
                delay(500L)
            }
            itemsRef = withContext(Dispatchers.Default) {
                buildResultList(queryNow, latestResults, this)
            }
        } else {
            itemsRef = getEmptyQueryItems()
        }

        itemsRef?.also {
            children = it
        }
    }

    /**
     * Orders by match position: a match at 0 sorts before one at 3.
     */
    class RankedMatch(val app: Item, private val index: Int) : Comparable<RankedMatch> {
        override fun compareTo(other: RankedMatch): Int {
            return index - other.index
        }
    }

    /**
     * Clears both query fields so that the next refresh starts on the empty-query path and the
     * debounce has no stale length.
     */
    override fun unbind() {
        super.unbind()
        host.uiState.overlays.searchBarVisible = false
        if (!TextUtils.isEmpty(query)) host.suggestions.clearQuery(query)
        query = ""
        previousQuery = ""
    }

    val isQueryEmpty: Boolean get() = query.isEmpty()

    override fun onComplete(results: SearchResults) {
        // Accepts the first answer, or a later one only when its iter is higher and its queryTerm
        // differs from the stored one.
        if (latestResults == null || latestResults!!.iter < results.iter && latestResults!!.queryTerm != results.queryTerm) {
            latestResults = results
            refreshItems()
        }
    }

    /**
     * Stores the old query first so that the debounce in updateHsiListAndScrollbarAsync sees the
     * length change.
     */
    fun refreshQuery(s: String) {
        previousQuery = query
        query = s
        refreshItems()
    }

    private fun buildResultList(queryNow: String, recentResults: SearchResults?, cs: CoroutineScope): List<BaseItem>? {
        val normQuery = queryFormatter.format(queryNow)
        // Based on the formatted query, so the mode follows its length rather than the raw text.
        val startsWithOnly = normQuery.length == 1

        // Items in appState.loader are left out here and listed afterwards as hidden matches.
        val tempSorted = appState.repository.allItems().filter { it !in appState.loader }
                .mapNotNullTo(ArrayList<RankedMatch>()) { matchShortcut(it, normQuery, startsWithOnly) }
                .apply { sort() }

        val tempHidden = appState.loader.getItems()
                .mapNotNullTo(ArrayList<RankedMatch>()) { matchShortcut(it, normQuery, startsWithOnly) }
                .apply { sort() }

        // Returning null when the coroutine was cancelled keeps the current children, since the
        // caller assigns only non-null lists.
        if (!cs.isActive) return null

        val liveData = if (!startsWithOnly)
            // Live search runs only in substring mode; this screen is passed as the completion
            // callback only for raw queries of two or more characters.
            host.sesameManager.search(queryNow, if (queryNow.length >= 2) this else null)
        else null

        if (!cs.isActive) return null

        val results = mutableListOf<BaseItem>()
        results.add(spacerItem)

        // Index 1, just after the spacer: the first entry added at this size gets
        // SE_HI_OPEN_HOTKEY.
        val firstNonHeaderPos = results.size

        tempSorted.forEach {
            val hi = if (results.size == firstNonHeaderPos) SE_HI_OPEN_HOTKEY else SE_HI_NONE
            results.add(SearchHintItem(host, it.app, hi))
        }

        // Hidden matches are never marked as the hotkey, but they still fill the list, so no
        // shortcut added after them can be marked either.
        tempHidden.forEach { results.add(SearchHintItem(host, it.app, SE_HI_HIDDEN)) }

        liveData?.shortcutResults?.forEach { ss ->
            cachedItemFor(ss)?.let { item ->
                val hi = if (results.size == firstNonHeaderPos) SE_HI_OPEN_HOTKEY else SE_HI_NONE
                results.add(SearchHintItem(host, item, hi))
            }
        }

        // firstOrNull: an answer without quick-search results has no first one (first() threw there).
        liveData?.quickSearchResults?.firstOrNull()?.let { ss ->
            cachedItemFor(ss)?.let { item ->
                val hi = if (results.size == firstNonHeaderPos) SE_HI_OPEN_HOTKEY else SE_HI_NONE
                results.add(SearchHintItem(host, item, hi))
            }
        }

        // Suggestions come from the previous accepted answer, which may belong to an earlier query
        // term.
        recentResults?.suggestions?.forEach { ss ->
            cachedItemFor(ss)?.let { item ->
                val hi = if (results.size == firstNonHeaderPos) SE_HI_OPEN_HOTKEY else SE_HI_NONE
                results.add(SearchHintItem(host, item, hi))
            }
        }

        // The market search entry is added only in substring mode, so it always comes last.
        if (!startsWithOnly) {
            results.add(MarketSearchItem(host, this))
        }

        return results
    }

    /**
     * Ids start at 1 and rise with each new cached shortcut item.
     */
    private fun nextId() = idCounter.incrementAndGet()

    companion object
}
