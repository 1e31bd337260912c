/*
 * Holds at most one item for a list span, keyed by offset and limit, and reports each change to
 * listeners and to the settings database. insertAll fills the slot only when it is empty,
 * replaceAll always overwrites it, and updateAll or removeItems clear it when the held item is
 * among those given. Each of these goes through setItem, which notifies listeners at once and then
 * saves asynchronously on the source's scope.
 */
package app.purchase

import dralalio.launcher.core.DialogHost
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SingletonFeed(store: AppListStore, source: DialogHost, limit: Int, offset: Int) : AppListSink(store, source, limit, offset) {

	private val listeners = ArrayList<FeedListener>()
	/**
	 * The JVM name keeps the setter from clashing with the setItem method's signature.
	 */
	@set:JvmName("putItem")
	var item: Item? = null

	override fun isSupported(): Boolean = item != null

	interface FeedListener {
		fun onFeedChanged(align: Int, prev: Item?, item: Item?)
	}

	fun addListener(listener: FeedListener) {
		listeners.add(listener)
	}

	fun removeListener(listener: FeedListener) {
		listeners.remove(listener)
	}

	override fun updateAll(list: List<Item>) {
		val item = this.item
		if (item != null && list.contains(item)) {
			setItem(null)
		}
	}

	override fun insertAll(list: List<Item>) {
		// Passing more or fewer than one item throws IllegalStateException.
		check(list.size == 1)
		if (item == null) {
			setItem(list.first())
		}
	}

	override fun replaceAll(list: List<Item>) {
		check(list.size == 1)
		setItem(list.first())
	}

	fun removeItems(list: List<Item>) {
		val item = this.item
		if (item != null && list.contains(item)) {
			setItem(null)
		}
	}

	// Persists the current item off the main thread; failures are only logged.
	private suspend fun saveFeed(item: Item?) {
		withContext(saveDispatcher) {
			try {
				source.database.settingsDao().addSpanFromItem(offset, limit, item)
			} catch (e: Exception) {
				ErrorHandler.logError(e)
			}
		}
	}

	fun setItem(item: Item?) {
		// Setting an equal item fires no listener and no save.
		if (this.item != item) {
			val prev = this.item
			item?.requireValidId()
			this.item = item
			for (listener in listeners) {
				listener.onFeedChanged(offset, prev, item)
			}
			source.launch {
				saveFeed(item)
			}
		}
	}
}
