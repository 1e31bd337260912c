/*
 * Builds and holds the choices for the icon pack sheet, which IconPackDialog shows. create lists
 * the launcher's own entries first, then every installed package that answers one of the pack
 * actions, and marks the launcher's current pack. The accessors hand these to the dialog.
 */
package dralalio.launcher.icon

import android.content.Intent
import android.content.pm.PackageManager
import androidx.annotation.StringRes
import app.purchase.Item
import dralalio.launcher.R
import dralalio.launcher.core.DialogHost
import dralalio.launcher.dialog.DialogHost as DialogUi
import dralalio.launcher.dialog.DialogModel

/**
 * What the icon pack sheet shows: the packs to choose from, the launcher's pack, and the item the
 * choice is for (null: the choice is the launcher's pack).
 */
class IconPackModel(
    private val packs: List<IconPackInfo>,
    private val currentPack: String?,
    private val item: Item?,
    @StringRes private val titleRes: Int
) : DialogModel() {

    fun iconPacks() = packs

    fun currentPackName() = currentPack

    fun selectedItem() = item

    /**
     * The sheet is an IconPackDialog that reads this model, titled by titleRes.
     */
    override fun createPresenter(host: DialogUi) = IconPackDialog(host, this, titleRes)

    override fun isCancelable() = true

    companion object {
        /** The intents icon packs answer to, so launchers can find them. */
        private val PACK_ACTIONS = arrayOf(
            "org.adw.launcher.THEMES",
            "com.novalauncher.THEME",
            "com.gau.go.launcherex.theme",
            "com.dlto.atom.launcher.THEME",
        )

        /** The installed icon packs, by label. */
        fun installedPacks(host: DialogHost): List<IconPackInfo> {
            val pm = host.context.packageManager
            // LinkedHashSet drops a package that answers several of the actions and keeps the
            // order in which each was first found.
            val packages = LinkedHashSet<String>()
            for (action in PACK_ACTIONS) {
                pm.queryIntentActivities(Intent(action), PackageManager.GET_META_DATA)
                    .mapTo(packages) { it.activityInfo.packageName }
            }
            // A package uninstalled between the query and this lookup throws NameNotFoundException
            // and is left out; the rest are sorted by lowercased label, so letter case does not
            // split the order.
            return packages.mapNotNull { packageName ->
                try {
                    val info = pm.getApplicationInfo(packageName, 0)
                    IconPackInfo(packageName, info.loadLabel(pm).toString())
                } catch (e: PackageManager.NameNotFoundException) {
                    null
                }
            }.sortedBy { it.label.lowercase() }
        }

        /**
         * The sheet for choosing the launcher's pack (no [item]: default icons, dots, then the
         * installed packs) or one item's (reset, default icons, dots, then the installed packs).
         */
        fun create(host: DialogHost, item: Item?): IconPackModel {
            val context = host.context
            val entries = ArrayList<IconPackInfo>()
            if (item != null) {
                entries.add(IconPackInfo("~reset~", context.getString(R.string.icon_pack_reset)))
            }
            entries.add(IconPackInfo("~none~", context.getString(R.string.icon_pack_none)))
            entries.add(IconPackInfo(DotsIconPack.DOTS, context.getString(R.string.icon_pack_dots)))
            entries.addAll(installedPacks(host))
            // With no pack chosen, ~none~ is current, the same key CustomIconEditor uses for no
            // pack.
            val current = host.iconManager.selectedIconPackPackage() ?: "~none~"
            // The title tells an item's sheet apart from the launcher's.
            val title = if (item == null) R.string.icon_pack_title else R.string.app_options_edit_icon
            return IconPackModel(entries, current, item, title)
        }
    }
}
