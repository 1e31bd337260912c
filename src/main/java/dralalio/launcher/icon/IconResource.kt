/*
 * Names one drawable of a pack by id; the name is empty if the lookup throws.
 */
package dralalio.launcher.icon

class IconResource(iconPack: ResourceIconPack, val id: Int) {
    val packageName: String = iconPack.packageName
    val name: String = try {
        iconPack.resources.getResourceEntryName(id) ?: ""
    } catch (e: Exception) {
        ""
    }
}
