package dralalio.launcher.shortcut

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

import common.BaseItem
import common.BaseScreen
import app.purchase.HomeCommand
import app.purchase.Item
import app.purchase.PackageUserKey
import common.ScreenType
import common.ShortcutHelper
import app.purchase.SpacerItem

import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.scrollbar.ScrollbarItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShortcutPreviewScreen(
    host: LauncherContext
) : BaseScreen(host, ScreenType.SHORTCUT_PREVIEW) {

    override val title: CharSequence = context.getText(R.string.pref_add_shortcut)

    val packageManager = host.context.packageManager

    /**
     * Returning true tells the caller the request was handled.
     */
    override fun openLaunchSettings(): Boolean {
        host.loadStarted().pendingData.sendCommand(HomeCommand.LAUNCH_SETTINGS)
        return true
    }

    val shortcutHelper = ShortcutHelper(host)

    inner class AppEntry(
        key: PackageUserKey,
        private val applicationInfo: ApplicationInfo
    ) {
        private val adapter = IconScaler(
            host,
            packageManager,
            applicationInfo,
            shortcutHelper
        )
        val packageName = adapter.dependency
        private val shortcuts = ArrayList<Item>(8)

        fun items(): List<BaseItem> {
            // Capacity is the shortcut count plus one for the app header, which always comes
            // first.
            val list = ArrayList<BaseItem>(shortcuts.size + 1)
            list.add(adapter)
            shortcuts.forEach { list.add(ShortcutItem(host, it, adapter.appIcon)) }
            return list
        }

        // At most 8 shortcuts are kept per app
        fun addShortcut(shortcut: Item) {
            // Shortcuts past the eighth are silently ignored.
            if (shortcuts.size < 8) {
                shortcuts.add(shortcut)
            }
        }
    }

    /**
     * Shortcuts are grouped per app on the IO dispatcher; only the finished children and
     * decorations are assigned afterwards, back on the calling context.
     */
    override suspend fun updateHsiListAndScrollbarAsync() {
        val scrollbar = withContext(Dispatchers.IO) {
            val appMap = HashMap<PackageUserKey, AppEntry>()
            host.isSelectable().isSelectable().forEach {
                var entry = appMap[it.packageUserKey]
                if (entry == null) {
                    // A package that cannot be resolved yields null, so its shortcuts are dropped
                    // instead of failing the whole list.
                    val applicationInfo = try {
                        packageManager.getApplicationInfo(
                            it.packageUserKey.packageName,
                            PackageManager.GET_META_DATA
                        )
                    } catch (error: PackageManager.NameNotFoundException) {
                        null
                    }
                    if (applicationInfo != null) {
                        entry = AppEntry(it.packageUserKey, applicationInfo)
                        appMap[it.packageUserKey] = entry
                    }
                }
                // Each shortcut after the first for the same key reuses the entry, so one header
                // serves all of an app's shortcuts.
                entry?.addShortcut(it)
            }
            ScrollbarItem(host, 30).apply {
                addItem(SpacerItem(host, host.metrics.topPadding))
                // HashMap order is not stable, so apps are sorted by packageName to keep the list
                // order fixed across refreshes.
                appMap.values.sortedBy { it.packageName }.forEach { entry ->
                    entry.items().forEach { addItem(it) }
                }
            }
        }
        children = scrollbar.children
        decorations = scrollbar.decorations
    }

    companion object
}
