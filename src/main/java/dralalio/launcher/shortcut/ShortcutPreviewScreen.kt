/*
 * Builds a screen listing apps that have shortcuts, each headed by its label and followed by up to
 * eight of its shortcuts. The async update groups shortcuts by PackageUserKey into AppEntry
 * objects on the IO dispatcher and skips packages that cannot be resolved. It then sorts the apps
 * by package name and stores the flat list in children. attach calls refreshItems each time the
 * screen is shown, and tapping a ShortcutRow passes its item to the shortcut manager.
 */
package dralalio.launcher.shortcut

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.view.View

import app.purchase.BaseItem
import app.purchase.BaseScreen
import app.purchase.HomeAdapter
import app.purchase.HomeCommand
import app.purchase.Item
import app.purchase.ListItem
import app.purchase.PackageUserKey
import app.purchase.ReplaceableItem
import app.purchase.ScreenType
import app.purchase.SpacerItem
import app.purchase.TextHolder

import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShortcutPreviewScreen(
    host: LauncherContext
) : BaseScreen(host, ScreenType.SHORTCUT_PREVIEW) {

    val title: CharSequence = host.context.getText(R.string.pref_add_shortcut)

    val packageManager = host.context.packageManager

    /**
     * Each call also sends a LAUNCH_SETTINGS command through the result holder, so every query has
     * that side effect as well as returning true.
     */
    override fun isSwitchable(): Boolean {
        host.platform.resultHolder.sendCommand(HomeCommand.LAUNCH_SETTINGS)
        return true
    }

    val shortcutHelper = ShortcutHelper(host)

    inner class AppEntry(
        key: PackageUserKey,
        private val applicationInfo: ApplicationInfo
    ) {
        private val adapter = AppHeaderItem(
            host,
            packageManager,
            applicationInfo
        )
        // Same string as applicationInfo.packageName; it is the key the app groups are sorted by.
        val packageName = adapter.dependency
        private val shortcuts = ArrayList<Item>(8)

        fun items(): List<BaseItem> {
            // Capacity is one header plus the shortcuts, and the header is always first.
            val list = ArrayList<BaseItem>(shortcuts.size + 1)
            list.add(adapter)
            shortcuts.forEach { list.add(ShortcutRow(host, it)) }
            return list
        }

        // At most 8 shortcuts are kept per app
        fun addShortcut(shortcut: Item) {
            if (shortcuts.size < 8) {
                shortcuts.add(shortcut)
            }
        }
    }

    override suspend fun updateHsiListAndScrollbarAsync() {
        val scrollbar = withContext(Dispatchers.IO) {
            val appMap = HashMap<PackageUserKey, AppEntry>()
            host.shortcutManager.getShortcutsForUserSet().forEach {
                // Shortcuts with the same package and user share one entry, so only the first of
                // them looks up ApplicationInfo.
                var entry = appMap[it.getSettings()]
                if (entry == null) {
                    val applicationInfo = try {
                        packageManager.getApplicationInfo(
                            it.getSettings().packageName,
                            PackageManager.GET_META_DATA
                        )
                    } catch (error: PackageManager.NameNotFoundException) {
                        // An unknown package gives null, so no entry is stored and this shortcut
                        // is skipped. The lookup is tried again for each later shortcut with that
                        // key.
                        null
                    }
                    if (applicationInfo != null) {
                        entry = AppEntry(it.getSettings(), applicationInfo)
                        appMap[it.getSettings()] = entry
                    }
                }
                // Once an entry holds 8 shortcuts, later ones for that app are dropped.
                entry?.addShortcut(it)
            }
            ArrayList<BaseItem>(30).apply {
                // The spacer always comes first, pushing the list down by the listener's top
                // offset.
                add(SpacerItem(host, host.itemListener.topOffset))
                // Sorting replaces the HashMap's undefined order, e.g. com.a before com.b. Entries
                // for the same package under different users keep no defined order between them.
                appMap.values.sortedBy { it.packageName }.forEach { entry ->
                    entry.items().forEach { add(it) }
                }
            }
        }
        // Assigned after withContext returns, so children is set back on the calling coroutine's
        // context, not on the IO thread.
        children = scrollbar
    }

    // The list is built each time the screen is shown.
    override fun attach() {
        refreshItems()
    }

    /** The header of one app's shortcuts: the app's label. */
    class AppHeaderItem(host: LauncherContext, packageManager: PackageManager, applicationInfo: ApplicationInfo) :
        BaseItem(host, HomeAdapter.VIEW_TYPE_TEXT, applicationInfo.packageName.hashCode().toLong()) {
        /**
         * The item id is this package name's hash, so headers for the same package under different
         * users get the same id.
         */
        val dependency: String = applicationInfo.packageName
        /**
         * Loaded once when the header is built, which happens during the IO-dispatcher step of the
         * update.
         */
        private val label: CharSequence = applicationInfo.loadLabel(packageManager)

        override fun bind(holder: ListItem) {
            // Holders of any other type are left unchanged.
            if (holder is TextHolder) holder.textView.text = label
        }
    }

    /** One shortcut to add: a tap adds it (pins it, or configures it first). */
    class ShortcutRow(host: LauncherContext, item: Item) :
        ReplaceableItem(host, HomeAdapter.VIEW_TYPE_APP, item, item.getBinder().itemId) {
        override fun onClick(holder: ListItem, v: View) {
            launcherContext.shortcutManager.handleShortcutAction(item)
        }
    }

    companion object
}
