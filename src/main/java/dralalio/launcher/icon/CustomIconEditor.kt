/*
 * Applies, stores and drops icons chosen for single items, and opens the screens that choose them.
 * setIconRes loads the app's icon through IconManager with the chosen override on the IO
 * dispatcher, writes a CustomIcon row keyed by the item and launcher pack, then sets the icon on
 * the item and reports the change. resetIcon deletes those rows and reloads the item's own icon
 * the same way. storedIcon and loadIcon read the rows back under whatever pack IconManager reports
 * when they are called.
 */
package dralalio.launcher.icon

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.graphics.drawable.Drawable
import android.net.Uri
import app.purchase.Anchor
import app.purchase.AppItem
import app.purchase.Item
import app.purchase.LauncherUtils
import dralalio.launcher.core.DialogHost
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.core.ServiceContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.purchase.IconPack as AppEntry

/**
 * Icons chosen for single items (the icon pack dialog's per-item choices and the custom icon
 * picker), kept in the CustomIcon table for the launcher's pack of the moment, so they outlive the
 * process and are set aside while another launcher pack is used.
 */
class CustomIconEditor(private val host: DialogHost) {
    private val context: Context = host.context
    private val iconManager get() = host.iconManager
    private val dao get() = host.database.customIconDao()

    /** The launcher's pack as the custom icons are keyed: `~none~` when no pack is chosen. */
    private fun launcherPack() = iconManager.selectedIconPackPackage() ?: NO_PACK

    /** The icon stored for [anchor] under the launcher's current pack, or null. */
    fun storedIcon(anchor: Anchor): Drawable? =
        dao.getIconData(anchor.id, anchor.type, launcherPack())?.icon?.let { IconManager.decodeBitmap(it) }

    /**
     * The icon [app] shows: its stored custom icon, else its launcher activity's icon through the
     * launcher's pack; null when the activity cannot be found.
     */
    fun loadIcon(app: AppItem): Drawable? {
        // A stored row for the current launcher pack wins; the activity is looked up only when
        // there is none.
        storedIcon(app.getBinder())?.let { return it }
        val info = activityInfo(app) ?: return null
        // Passing null as the override loads the icon the launcher pack itself gives, and the
        // result's bitmap is wrapped as a drawable.
        return iconManager.loadAppIcon(info, appEntry(app, info), iconManager.getIconPackLoaded(), null, iconManager.useRoundIcons())
            ?.let { IconBitmap(it.icon) }
    }

    /** Gives [item] the icon [override] names and keeps it. */
    fun setIconRes(item: Item, override: IconSet): Job = host.launch {
        // Only app items can take a chosen icon; any other item ends the job with nothing stored
        // or changed.
        val app = item as? AppItem ?: return@launch
        // The load, PNG encoding and insert run on the IO dispatcher; a missing activity or a null
        // load gives null, and the job ends before the item is touched.
        val data = withContext(Dispatchers.IO) {
            val info = activityInfo(app) ?: return@withContext null
            iconManager.loadAppIcon(info, appEntry(app, info), iconManager.getIconPackLoaded(), override, iconManager.useRoundIcons())
                ?.also { data ->
                    val (packName, resourceName) = when (override) {
                        is IconPackOverride -> override.packageName to null
                        is DrawableOverride -> override.icon.packageName to override.icon.name
                        // The row records where the icon came from: a whole pack keeps no resource
                        // name, a single drawable keeps its package and name, and no pack is
                        // stored as NO_PACK.
                        NoPackOverride -> NO_PACK to null
                    }
                    // The row is written before the item changes, under the launcher pack of this
                    // moment, with the active flag and suggestion index 0.
                    dao.insert(
                        CustomIcon(app.getBinder(), FLAG_ACTIVE, packName, resourceName, data.bytes, data.color, launcherPack(), 0, VERSION)
                    )
                }
        } ?: return@launch
        app.setIcon(IconBitmap(data.icon))
        app.isIconLoaded = true
        showChange(app)
    }

    /** Drops the icon chosen for [item]; it shows its own (or the launcher pack's) icon again. */
    fun resetIcon(item: Item): Job = host.launch {
        val anchor = item.getBinder()
        val icon = withContext(Dispatchers.IO) {
            // Only this item's rows under the current launcher pack are deleted; choices kept
            // under other packs stay.
            dao.deleteIcons(anchor.id, anchor.type, launcherPack())
            item.loadIcon()
        }
        item.setIcon(icon)
        item.isIconLoaded = icon != null
        showChange(item)
    }

    // The model tells its lists (the home page's rows among them) that the item changed, so they
    // show its new icon.
    private fun showChange(item: Item) {
        (host as? ServiceContainer)?.lifecycleHelper?.onItemsChanged(emptyList(), listOf(item), emptyList())
    }

    /** Lets the user pick [item]'s icon from [loader]'s icon list (the list shows the picker screen). */
    fun setCustomIcon(item: Item, loader: ResourceIconPack) {
        // The host must be a LauncherContext; otherwise the cast throws ClassCastException.
        val launcher = host as LauncherContext
        val screen = SelectCustomIconScreen(launcher, loader, item)
        launcher.screenManager.show(screen)
        screen.refreshItems()
    }

    /** Opens the sheet that picks [item]'s icon: a pack's icon, its own icon or a reset. */
    fun showIconEditor(item: Item) {
        host.dialogManager.replaceDialog(IconPackModel.create(host, item))
    }

    /** Opens the store's search for icon packs. */
    fun openStore(context: DialogHost) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=icon%20pack&c=apps"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // When no app can open the store link, the error is logged and nothing is shown.
        try {
            context.context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            LauncherUtils.logException(e)
        }
    }

    private fun activityInfo(app: AppItem): LauncherActivityInfo? {
        val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
        val component = app.componentName()
        // Only an activity with exactly the item's component counts; a package that is gone, or
        // that no longer has that activity, gives null.
        return launcherApps.getActivityList(component.packageName, app.user).firstOrNull { it.componentName == component }
    }

    // The app record the pack code reads (its colour) and writes (the app's own icon); for an item
    // it lives only as long as one icon load.
    private fun appEntry(app: AppItem, info: LauncherActivityInfo): AppEntry {
        val component = info.componentName
        val label = app.title
        // Only the item id, the component, the user's serial number and the label (also
        // lowercased) come from the app; the other fields are fixed.
        return AppEntry(
            app.getBinder().id, component.packageName, component.className, host.userCache.getSerialNumber(info.user),
            0, ByteArray(0), 0, 0L, 0L, 0L, 0L, label, label.lowercase(), 0, 0, 0, 0
        )
    }

    companion object {
        const val NO_PACK = "~none~"
        const val FLAG_ACTIVE = 1
        const val VERSION = 1
    }
}
