/*
 * Performs first-start setup: construction records the update time and starts a coroutine that
 * builds the app list on the IO dispatcher, then determines the lock-screen workaround and passes
 * the list and a SystemStateStore to the view model. Building the list turns each launcher
 * activity into an entity while posting progress, wipes history, shortcuts, widgets, spans and
 * items, inserts the new entities, and reloads the layout.
 */
package dralalio.launcher.core

import androidx.lifecycle.MutableLiveData
import app.purchase.AppEntityInitializer
import app.purchase.ErrorHandler
import app.purchase.IconPack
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
    private val progress: MutableLiveData<Float> = viewModel.getProgress()

    init {
        SystemStateStore.saveUpdateTime(launcher)
        launcher.launch {
            val list = withContext(Dispatchers.IO) { loadAppList() }
            launcher.lockScreenManager.determineUseWorkaroundAutomatically()
            viewModel.applyItems(list, presenter)
        }
    }

    private fun loadAppList(): List<Item> {

        val database = launcher.database
        val itemDao = database.appDao()
        val ignored = IgnoredComponents.load(launcher)

        // Every profile's launcher activities, as LauncherApps lists them.
        val apps = launcher.eventBus.getActivityList(null)
        val appEntities = ArrayList<IconPack>(apps.size)
        val total = apps.size.toFloat()

        val dataLoader = AppEntityInitializer(launcher)
        var progressCount = 0
        // Advances only when an entity is added, so ids stay consecutive from 1; three activities
        // with the second failing give ids 1 and 2.
        var counter = 1
        for (info in apps) {
            // A failing activity is logged and skipped, but still counts toward progress.
            try {
                // The position is the entity's id; createEntity's second argument is its flags,
                // which a new app starts without.
                val entity = dataLoader.createEntity(info, 0, true).also { it.id = counter }
                if (entity != null) {
                    appEntities.add(entity)
                    counter++
                }
            } catch (ignored: Exception) {
                ErrorHandler.logError(ignored)
            }
            progressCount++
            // reports the share of processed activities
            progress.postValue(progressCount / total)
        }

        // Each table is cleared in its own try, so one failure does not stop the others.
        try {
            database.historyDao().clear()
        } catch (ignored: Exception) {
            ErrorHandler.logError(ignored)
        }

        try {
            database.shortcutDao().deleteAll()
        } catch (ignored: Exception) {
            ErrorHandler.logError(ignored)
        }

        try {
            database.widgetDao().deleteAll()
        } catch (ignored: Exception) {
            ErrorHandler.logError(ignored)
        }

        // These three share one try, so if clearing spans or items throws, the insert is skipped.
        try {
            database.settingsDao().clearSpans()
            itemDao.clearAll()
            itemDao.insertAll(appEntities)
        } catch (ignored: Exception) {
            ErrorHandler.logError(ignored)
        }

        // Runs after the inserts, so the layout and allItems come from the rewritten tables.
        launcher.lifecycleHelper.loadLayout(AppCoreListener(launcher.database))
        launcher.lifecycleHelper.invalidateCache()
        // The feeds read the database when first used, which must happen off the main thread.
        launcher.dataRepository
        return launcher.lifecycleHelper.allItems()
    }
}
