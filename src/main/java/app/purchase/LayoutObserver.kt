/*
 * Passes the layout changes of one ItemListener on to a set of settings pages, and registers
 * itself with that listener once, when it is built.
 */
package app.purchase

/**
 * The [BasePreference] pages that follow the launcher list's layout (its cell size, its padding) apart
 * from the item listener: [observe] lays a page out at once and keeps it, [add] keeps it; each kept page
 * hears of every later change of [layout].
 */
class LayoutObserver(private val layout: ItemListener) : ItemListener.LayoutListener {
    /**
     * An insertion-ordered set: pages hear of changes in the order they were added, and a page
     * added twice keeps a single entry.
     */
    private val pages = LinkedHashSet<BasePreference>()

    init {
        layout.addListener(this, false)
    }

    fun observe(page: BasePreference) {
        add(page)
        page.onLayoutChanged(layout)
    }

    fun add(page: BasePreference) {
        pages.add(page)
    }

    operator fun contains(page: BasePreference) = page in pages

    override fun onLayoutChanged(layout: ItemListener) {
        // Iterating over a copy lets a page add pages while it is being told; those pages hear of
        // changes from the next one on.
        for (page in pages.toList()) page.onLayoutChanged(layout)
    }
}
