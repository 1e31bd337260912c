/*
 * Lets the user pick a replacement icon for one item from an icon pack, and serves as the callback
 * target for its icon rows. Categories come from the icon manager's cache for this loader, or are
 * loaded on the IO dispatcher. The rows share a position-keyed drawable cache held here, and
 * choosing an icon stores an override for the item.
 */
package dralalio.launcher.icon

import android.graphics.drawable.Drawable
import android.util.LruCache
import app.purchase.BaseItem
import app.purchase.BaseScreen as IconPreference
import app.purchase.Item
import app.purchase.ScreenType as PreferenceType
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import dralalio.launcher.icon.ResourceIconPack as IconLoader

class SelectCustomIconScreen(launcher: LauncherContext, private val loader: IconLoader, private val item: Item) : IconPreference(launcher, PreferenceType.CUSTOM_ICON), CustomIconCallbacks {
    private val context get() = host.context
    /**
     * Shown as the preference summary: the edit-icon label and the item title, joined by the
     * concatenation_dot string.
     */
    val summary = context.getString(R.string.concatenation_dot, context.getText(R.string.app_options_edit_icon), item.title)
    override fun getSummary(): CharSequence = summary

    /**
     * Holds at most 100 drawables; beyond that, the least recently used entries are evicted.
     */
    private val cachedDrawables = LruCache<Int, Drawable>(100)
    private var categories = listOf<IconCategory>()
    override fun isEnabled() = true

    // Besides answering, notifies the host's attached listener about the item when visible
    override val isVisibleInParent: Boolean get() {
        if (super.isVisibleInParent) {
            host.attach().onItemsLoaded(item, manager.host)
            return true
        }
        return false
    }

    override fun onItemsChanged(addedItems: List<Item>, updatedItems: List<Item>, removedItems: List<Item>) {
    }

    override fun getCachedDrawable(position: Int) = cachedDrawables.get(position)
    override fun cacheDrawable(position: Int, drawable: Drawable) {
        cachedDrawables.put(position, drawable)
    }
    override fun releaseItem(icon: IconResource) {
        cachedDrawables.remove(icon.id)
    }
    override val iconLoader get() = loader

    override suspend fun updateHsiListAndScrollbarAsync() {
        // Use the categories cached for this loader, loading them only when none are cached
        val cached = host.iconManager.cachedEntriesFor(loader)
        val loadedCategories = cached ?: loadCustomIcons()
        categories = loadedCategories
        // Only the first category's icons become rows, with null entries dropped. With no
        // categories the row list is empty.
        children = loadedCategories.firstOrNull()?.icons?.filterNotNull()?.mapTo(ArrayList<BaseItem>()) { CustomIconItem(host, this, it) } ?: arrayListOf()
    }

    suspend fun loadCustomIcons(): List<IconCategory> {
        // Category parsing runs off the calling thread. The filter call and the return happen back
        // on the caller's dispatcher.
        val loadedCategories = withContext(Dispatchers.IO) {
            loader.loadCategories()
        }
        host.iconManager.filterEntries(loader, loadedCategories)
        return loadedCategories
    }

    fun startSearch() {
        // Does nothing until categories have been loaded, or if the pack yielded none.
        if (categories.isEmpty()) return
        val fragment = CustomIconSearch(host, loader, categories, this)
        manager.show(fragment)
    }

    override fun unbind() {
        super.unbind()
        host.ui.scrollbar.setVisible(false)
    }

    override fun selectIcon(icon: IconResource) {
        val drawable = loader.loadDrawable(icon.id)
        // If the pack cannot load the drawable, no override is stored.
        if (drawable != null) {
            host.customIcons.setIconRes(item, DrawableOverride(icon, drawable))
        }
        // Read only for its getter's side effect, which notifies the host's listener when the
        // screen is visible.
        isVisibleInParent
    }

    override fun attach() {
        super.attach()
        // The scrollbar is shown while the screen is attached and hidden again in unbind.
        host.ui.scrollbar.setVisible(true)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SelectCustomIconScreen) return false
        // Two screens match only with equal base state, loader and item. hashCode mixes the same
        // values.
        if (!super.equals(other)) return false

        if (loader != other.loader) return false
        if (item != other.item) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + loader.hashCode()
        result = 31 * result + item.hashCode()
        return result
    }
}
