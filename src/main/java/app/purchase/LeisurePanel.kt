/*
 * A picker screen for leisure apps. Suggestions are narrowed to apps in leisure store categories
 * before the base class sorts and limits them, and the confirmed pick is handed to the stored
 * leisure section in one call.
 */
package app.purchase

import android.content.pm.ApplicationInfo
import dralalio.launcher.core.LauncherContext
import app.purchase.HostScreen as SectionType // the picker's kind
import app.purchase.Item as ActionItem // the picked items

/**
 * Settings › Features › Leisure: picks the apps used in free time, kept in the leisure feed
 * ([AppListStore.leisureSection]). Its suggestions are the apps whose store category is a leisure one.
 */
class LeisurePanel(launcher: LauncherContext) : SelectItemInfoScreen(
    launcher,
    SectionType.LEISURE,
    launcher.dataRepository.leisureSection.getItems(),
    true
) {

    override fun sortAndLimitItems(itemList: List<ActionItem>): List<ActionItem> {
        val packageManager = hostContext.context.packageManager
        return super.sortAndLimitItems(itemList.filter {
            // A package that cannot be looked up counts as CATEGORY_UNDEFINED, which is not in
            // LEISURE_CATEGORIES, so it is dropped instead of breaking the list.
            val category = try {
                packageManager.getApplicationInfo(it.getSettings().packageName, 0).category
            } catch (e: Exception) {
                ApplicationInfo.CATEGORY_UNDEFINED
            }
            category in LEISURE_CATEGORIES
        })
    }

    override fun updateItemList(itemList: List<ActionItem>) {
        hostContext.dataRepository.leisureSection.replaceAll(itemList)
    }

    companion object {
        /**
         * Game, audio, video, image, social and news apps qualify; any other category, and an
         * undefined one, does not.
         */
        private val LEISURE_CATEGORIES = setOf(ApplicationInfo.CATEGORY_GAME, ApplicationInfo.CATEGORY_AUDIO,
            ApplicationInfo.CATEGORY_VIDEO, ApplicationInfo.CATEGORY_IMAGE, ApplicationInfo.CATEGORY_SOCIAL,
            ApplicationInfo.CATEGORY_NEWS)
    }
}
