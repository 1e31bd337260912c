/*
 * Compares the apps stored in the launcher database with the activities reported now, and sorts
 * each difference into sets to add or replace, remove, disable or hide. Building the task starts
 * the work at once: init launches a coroutine on the launcher, runs computeChanges on the IO
 * dispatcher, and then hands each non-empty set to changeDispatcher with its own change type. The
 * deferred flag is written to changeDispatcher.firstLoad before any change is applied.
 */
package app.purchase

import android.content.pm.LauncherActivityInfo
import android.text.format.DateUtils
import app.purchase.WidgetHost.ChangeType
import dralalio.launcher.core.DialogHost
import dralalio.launcher.core.SystemStateStore
import dralalio.launcher.util.AppInfoUtil
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.ShortcutEntryList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CheckAppsChangedTask(
    private val launcher: DialogHost,
    val changeDispatcher: WidgetHost,
) {
    /**
     * Result of one comparison: app keys grouped by the action to take, plus deferred, which is
     * true when a stored app was missing while external storage was unmounted.
     */
    class ChangeSet(
        val insertOrReplace: HashSet<AppKey>,
        val remove: HashSet<AppKey>,
        val disable: HashSet<AppKey>,
        val hide: HashSet<AppKey>,
        val deferred: Boolean,
    )

    init {
        launcher.launch {
            // Database reads and package-manager queries run on the IO dispatcher; only
            // dispatching the results happens back in the launcher's coroutine.
            val output = withContext(Dispatchers.IO) { computeChanges() }

            // Set before the applyChanges calls so the dispatcher already knows whether this load
            // is deferred when it handles them.
            changeDispatcher.firstLoad = output.deferred

            // Sets are dispatched in a fixed order (removals, disables, additions, hides), and
            // empty sets are skipped.
            if (output.remove.isNotEmpty()) {
                changeDispatcher.applyChanges(output.remove.toPackageKeys(), ChangeType.REMOVE_DELETE)
            }
            if (output.disable.isNotEmpty()) {
                changeDispatcher.applyChanges(output.disable.toPackageKeys(), ChangeType.REMOVE_DISABLE)
            }
            if (output.insertOrReplace.isNotEmpty()) {
                changeDispatcher.applyChanges(
                    output.insertOrReplace.toPackageKeys(),
                    ChangeType.ADD,
                )
            }
            if (output.hide.isNotEmpty()) {
                changeDispatcher.applyChanges(output.hide.toPackageKeys(), ChangeType.REMOVE_HIDE)
            }
        }
    }

    /**
     * Starts by putting every current activity into insertReplaceSet, then walks the stored rows.
     * A row whose app is unchanged is taken back out, so only new or changed apps stay in that
     * set. A row whose app is gone goes to hide, remove or disable, or sets the defer flag.
     */
    private fun computeChanges(): ChangeSet {
        var shouldDeferLoad = false
        val applicationContext = launcher.context
        val packageManager = applicationContext.packageManager
        val externalStorageMounted = LauncherUtil.isExternalStorageMounted(applicationContext)

        val systemState = SystemStateStore.getLastUpdateTime(launcher)
        val storedApps = launcher.database.appDao().columns

        val profileCache = launcher.userCache

        val currentApps: List<LauncherActivityInfo> = changeDispatcher.getActivityList(null)
        val appMap = HashMap<AppKey, LauncherActivityInfo>(currentApps.size)

        val quietModeManager = profileCache.createQuietStates()
        val insertReplaceSet = HashSet<AppKey>()
        val removeSet = HashSet<AppKey>()
        val disableSet = HashSet<AppKey>()
        val hideSet = HashSet<AppKey>()

        val now = System.currentTimeMillis()
        // Age thresholds for missing apps. For example, an app flagged 0x100 and last updated 2
        // days ago is not hidden, because now minus 3 days is earlier than its update time.
        val oldHideTime = now - DateUtils.DAY_IN_MILLIS * 3
        val oldRemoveTime = now - DateUtils.DAY_IN_MILLIS * 14

        for (app in currentApps) {
            // This key must compare equal to the one built from a stored row's package, class and
            // user; otherwise every app would look new and every stored one would look gone.
            val currentAppKey = AppKey(profileCache, app)
            insertReplaceSet.add(currentAppKey)
            appMap[currentAppKey] = app
        }

        for (item in storedApps) {
            val itemPackage = item.packageName
            val storedAppKey = AppKey(itemPackage, item.className, item.user)
            val currentApp = appMap[storedAppKey]

            if (currentApp == null) {
                // stored app is gone: defer, hide after 3 days, remove after 14 days or disable, by its flags
                if ((item.flags and 2) == 2 && !externalStorageMounted) {
                    shouldDeferLoad = true
                } else if ((item.flags and 0x100) == 0x100) {
                    if (oldHideTime > item.lastUpdatedDate) {
                        hideSet.add(storedAppKey)
                    }
                } else if ((item.flags and 0x200) == 0x200) {
                    if (oldRemoveTime > item.lastUpdatedDate) {
                        removeSet.add(storedAppKey)
                    }
                } else {
                    disableSet.add(storedAppKey)
                }
            } else if ((item.versionCode != LauncherUtil.getPackageVersionCode(packageManager, itemPackage)) ||
                (systemState > item.lastUpdatedDate)
            ) {
                // leave in insertReplaceSet
            } else if (quietModeManager.isQuiet(currentApp.user) != ((item.flags and 0x400) == 0x400)) {
                // leave in insertReplaceSet
            } else if (((item.flags and 0x80) == 0x80) !=
                AppInfoUtil.isSystemApp(currentApp.applicationInfo)
            ) {
                // apk replaced at system apk or viceversa
            } else {
                // Reached only when version code, update time, quiet state and system-app flag all
                // match the stored row, so no ADD is dispatched for it.
                insertReplaceSet.remove(storedAppKey)
            }
        }

        val summary = "CheckAppsChangedTask: insertReplace=$insertReplaceSet disable=$disableSet hide=$hideSet remove=$removeSet"

        // Argument order follows the ChangeSet constructor: insertReplace, remove, disable, hide.
        return ChangeSet(insertReplaceSet, removeSet, disableSet, hideSet, shouldDeferLoad)
    }

    companion object {
        fun Collection<AppKey>.toPackageKeys(): ShortcutEntryList<PackageUserEntry> {
            val packageKeys = ShortcutEntryList<PackageUserEntry>()
            for (key in this) {
                packageKeys.add(key.toPackageKey())
            }
            return packageKeys
        }
    }
}
