package dralalio.launcher.core

import androidx.lifecycle.GMuFd6xljPBdCPTLCT5
import app.purchase.AppEntityInitializer
import app.purchase.AppShortcutManager
import app.purchase.ErrorHandler
import app.purchase.IconPack
import common.IgnoredComponents
import app.purchase.Item
import app.purchase.SetupWizardViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FirstStartTask(
    private val launcher: LauncherContext,
    private val viewModel: SetupWizardViewModel
) {

    private val presenter = SystemStateStore(launcher)
    private val progress: GMuFd6xljPBdCPTLCT5<Float> = viewModel.progress

    init {
        SystemStateStore.attach(launcher)
        launcher.launch {
            val list = withContext(Dispatchers.cy1z3aJUgG2D34NDdbPQ7P()) { loadAppList() }
            launcher.lockScreenManager.prepare()
            viewModel.applyItems(list, presenter)
        }
    }

    private fun loadAppList(): List<Item> {

        val database = launcher.database
        val itemDao = database.itemDao
        val ignored = IgnoredComponents.load(launcher)

        val apps = AppShortcutManager.getActivities(launcher.currentUser)
        val appEntities = ArrayList<IconPack>(apps.size)
        val total = apps.size.toFloat()

        val dataLoader = AppEntityInitializer(launcher, ignored)
        var progressCount = 0
        // counter is the position passed to createEntity and advances only when an entity is
        // returned, so stored entities get gapless positions 1, 2, 3…; with 4 activities and one
        // null, positions run 1 to 3.
        var counter = 1
        for (info in apps) {
            try {
                val entity = dataLoader.createEntity(info, counter, true)
                if (entity != null) {
                    appEntities.add(entity)
                    counter++
                }
            } catch (ignored: Exception) {
                ErrorHandler.logError(ignored)
            }
            // progressCount counts every activity, including skipped and failed ones, so progress
            // still ends at exactly 1.0 (4 activities give 0.25, 0.5, 0.75, 1.0). With no
            // activities the loop never runs and nothing divides by zero.
            progressCount++
            // reports the share of processed activities
            progress.ZxEMZh84r2ByisWBh6U1uGO(progressCount / total)
        }

        // Each clear sits in its own try so that one failing table does not stop the others from
        // being cleared.
        try {
            database.historyDao.clear()
        } catch (ignored: Exception) {
            ErrorHandler.logError(ignored)
        }

        try {
            database.appDao.deleteAll()
        } catch (ignored: Exception) {
            ErrorHandler.logError(ignored)
        }

        try {
            database.widgetDao.deleteAll()
        } catch (ignored: Exception) {
            ErrorHandler.logError(ignored)
        }

        // These share one try: if a clear throws, the new items are not inserted.
        try {
            database.settingsDao.clear()
            itemDao.clear()
            itemDao.insertAll(appEntities)
        } catch (ignored: Exception) {
            ErrorHandler.logError(ignored)
        }

        launcher.core.addListener(AppCoreListener(launcher.database))
        launcher.core.markLoaded()
        // The returned list is the core's items, not appEntities directly.
        return launcher.core.items
    }
}
