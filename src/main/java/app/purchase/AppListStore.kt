/*
 * Keeps item sections and one header slot in step with an item repository. The constructor links
 * sections, groups snapshot spans by section index, fills registered sections and the header, and
 * then subscribes to the repository. Changes flow through onItemsChanged, which strips deleted
 * items before telling FeedListeners; onAppListChanged reloads every item on the IO dispatcher and
 * reuses that path.
 */
package app.purchase

import dralalio.launcher.core.AppCoreListener
import dralalio.launcher.core.DialogHost
import dralalio.launcher.widget.IconScaler as WidgetTile // the home widget tile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppListStore(
    val core: DialogHost,
    val repository: ItemModel,
    initialSnapshot: AppCoreListener
) : ModelListener {

    /**
     * Slots for section indexes 0 to 11; each stays null until addSection fills it, and both init
     * and onItemsChanged skip null slots.
     */
    val sections = arrayOfNulls<FeedData>(12)

    val loader = FeedLoader(this, repository, core)

    val recentSection = FeedData(this, core, 6, 0)
    val pinnedSection = FeedData(this, core, 1, 0)
    val favoritesSection = FeedData(this, core, 4, 0)
    val trendingSection = FeedData(this, core, 8, 0)
    val bottomSection = FeedData(this, core, 7, 0)
    val header = SingletonFeed(this, core, 5, 0)
    /** The leisure apps ([LeisurePanel]). */
    val leisureSection = FeedData(this, core, 2, 0)

    val listenersList = mutableListOf<FeedListener>()

    init {
        pinnedSection.setParent(listOf(bottomSection, loader))
        favoritesSection.setParent(listOf(bottomSection))
        bottomSection.setParent(listOf(pinnedSection, favoritesSection, loader))
        loader.setParent(mutableListOf(recentSection))

        header.addListener(object : SingletonFeed.FeedListener {
            override fun onFeedChanged(sectionIndex: Int, old: Item?, new: Item?) {
                // Only slot 5 with a WidgetTile or null is accepted; anything else throws
                // IllegalArgumentException before the widget host is called.
                require(sectionIndex == 5 && (new == null || new is WidgetTile))
                core.widgets.resolveItemSafely(new as WidgetTile?)
            }
        })

        // Group the stored entries by their section index
        val byRank = arrayOfNulls<MutableList<Item>>(12)
        // Spans whose from is 12 or more, or whose anchor the repository cannot resolve, are
        // dropped; two spans with from 3 resolving to A then B give byRank[3] = [A, B].
        initialSnapshot.getSpans().forEach { entry ->
            if (entry.from < 12) {
                repository.getItem(entry.anchor)?.let {
                    byRank[entry.from]?.add(it) ?: byRank.set(entry.from, mutableListOf(it))
                }
            }
        }
        for (i in 0 until 12) {
            // A group reaches a section only if that slot was already registered through
            // addSection.
            byRank[i]?.let { sections[i]?.setItems(it) }
        }
        // The header takes just the first item of group 5.
        byRank[5]?.let { header.setItem(it.first()) }

        repository.addListener(this)
    }

    fun onAppListChanged() {
        core.launch {
            val updated = withContext(Dispatchers.IO) {
                repository.invalidateCache()
                repository.allItems()
            }
            // The reload is reported with no created or deleted items, so sections are left alone
            // and only listeners react.
            onItemsChanged(emptyList(), updated, emptyList())
        }
    }

    override fun onItemsChanged(created: List<Item>, allItems: List<Item>, deleted: List<Item>) {
        if (deleted.isNotEmpty()) {
            for (section in sections) {
                section?.removeItemsSilently(deleted)
            }
            header.removeItems(deleted)
            header.updateAll(deleted)
        }
        // Listeners hear every change, even one without deletions, in the order they were added.
        for (listener in listenersList) {
            listener.onItemsChanged(created, allItems, deleted)
        }
    }

    fun addListener(listener: FeedListener) {
        listenersList.add(listener)
    }

    fun removeListener(listener: FeedListener) {
        listenersList.remove(listener)
    }

    fun addSection(section: FeedData) {
        // sectionIndex() must lie in 0 to 11; a later section with the same index replaces the
        // earlier one.
        sections[section.sectionIndex()] = section
    }

    fun createSection(type: Int): FeedData {
        val specs = core.database.settingsDao().getSpansInRange(type, 2)
        return FeedData(this, core, type, 2, repository.resolveAll(specs))
    }

    fun onWidgetDeleted(widget: WidgetTile) {
        // The header is cleared only when it shows the deleted widget.
        if (header.item == widget) {
            header.setItem(null)
        }
    }

    fun createSectionFor(item: Item): FeedData? {
        val entry = item.getBinder()
        // Only binder types 0 and 2 get a section, built from the spans stored under the entry id;
        // neither this method nor createSection calls addSection.
        if (entry.type != 0 && entry.type != 2) {
            return null
        }
        val specs = core.database.settingsDao().getSpansInRange(entry.id, 1)
        return FeedData(this, core, entry.id, 1, repository.resolveAll(specs))
    }

}
