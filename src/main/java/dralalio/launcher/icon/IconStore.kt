/*
 * Reads one item's stored custom icon through the CustomIcon DAO, keyed by item id, type and icon
 * pack package, and repackages it as a CachedIcon.
 */
package dralalio.launcher.icon

import dralalio.launcher.savesystem.Database

/**
 * The icons stored for single items: the bitmap of the custom icon chosen for an item under the
 * current icon pack, which takes the place of the icon loaded from the app.
 */
class IconStore(private val database: Database) {

    /** An icon from the store; [bytes] is null when none is stored. [flags] holds its colour. */
    class CachedIcon(val bytes: ByteArray? = null, val flags: Int = 0)

    fun getIcon(itemId: Int, itemType: Int, iconPackPackage: String): CachedIcon {
        val data = database.customIconDao().getIconData(itemId, itemType, iconPackPackage)
            ?: return CachedIcon()
        return CachedIcon(data.icon, data.iconColor)
    }
}
