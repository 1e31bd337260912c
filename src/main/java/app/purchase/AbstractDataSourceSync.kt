/*
 * Keeps a preference's child items synced with the manager: item changes and binding all go
 * through refreshIfNeeded, which syncs only when isReadyToSync holds and the preference is either
 * hidden by default or registered but not yet bound.
 */
package app.purchase

import dralalio.launcher.core.LauncherContext

abstract class AbstractDataSourceSync protected constructor(
        context: LauncherContext,
        surface: PreferenceSurface,
        levels: Array<Int>,
        parent: BasePreference?
) : BasePreference(context, surface, levels, parent) {

    abstract val isReadyToSync: Boolean

    override fun onItemsChanged(oldItems: List<DataItem>, newItems: List<DataItem>, changedItems: List<DataItem>) {
        refreshIfNeeded()
    }

    override fun onItemChanged(position: Int) {
        refreshIfNeeded()
    }

    fun refreshIfNeeded() {
        if ((isHiddenByDefault || isRegistered && !isBound) && isReadyToSync) {
            performSync()
        }
    }

    override fun bind(host: ItemListener) {
        super.bind(host)
        refreshIfNeeded()
    }

    protected open fun performSync() {
        registerWithHost()
        // registerWithHost may leave the preference unregistered, and then nothing is synced and
        // no unbind listener is added.
        if (isRegistered) {
            manager.sync(childItems, false)
            host.onUnbind().register(this)
        }
    }

    override fun attach() {
        if (!isHiddenByDefault) {
            // only the getter is called; its result is not used
            isReadyToSync
        }
        super.attach()
    }
}
