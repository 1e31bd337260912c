package app.purchase

import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import dralalio.launcher.core.ServiceContainer
import dralalio.launcher.icon.IconSet
import dralalio.launcher.icon.IconStore
import dralalio.launcher.util.AppInfoUtil
import dralalio.launcher.util.EntityException
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.LauncherUtil
import kotlinx.coroutines.delay

/**
 * Builds IconPack records from LauncherActivityInfo and updates their label, icon, flag bits and
 * timestamps. Every timestamp this instance writes is the single loadTime taken at construction.
 */
class AppEntityInitializer(private val launcher: ServiceContainer,
                           private val requests: List<ActivityRequest> = emptyList(),
                           private val updateThreshold: Long = -1L,
                           private val labelFormatter: LabelFormatter = LabelFormatter(launcher))
{

    private val packageManager = launcher.context.packageManager
    private val iconPack = launcher.iconManager.getIconPackLoaded()
    /**
     * Key passed to the icon store when no icon pack is loaded.
     */
    private val iconPackPackage = iconPack?.packageName ?: "~none~"
    private val themedIcons = launcher.iconManager.useRoundIcons()
    private val userManager = launcher.userCache.createQuietStates()
    private val loadTime = System.currentTimeMillis()
    /**
     * Reached only through iconCache and userCache below, which createEntity reads only when its
     * icon argument is true.
     */
    private val iconCacheLazy = LauncherUtil.lazyOf { IconCacheInitializer(launcher.context, packageManager) }
    private val userCacheLazy = LauncherUtil.lazyOf { UserCacheInitializer(requests) }
    private val iconCache get() = iconCacheLazy.value
    private val userCache get() = userCacheLazy.value

    private fun isSystemApp(info: ApplicationInfo) = info.flags and ApplicationInfo.FLAG_SYSTEM == ApplicationInfo.FLAG_SYSTEM

    /**
     * Only records with lastUpdatedDate >= updateThreshold are bumped. The default of -1 lets any
     * non-negative date through; with a threshold of 1000, a date of 500 stays unchanged.
     */
    private fun applyTimestamp(lf: IconPack){
        if (lf.lastUpdatedDate >= updateThreshold){
            lf.lastUpdatedDate = loadTime
        }
    }

    /**
     * Rebuilds the flags from the app and user state and keeps only bits 0x20 and 0x40 from the
     * old value. For example, old flags 0x265 keep 0x60, so the pinned (0x200) and hidden (0x100)
     * bits are dropped.
     */
    private fun applyFlags(info: LauncherActivityInfo, lf: IconPack){
        val applicationInfo = info.applicationInfo
        val flags = (if (isSystemApp(applicationInfo)) 0x8 else 0) or
                (if (isOnExternalStorage(applicationInfo)) 0x2 else 0) or
                (if (AppInfoUtil.isSystemApp(applicationInfo)) 0x80 else 0) or
                (if (userManager.isQuiet(info.user)) 0x400 else 0) or
                (lf.flags and 0x60)
        lf.flags = flags
    }

    /**
     * Returns false only when bit 0x20 is set. A missing activity label still succeeds and is
     * stored as an empty title.
     */
    private fun applyLabel(info: LauncherActivityInfo, lf: IconPack): Boolean {
        // a label set by the user is kept
        if (lf.flags and 0x20 == 0x20) return false
        val title = info.label?.toString() ?: ""
        val label = labelFormatter.format(title)
        lf.label = title
        lf.normalizedLabel = label
        return true
    }

    private fun isOnExternalStorage(info: ApplicationInfo) = info.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE == ApplicationInfo.FLAG_EXTERNAL_STORAGE

    /**
     * With the cache off and bit 0x40 set, the existing icon is kept and counted as a success.
     * With the cache on, cached bytes found by lf.id and icon pack win. Otherwise the icon is
     * reloaded with no icon set.
     */
    private fun applyIcon(info: LauncherActivityInfo, lf: IconPack): Boolean {
        if (!FeatureFlags.iconCacheEnabled && lf.flags and 0x40 == 0x40) return true
        val cicn = if (FeatureFlags.iconCacheEnabled) {
            launcher.iconStore.getIcon(lf.id, 0, iconPackPackage)
        } else {
            IconStore.CachedIcon()
        }
        return if (cicn.bytes != null) {
            lf.icon = cicn.bytes
            lf.iconColor = cicn.flags
            true
        } else {
            applyIconResource(info, lf, null)
        }
    }

    fun applyIconResource(info: LauncherActivityInfo, lf: IconPack, iconSet: IconSet?): Boolean {
        // Clears 0x40 and sets it again only for an explicit iconSet. This happens before loading,
        // so the bit stays even when the load fails.
        val fs = (lf.flags and 0x40.inv()) or if (iconSet != null) 0x40 else 0
        lf.flags = fs
        val cicn = launcher.iconManager.loadAppIcon(info, lf, iconPack, iconSet, themedIcons)
        if (cicn != null) {
            val bytes = cicn.bytes
            if (bytes != null) {
                lf.icon = bytes
                lf.iconColor = cicn.color
                return true
            }
        }
        return false
    }

    /**
     * The timestamp moves only when an icon was applied.
     */
    fun updateIcon(info: LauncherActivityInfo, lf: IconPack){
        if (applyIcon(info, lf)) applyTimestamp(lf)
    }

    fun setLabel(info: LauncherActivityInfo, lf: IconPack, label: CharSequence?){
        if (label == null){
            // The bit must be cleared first, or applyLabel would return early and keep the custom
            // label.
            lf.flags = (lf.flags and 0x20.inv())
            applyLabel(info, lf)
        }else{
            // Marks the label as user-set, so later applyLabel calls leave it alone.
            lf.flags = lf.flags or 0x20
            lf.label = label.toString()
            lf.normalizedLabel = labelFormatter.format(label)
        }
    }

    /**
     * Runs label, then icon, then flags. The label and icon steps read bits 0x20 and 0x40 from the
     * flags argument before applyFlags overwrites everything except those two bits. Throws
     * EntityException when either step fails.
     */
    fun createEntity(
            info: LauncherActivityInfo,
            flags: Int,
            icon: Boolean
    ): IconPack {
        val applicationInfo = info.applicationInfo
        val componentName = info.componentName
        val request = ActivityRequest(info)
        val serialNumber = launcher.userCache.getSerialNumberLogged(request.user)
        val isSystem = isSystemApp(applicationInfo)
        var iconTime = 0L
        var iconPos = 0
        // Without icon, iconTime and categories stay 0 and neither cache is touched.
        if (icon) {
            iconTime = iconCache.getTime(applicationInfo)
            iconPos = userCache.createIcon(request, iconTime, isSystem)
        }

        val iconPack = IconPack(
                flags = flags,
                packageName = componentName.packageName,
                className = componentName.className,
                user = serialNumber,
                categories = iconPos,
                versionCode = LauncherUtil.getPackageVersionCode(packageManager, componentName.packageName),
                installDate = info.firstInstallTime,
                lastUpdatedDate = loadTime,
                addedToDbDate = loadTime
        ).also { it.iconTime = iconTime }
        if (!applyLabel(info, iconPack)) throw EntityException("no label")
        if (!applyIcon(info, iconPack)) throw EntityException("no icon")
        applyFlags(info, iconPack)
        return iconPack
    }

    fun setManaged(lf: IconPack, managed: Boolean){
        // applyFlags recomputes 0x400 from the user's quiet state, so a later refreshFlags
        // replaces this value.
        lf.flags = if (managed) lf.flags or 0x400 else lf.flags and 0x400.inv()
        lf.lastUpdatedDate = loadTime
    }

    fun setPinned(lf: IconPack, pinned: Boolean){
        lf.flags = if (pinned) lf.flags or 0x200 else lf.flags and 0x200.inv()
        lf.statusTime = loadTime
        lf.lastUpdatedDate = loadTime
    }

    fun refreshApp(info: LauncherActivityInfo, lf: IconPack) {
        applyLabel(info, lf)
        applyTimestamp(lf)
    }

    suspend fun updateApp(info: LauncherActivityInfo, lf1: IconPack?, force: Boolean): IconPack {
        // True when the old record has bit 0x100 or 0x200 set.
        val isPriority = lf1 != null && (lf1.flags and 0x300) != 0
        val updateIcon = force || lf1 == null || isPriority
        // Flags start at 0, so the checks for 0x20 and 0x40 inside createEntity never skip the
        // label or icon step here.
        val lf2 = createEntity(
                info,
                0,
                updateIcon
        )
        if (lf1 == null) return lf2
        // Keeps the old identity and dates, so the result replaces lf1 instead of counting as a
        // new entry.
        lf2.id = lf1.id
        lf2.addedToDbDate = lf1.addedToDbDate
        lf2.installDate = lf1.installDate
        // Without a fresh icon lookup, the new record would otherwise carry 0 for both fields.
        if (!updateIcon){
            lf2.iconTime = lf1.iconTime
            lf2.categories = lf1.categories
        }
        // statusTime carries over only for records with bit 0x100. For other records it keeps
        // whatever value IconPack gives it.
        if (lf1.flags and 0x100 == 0x100) lf2.statusTime = lf1.statusTime
        // A user-set label survives the rebuild.
        if (lf1.flags and 0x20 == 0x20) {
            lf2.flags = lf2.flags or 0x20
            lf2.label = lf1.label
            lf2.normalizedLabel = lf1.normalizedLabel
        }
        // besides flagged entries, roughly one update in 32 is checked as well
        val memoryTime = (System.currentTimeMillis() and 0b11111) == 0L
        val isRestore = lf1.flags and 0x1 == 0x1
        if (isRestore || memoryTime) {
            // Sets or clears bits 0x815 from the settings check. While the check holds, it waits
            // 300 ms and checks again, at most packageName.length + 1 times. The first failing
            // check clears the bits and leaves the loop.
            for (i in 0..lf2.packageName.length) {
                val shouldIwait = launcher.settings.options.isEnabled &&
                        launcher.settings.iconList.all { it == null || it.length < 32 }
                lf2.flags = if (shouldIwait) {
                    lf2.flags or 0x815
                }else{
                    lf2.flags and 0x815.inv()
                }
                if (shouldIwait) delay(300) else break
            }
        }
        // The old icon-set bit and icon bytes override the freshly loaded icon.
        if (lf1.flags and 0x40 == 0x40) {
            lf2.flags = lf2.flags or 0x40
            lf2.icon = lf1.icon
        }
        return lf2
    }

    fun setHidden(lf: IconPack, hidden: Boolean){
        // Like setPinned, this updates both statusTime and lastUpdatedDate.
        lf.flags = if (hidden) lf.flags or 0x100 else lf.flags and 0x100.inv()
        lf.statusTime = loadTime
        lf.lastUpdatedDate = loadTime
    }

    /**
     * Applies the current system, storage and quiet-user state, then bumps the timestamp if the
     * threshold allows.
     */
    fun refreshFlags(info: LauncherActivityInfo, lf: IconPack) {
        applyFlags(info, lf)
        applyTimestamp(lf)
    }


}
