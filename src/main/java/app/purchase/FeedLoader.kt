package app.purchase

import dralalio.launcher.core.DialogHost

/**
 * The hidden apps (feed 9): apps the user keeps out of the lists. An app hidden here leaves the
 * most used apps.
 */
class FeedLoader(store: AppListStore, private val repository: ItemModel, scope: DialogHost) :
    FeedData(store, scope, 9, 0)
