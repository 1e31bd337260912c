package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.graphics.drawable.Drawable
import app.purchase.WidgetHost
import dralalio.launcher.core.DialogHost

/**
 * An app shortcut as LauncherApps lists it. Its icon comes from LauncherApps; when the system has
 * none for it, the app's own icon (or the default one) stands in.
 */
class LauncherShortcut(
    private val host: DialogHost,
    private val widgetHost: WidgetHost,
    private val info: ShortcutInfo,
) : ShortcutInfo4 {
    override fun getActivity(): ComponentName = info.activity ?: ComponentName(info.`package`, "")
    override fun getId(): String = info.id
    override fun getIcon(density: Int): Drawable = widgetHost.getShortcutIcon(info, density) ?: try {
        host.context.packageManager.getApplicationIcon(info.`package`)
    } catch (e: PackageManager.NameNotFoundException) {
        host.context.packageManager.defaultActivityIcon
    }
    override fun getPackageName(): String = info.`package`
    override fun isEnabled(): Boolean = info.isEnabled
    override fun getLongLabel(): CharSequence = info.longLabel ?: info.shortLabel ?: ""
    override fun getShortLabel(): CharSequence? = info.shortLabel
    override fun getDisabledMessage(): CharSequence? = info.disabledMessage
    override fun getIntents(): Array<Intent> = info.intents ?: emptyArray()
    override fun getRank(): Int = info.rank
    override fun getCategories(): Set<String> = info.categories ?: emptySet()
    override fun getLastChangedTimestamp(): Long = info.lastChangedTimestamp
    override fun getUserSerial(): Long = host.userCache.getSerialNumber(info.userHandle)
    override fun isDynamic(): Boolean = info.isDynamic
    override fun isPinned(): Boolean = info.isPinned
    override fun isDeclaredInManifest(): Boolean = info.isDeclaredInManifest
    override fun isImmutable(): Boolean = info.isImmutable
}
