/*
 * Adapts a platform ShortcutInfo to the launcher's ShortcutInfo4 by reading each property from
 * info on every call. Nullable platform values are filled with empty ones, and the user handle is
 * turned into a serial number through the host's user cache.
 */
package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.graphics.drawable.Drawable
import app.purchase.WidgetHost
import dralalio.launcher.core.DialogHost

/**
 * A shortcut the system holds (LauncherApps), as the launcher reads it; its icon is loaded through
 * [widgetHost] and its user is given by serial number.
 */
class LauncherShortcut(
    private val host: DialogHost,
    private val widgetHost: WidgetHost,
    val info: ShortcutInfo,
) : ShortcutInfo4 {
    /**
     * A shortcut with no activity gets a component with its own package and an empty class name,
     * so callers always get a component.
     */
    override fun getActivity(): ComponentName = info.activity ?: ComponentName(info.`package`, "")
    override fun getId(): String = info.id
    /**
     * The icon is not cached here; each call asks widgetHost again for the given density.
     */
    override fun getIcon(density: Int): Drawable? = widgetHost.getShortcutIcon(info, density)
    override fun getPackageName(): String = info.`package`
    override fun isEnabled() = info.isEnabled
    /**
     * A missing long label becomes an empty string, unlike the short label, which may stay null.
     */
    override fun getLongLabel(): CharSequence = info.longLabel ?: ""
    override fun getShortLabel(): CharSequence? = info.shortLabel
    override fun getDisabledMessage(): CharSequence? = info.disabledMessage
    // The system gives launchers no intents for most shortcuts: they start through LauncherApps.
    override fun getIntents(): Array<Intent> = info.intents ?: arrayOf()
    override fun getRank() = info.rank
    override fun getCategories(): Set<String> = info.categories ?: emptySet()
    override fun getLastChangedTimestamp() = info.lastChangedTimestamp
    override fun getUserSerial() = host.userCache.getSerialNumber(info.userHandle)
    override fun isDynamic() = info.isDynamic
    override fun isPinned() = info.isPinned
    override fun isDeclaredInManifest() = info.isDeclaredInManifest
    override fun isImmutable() = info.isImmutable
}
