/*
 * Subclasses pass store, scope, index and type straight to AppListSink; registry only re-exposes
 * that store, and sectionIndex returns the same value as index.
 */
package app.purchase

import dralalio.launcher.core.DialogHost

/**
 * A feed of the app list: feed [index] (favorites 4, media 1, most used 6, hidden apps 9...) of
 * feed [type] (0 the default feeds, 1 action feeds, 2 contextual feeds), kept by [store].
 */
abstract class FeedBase(
    store: AppListStore,
    protected val scope: DialogHost,
    val index: Int,
    val type: Int,
) : AppListSink(store, scope, index, type) {

    /** Holds the listeners told about this feed's changes. */
    protected val registry: AppListStore
        get() = store

    fun sectionIndex(): Int = index
}
