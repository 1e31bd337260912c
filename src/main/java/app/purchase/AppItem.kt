/*
 * Models one launcher activity for one user as a list item. Construction sets up its label,
 * lowercased label and section index key; the database constructor then refreshes those from the
 * stored entry through updateFrom. Opening and icon loading take the direct path for the device's
 * own user and go through LauncherApps for other profiles; delete and showInfo hand off to system
 * screens.
 */
package app.purchase

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.os.UserHandle
import android.view.View
import dralalio.launcher.core.DialogHost
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.scrollbar.CharacterItem
import dralalio.launcher.util.PackageUtils
import timber.log.Timber

/**
 * A launcher activity of one user profile, as the model holds it: it opens with the activity's
 * launch intent and loads the activity's icon.
 */
class AppItem(
    host: DialogHost,
    id: Int,
    val component: ComponentName,
    val user: UserHandle,
    label: String,
    private var flags: Long = 0L
) : ActionItemSource(host, PackageUserKey(component.packageName, user), Anchor(id, 0)) {

    init {
        // The lowercased label is passed next to the label, and the scrollbar section comes from
        // the label's index key.
        setup(id, label, label.lowercase(), null, 0, CharacterItem(host.sectionIndexer.computeIndexKey(label)), 0, 0)
    }

    /** The app as the database holds it (its user given by serial number). */
    constructor(host: DialogHost, info: ProductInfo) : this(
        host, info.id, ComponentName(info.sku, info.token),
        host.userCache.getUserForSerial(info.priceMicros) ?: Process.myUserHandle(),
        info.title, info.flags.toLong()
    ) {
        // The user came from the serial in priceMicros, falling back to the own user; setup now
        // runs again with the stored description, quantity and count.
        updateFrom(info)
    }

    /**
     * Takes the stored label, flags, rank and usage of this app after the database changed. The
     * icon is loaded again, so a new icon pack or custom icon shows on its rows (it kept the old one).
     */
    fun updateFrom(info: ProductInfo) {
        // Flags are replaced first, so isVisible follows the new entry: flags of 0x300 contain the
        // hidden bit and make it false.
        flags = info.flags.toLong()
        setup(info.id, info.title, info.description, null, 0, CharacterItem(launcher.sectionIndexer.computeIndexKey(info.title)),
            info.quantity, info.count)
    }

    fun componentName(): ComponentName = component

    /** True for an app of the device's own user, not of a work or other profile. */
    fun isDefault(): Boolean = user == Process.myUserHandle()

    /** The id the item model keeps this app under (its slot, as ItemModel.putItem names it). */
    val userId: Int get() = getBinder().id

    fun getFlags(): Long = flags

    /** Hidden apps stay in the model but are left out of the lists. */
    val isVisible: Boolean
        get() = (flags and FLAG_HIDDEN) == 0L

    /**
     * A package that is not installed counts as not a system app.
     */
    fun isSystemApp(): Boolean = try {
        val info = context.packageManager.getApplicationInfo(component.packageName, 0)
        (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** The intent the home screen starts for this app. */
    fun launchIntent(): Intent = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .setComponent(component)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)

    override fun onOpen(launcher: LauncherContext, sourceView: View?, info: ItemHolder?, viewBundle: Bundle?) {
        // The view's on-screen bounds: an 80 by 80 view at 40, 100 gives Rect(40, 100, 120, 180);
        // no view gives null.
        val bounds = sourceView?.let {
            val location = IntArray(2)
            it.getLocationOnScreen(location)
            Rect(location[0], location[1], location[0] + it.width, location[1] + it.height)
        }
        try {
            // Apps of other profiles are started through LauncherApps with the same bounds and
            // options.
            if (user == Process.myUserHandle()) {
                val intent = launchIntent()
                intent.sourceBounds = bounds
                context.startActivity(intent, viewBundle)
            } else {
                val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
                launcherApps.startMainActivity(component, user, bounds, viewBundle)
            }
            // Reached only after a successful start; a missing activity or a security refusal is
            // logged and onLaunched is skipped.
            onLaunched(launcher, info)
        } catch (e: ActivityNotFoundException) {
            Timber.w(e, "cannot open %s", component)
        } catch (e: SecurityException) {
            Timber.w(e, "cannot open %s", component)
        }
    }

    // Through the icon manager (a custom icon, the icon pack); straight from the system when the
    // launcher activity is not listed.
    override fun loadIcon(): Drawable? = launcher.customIcons.loadIcon(this) ?: try {
        // Tried only when the icon manager gives null; any failure here yields null rather than an
        // exception.
        if (user == Process.myUserHandle()) {
            context.packageManager.getActivityIcon(component)
        } else {
            val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
            // The launch intent resolves to the activity for that user, and its icon is taken at
            // density 0, the default.
            launcherApps.resolveActivity(launchIntent(), user)?.getIcon(0)
        }
    } catch (e: Exception) {
        null
    }

    override fun isMovable() = true

    override fun isInstalled(): Boolean = PackageUtils.isPackageInstalled(context.packageManager, component.packageName)

    /** Asks the system to uninstall the app's package (for its user). */
    override fun delete(launcher: LauncherContext) {
        // The package URI carries the class name as its fragment, and EXTRA_USER targets the app's
        // profile.
        val intent = Intent(Intent.ACTION_DELETE, Uri.fromParts("package", component.packageName, component.className))
            .putExtra(Intent.EXTRA_USER, user)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // With no activity to handle the uninstall, the user is told instead.
            ErrorHandler.showActivityNotFound(context)
        }
    }

    /** Opens the system's app info screen of this app, from the view at [bounds]. */
    fun showInfo(launcher: LauncherContext, bounds: Rect, margins: Rect) {
        val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
        try {
            // A missing details screen is reported to the user; a security refusal is only logged.
            launcherApps.startAppDetailsActivity(component, user, bounds, null)
        } catch (e: ActivityNotFoundException) {
            ErrorHandler.showActivityNotFound(context)
        } catch (e: SecurityException) {
            Timber.w(e, "cannot show info of %s", component)
        }
    }

    companion object {
        /** The hidden bit of the app entry's flags (AppEntityInitializer.setHidden). */
        const val FLAG_HIDDEN = 0x100L
    }
}
