/*
 * Builds the all-apps list and its scrollbar and tracks the search-bar setting. A background build
 * collects all items and puts into a ScrollbarItem a favorites section, the current spacer, one
 * entry per item (AppItem entries are passed through the notification center), an optional
 * pro-upgrade banner and a settings banner. The result then becomes the children, the decorations
 * and the scrollbar presenter's items. A search bar exists only while the KEY_TOOLBAR preference
 * is off, and the constructor registers this screen as a storage listener.
 */
package app.purchase

import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.scrollbar.ScrollSection as HsiType // the scrollbar's section kinds
import dralalio.launcher.scrollbar.ScrollbarItem
import dralalio.launcher.scrollbar.TintedIconItem
import java.util.concurrent.atomic.AtomicReference
import app.purchase.DefaultScrollbarAdapter as AppEntry // an app list row of one item
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AllAppsScreen(launcher: LauncherContext, homeScreen: HomeScreen) :
    BaseScreen(launcher, ScreenFilter.ALL, arrayOf(9), homeScreen), BillingManager.PurchaseListener {
    private var toolbarEnabled = launcher.prefs.getBoolean("KEY_TOOLBAR", false)
    /**
     * Holds the spacer sized to the cell size; the background build reads it, and onLayoutChanged
     * swaps it so later builds use the new size.
     */
    private val adapterRef = AtomicReference<BaseItem>(SpacerItem(launcher, launcher.itemListener.cellSize))
    private var searchBar: ViewHolderData? = if (!toolbarEnabled) ViewHolderData(host.context, R.drawable.ic_search_24dp) else null

    init {
        activate()
        launcher.storage.addListener(this)
    }

    override suspend fun updateHsiListAndScrollbarAsync() {
        val sectionFactory = withContext(Dispatchers.Default) {
            val items = host.lifecycleHelper.allItems()
            host.iconManager.getIconPackLoaded()
            ScrollbarItem(host, items.size).apply {
                addSection(TintedIconItem(host.context.resources.getDrawable(R.drawable.ic_round_star_border_24dp),
                    "", HsiType.FAVORITES))
                addItem(adapterRef.get())
                items.forEachIndexed {_, item ->
                    var entry: ReplaceableItem = AppEntry(host, 0, item)
                    if (item is AppItem) entry = host.notificationCenter.createHsi(host, entry)
                    addItem(entry)
                }
                if (host.storage.promoState.isShown()) addItem(BannerItem(host, BannerItem.BannerType.PRO_UPGRADE))
                addItem(BannerItem(host, BannerItem.BannerType.SETTINGS))
            }
        }
        // Runs back on the caller's context, so children change only after the whole build has
        // finished.
        children = sectionFactory.getItems()
        setDecorations(sectionFactory.getDecorations())
        host.scrollbarPresenter.items = getDecorations()
    }

    override fun isSectionHeadersEnabled() = false

    /**
     * Always reports the press as handled after closing search.
     */
    override fun onBackPressed(): Boolean {
        host.toolbarPresenter.closeSearch()
        return true
    }

    fun toggleSearchBar() {
        toolbarEnabled = !toolbarEnabled
        // Applies the same rule as the constructor: no search bar while the toolbar is on.
        setSearchBar(if (!toolbarEnabled) ViewHolderData(host.context, R.drawable.ic_search_24dp) else null)
        with(host.prefs.edit()) {
            putBoolean("KEY_TOOLBAR", toolbarEnabled)
            apply()
        }
        // Tells the manager to refresh this screen after the toolbar flag and preference change.
        manager.notifyChanged(this)
    }

    override fun onLayoutChanged(settings: ItemListener) {
        val spacer = SpacerItem(host, settings.cellSize)
        adapterRef.set(spacer)
        // Guarded because set(0) on an empty list would throw; the current first child is swapped
        // for the new spacer right away.
        if (!childItems.isEmpty()) {
            childItems.set(0, spacer)
            if (manager.isAttachedTo(this)) manager.scrollTo(0)
        }
    }

    override fun onProStatusChanged(flags: BillingManager.PurchaseFlags) {
        refreshSearchBar()
    }

    override fun getSearchBar() = searchBar

    override fun isSearchCapable() = true

    fun setSearchBar(searchBar: ViewHolderData?) {
        this.searchBar = searchBar
    }

    override fun onStop() {
        super.onStop()
        host.toolbarPresenter.closeSearch()
    }

}
