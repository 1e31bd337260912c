/*
 * Collects pages that must be unbound and unbinds them all in one call, emptying the set first.
 */
package app.purchase

/**
 * The [BasePreference] pages that synced their children into the launcher list: the
 * [ScreenManager] unbinds each of them once, when the list next changes page.
 */
class PageUnbinds {
    /**
     * Keeps insertion order: a page added twice is unbound only once, and pages are unbound in the
     * order they were added.
     */
    private val pages = LinkedHashSet<BasePreference>()

    fun register(page: BasePreference) {
        pages.add(page)
    }

    /** The page registries' name for [register]. */
    fun add(page: BasePreference) = register(page)

    fun unbindAll() {
        // A copy, so a page may register again while it is unbound.
        val all = pages.toList()
        pages.clear()
        for (page in all) {
            page.unbind()
            page.onUnbind()
        }
    }
}
