/*
 * Declares the CustomIcon table's queries: the pending icons to apply, and the delete, read,
 * insert and mark-applied steps for one item's rows.
 */
package dralalio.launcher.icon

/**
 * The custom icons' DAO; [CustomIconDaoImpl] implements it on the Room database.
 */
abstract class CustomIconDao {
    abstract fun getCustomIconItems(): List<CustomIcon.PendingIcon>
    abstract fun deleteIcons(itemId: Int, itemType: Int, launcherPackageName: String?)
    abstract fun getIconData(itemId: Int, itemType: Int, launcherPackageName: String?): CustomIcon.IconData?
    abstract fun insert(customIcon: CustomIcon)
    abstract fun markApplied(id: Int, packageName: String?)
}
