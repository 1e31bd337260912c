/*
 * Connects the launcher's item model to listeners that wait on a package name. When items of type
 * 0 are added or changed, it queries the app database on the IO dispatcher, then sets or clears
 * each matching listener's pending flag. It also forwards widget requests to WidgetHost wrapped in
 * ActivityRequest, and reads recent app ids. It registers with lifecycleHelper when constructed,
 * so callbacks can arrive as soon as the object exists.
 */
package app.purchase

import android.graphics.Rect
import android.os.Bundle
import app.purchase.CheckAppsChangedTask as IconRefresher // the app check that reloads changed apps' icons
import dralalio.launcher.core.ServiceContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppManager(
    val launcher: ServiceContainer,
    private val widgetHost: WidgetHost
) : ModelListener {

    /**
     * Nothing removes entries, and adding the same listener twice makes it checked twice per
     * change.
     */
    private val listeners = ArrayList<AppListener>()

    init {
        launcher.lifecycleHelper.addListener(this) // the app model (ItemModel) tells its listeners of changes
    }

    fun bindWidget(key: ComponentUserKey, bounds: Rect, options: Bundle) {
        widgetHost.startActivity(ActivityRequest(key, launcher.userCache), bounds, options)
    }

    fun unbindWidget(key: ComponentUserKey, bounds: Rect, options: Bundle) {
        widgetHost.startAppDetails(ActivityRequest(key, launcher.userCache), bounds, options)
    }

    fun getRecentAppIds(): List<Int> {
        // three days back
        val threshold = (System.currentTimeMillis() - 259200000L)
        // The cutoff is now minus 259,200,000 ms, and 5 is passed to recentAppIds as its second
        // argument.
        return launcher.database.appDao()
            .recentAppIds(threshold, 5)
    }

    override fun onItemsChanged(
        added: List<Item>,
        changed: List<Item>,
        removed: List<Item>
    ) {
        // Only items of type 0 in the result of added.difference(removed) are considered, and a
        // listener that is already pending is skipped.
        added.difference(removed)
            .filter { it.itemType == 0 }
            .forEach { app ->
                listeners.forEach { listener ->
                    if (app.packageName == listener.packageName && !listener.isPending()) {
                        launcher.launch {
                            if (checkIfAppExists(listener.packageName)) {
                                listener.markPending()
                            }
                        }
                    }
                }
            }

        // This is the reverse case: a pending listener whose package changed is cleared once the
        // database no longer has that package.
        changed
            .filter { it.itemType == 0 }
            .forEach { app ->
                listeners.forEach {
                    if (
                        app.packageName == it.packageName && it.isPending()
                    ) {
                        launcher.launch {
                            if (!checkIfAppExists(it.packageName)) {
                                it.clearPending()
                            }
                        }
                    }
                }
            }
    }

    fun refreshIcons() {
        IconRefresher(launcher, widgetHost)
    }

    fun addAppInstalledListener(listener: AppListener) {
        listeners.add(listener)
        // The check runs at once, so a listener added after its package is already stored starts
        // pending without waiting for the next change.
        launcher.launch {
            if (checkIfAppExists(listener.packageName)) {
                listener.markPending()
            }
        }
    }

    open class AppListener(val packageName: String) {
        private var pending = false
        fun isPending(): Boolean {
            return pending
        }

        open fun markPending() {
            pending = true
        }

        open fun clearPending() {
            pending = false
        }
    }

    companion object {

    }

    private suspend fun checkIfAppExists(packageName: String): Boolean {
        // The DAO lookup runs on the IO dispatcher, and the calling coroutine resumes with its
        // result.
        return withContext(Dispatchers.IO) {
            launcher.database.appDao().exists(packageName)
        }
    }
}
