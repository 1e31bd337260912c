/*
 * Runs the custom-icon search screen. search() stores the typed text and starts a SearchTask with
 * the categories, the current results and the last applied query. onSearchResult() takes a
 * finished result only while this screen is current, and then refreshes the shown children.
 * attach() blocks touch and turns scrolling on in the dispatcher, and unbind() undoes both and
 * clears the queries. Decoded drawables sit in a cache keyed by resource id, which the callbacks
 * fill, read and evict.
 */
package dralalio.launcher.icon

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.LruCache

import app.purchase.BaseScreen as BasePreference
import app.purchase.HomeCommandDispatcher
import app.purchase.LabelFormatter as IconHelper
import app.purchase.ScreenType as IconSearchKeys
import app.purchase.Item

import dralalio.launcher.core.LauncherContext

class CustomIconSearch(
    launcherContext: LauncherContext,
    private val loader: ResourceIconPack,
    private val categories: List<IconCategory>,
    private val selectionListener: SelectCustomIconScreen
) : BasePreference(launcherContext, IconSearchKeys.CUSTOM_ICON_SEARCH, emptyArray<Int>(), selectionListener),
    CustomIconCallbacks {

    private val customEnabled: Boolean
    /**
     * Holds at most 100 drawables, counted as entries and keyed by icon resource id; the least
     * recently used one is dropped first.
     */
    private val drawableCache: LruCache<Int, Drawable>
    private val dispatcher: HomeCommandDispatcher
    private val iconHelper = IconHelper(launcherContext)
    private var results: MutableList<CustomIconItem> = ArrayList()
    private var query: String? = null
    /**
     * Query of the last result accepted in onSearchResult, handed to each new SearchTask; query
     * may already be newer than this.
     */
    private var appliedQuery: String? = null

    override val iconLoader: ResourceIconPack
        get() = loader

    override fun isEnabled(): Boolean = customEnabled

    override fun getSummary(): CharSequence {
            val s = query
            return if (s == null) "" else s
        }

    init {
        customEnabled = true
        drawableCache = LruCache(100)
        this.dispatcher = launcherContext.platform.resultHolder
    }

    override fun attach() {
        super.attach()
        dispatcher.isTouchBlocked = true
        dispatcher.setScrolling(true)
        host.analytics.logEvent("custom_icon_search")
    }

    fun search(s: String) {
        query = s
        SearchTask(
            host,
            this,
            categories,
            results,
            appliedQuery,
            s,
            iconHelper
        )
    }

    override fun onItemsChanged(
        first: List<Item>,
        second: List<Item>,
        third: List<Item>
    ) {
        // no-op
    }

    override fun getCachedDrawable(i: Int): Drawable? {
        return drawableCache.get(i)
    }

    fun onSearchResult(result: SearchTask.Result) {
        // A result that arrives after another screen has taken over is dropped, and no state
        // changes.
        if (manager.currentScreen() != this) {
            return
        }
        appliedQuery = result.query
        results = result.items
        // Children get their own copy of the result list.
        children = ArrayList(results)
    }

    override fun cacheDrawable(i: Int, drawable: Drawable) {
        drawableCache.put(i, drawable)
    }

    override fun releaseItem(icon: IconResource) {
        drawableCache.remove(icon.id)
    }

    fun isQueryEmpty(): Boolean {
        return TextUtils.isEmpty(query)
    }

    override fun unbind() {
        super.unbind()
        dispatcher.setScrolling(false)
        dispatcher.isTouchBlocked = false
        // Both queries are cleared, so the summary is empty and the next search starts with no
        // applied query.
        query = null
        appliedQuery = null
    }

    override fun selectIcon(icon: IconResource) {
        selectionListener.selectIcon(icon)
    }
}
