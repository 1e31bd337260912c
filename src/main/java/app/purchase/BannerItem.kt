/*
 * A list row that reuses the app row's view type and holder but shows a fixed icon and title from
 * its BannerType. When tapped, it sends the type's command through the platform's result holder.
 * Its id carries BANNER_KIND in the high bits and the enum ordinal in the low bits, so the two
 * banners have different ids.
 */
package app.purchase

import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext

/**
 * A banner row at the end of the all-apps list ([AllAppsScreen]): the Pro upgrade, added while the
 * promotion is shown, or the launcher's settings. It shows as an app row (icon and title); a tap
 * opens what it names.
 */
class BannerItem(launcher: LauncherContext, private val bannerType: BannerType) :
    BaseItem(launcher, HomeAdapter.VIEW_TYPE_APP, (BANNER_KIND shl 32) or bannerType.ordinal.toLong()) {

    enum class BannerType(@DrawableRes val iconRes: Int, @StringRes val titleRes: Int, val command: HomeCommand) {
        PRO_UPGRADE(R.drawable.ic_flare_24dp, R.string.pro_promotion_title, HomeCommand.LAUNCH_PRO_UPGRADE),
        SETTINGS(R.drawable.ic_settings_24dp, R.string.app_list_button_settings, HomeCommand.LAUNCH_SETTINGS)
    }

    override fun bind(holder: ListItem) {
        if (holder !is AppHolder) return
        // The holder may have shown an app: its icon load must not land on the banner.
        holder.job?.cancel()
        // Clearing bound unties the holder from the app it showed before.
        holder.bound = null
        holder.icon.setImageResource(bannerType.iconRes)
        holder.title.setText(bannerType.titleRes)
        holder.title.visibility = View.VISIBLE
        // The dot is optional on the holder; a banner never shows one.
        holder.dot?.visibility = View.GONE
    }

    override fun onClick(holder: ListItem, v: View) {
        launcher.platform.resultHolder.sendCommand(bannerType.command)
    }

    override fun equals(other: Any?): Boolean =
        super.equals(other) && other is BannerItem && other.bannerType == bannerType

    /**
     * Hashing by the type alone agrees with equals, which also requires equal types.
     */
    override fun hashCode(): Int = bannerType.hashCode()

    override fun toString(): String = "BannerItem($bannerType)"

    /**
     * For example, SETTINGS has ordinal 1, so its id is (24 shl 32) or 1 = 103079215104 + 1 =
     * 103079215105.
     */
    companion object {
        /** The kind of the banners' row ids (the high 32 bits, see [Ids]). */
        private const val BANNER_KIND = 24L
    }
}
