/*
 * Renames an app in the background. Construction starts a coroutine that finds the app's launcher
 * activity, stores a label entry off the main thread, and then dispatches the change that results.
 * Items that are not apps, and apps with no matching activity, store nothing and dispatch nothing.
 */
package app.purchase

import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import dralalio.launcher.core.LauncherContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Gives an app the label [name] chosen by the user, or, with a null name, its own label again.
 * Starts on construction: the label is stored off the main thread, then the model tells its
 * listeners that the item changed.
 */
class ItemRenamer(private val launcher: LauncherContext, private val item: Item, private val name: String?) {

    init {
        launcher.launch {
            // store runs on Dispatchers.IO because it queries the system and writes the database;
            // dispatching happens back in the launcher's coroutine context.
            val changes = withContext(Dispatchers.IO) { store() }
            changes?.dispatchChanges()
        }
    }

    private fun store(): ItemChangeTracker? {
        // A null here ends the rename without storing or dispatching anything.
        val app = item as? AppItem ?: return null
        val info = activityInfo(launcher, app) ?: return null
        val dao = launcher.database.appDao()
        // The entry is keyed by package, class and the user's serial number, so the same app under
        // another user profile keeps its own label.
        val entry = dao.createEntry(app.componentName().packageName, app.componentName().className,
            launcher.userCache.getSerialNumber(app.user))
        AppEntityInitializer(launcher).setLabel(info, entry, name)
        dao.saveEntry(entry)
        return ItemChangeTracker(launcher).also { it.addChange(ItemChangeTracker.AddItemChange(app, entry), true) }
    }

    companion object {
        /** The label the app's launcher activity has in the system. */
        fun defaultName(launcher: LauncherContext, item: Item): String {
            val app = item as? AppItem ?: return item.title
            return activityInfo(launcher, app)?.label?.toString() ?: item.title
        }

        private fun activityInfo(launcher: LauncherContext, app: AppItem): LauncherActivityInfo? {
            val launcherApps = launcher.context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
            // Only the activity with exactly this component counts; when there is none, the result
            // is null.
            return launcherApps.getActivityList(app.componentName().packageName, app.user)
                .firstOrNull { it.componentName == app.componentName() }
        }
    }
}
