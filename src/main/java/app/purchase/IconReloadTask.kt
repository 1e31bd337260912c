/*
 * Reapplies system labels, icons or flags to stored apps, shortcuts and widgets, chosen by
 * ReinitType, and queues the changed rows for the matching home-screen tiles. doInBackground runs
 * updateApps, updateShortcuts and updateWidgets in that order on the IO dispatcher. Each reads
 * rows from the database, rewrites them, finds tiles with the same id and adds changes to the
 * shared itemUpdater. Once the IO block returns, the queued changes are dispatched together. A
 * task runs only once: a second call to doInBackground fails its check.
 */
package app.purchase

import android.content.pm.LauncherActivityInfo
import android.util.SparseArray
import app.purchase.IconReloadTask.ReinitType.*
import dralalio.launcher.core.HomeScreen
import dralalio.launcher.core.SystemStateStore
import dralalio.launcher.shortcut.ShortcutInfo2
import dralalio.launcher.shortcut.ShortcutInfo4
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.HashMap

class IconReloadTask(
    private val launcher: HomeScreen,
    private val type: ReinitType,
    startImmediately: Boolean = true,
) {
    private val launcherId = SystemStateStore.getLastUpdateTime(launcher)
    private val iconCache = SystemStateStore(launcher)
    private val database = launcher.database
    // Made on first use, in the background: the tracker reads the item model, which loads from the
    // database, and the task may be made on the main thread before the model is loaded.
    private val itemUpdater by lazy { ItemChangeTracker(launcher) }
    private val labelBuilder = LabelFormatter(launcher)

    /**
     * Set by the first doInBackground call, so the automatic launch and a manual call cannot both
     * run the task.
     */
    private var started = false

    init {
        if (startImmediately) {
            // With startImmediately false, nothing runs until the caller invokes doInBackground
            // itself.
            launcher.launch { doInBackground() }
        }
    }

    /**
     * updateApps acts on every type. updateShortcuts acts only on ALL_LABELS and ALL_ICONS.
     * updateWidgets acts only on ALL_LABELS.
     */
    enum class ReinitType {
        ALL_LABELS,
        ALL_ICONS,
        APP_ICONS,
        APP_ICONS_WITHOUT_LAUNCHER_ICON,
        APP_FLAGS,
        APP_ALL_PROPERTIES,
    }

    private fun updateWidgets() {
        if (type != ALL_LABELS) {
            return
        }

        val widgetDao = database.getWidgetDao()
        val widgets = widgetDao.getAllWidgets()
        val tiles = launcher.getLifecycleHelper().getTiles()

        // A widget that has no tile still gets its new label; a change is queued only when a tile
        // with the same widget id is found.
        for (widget in widgets) {
            widget.setLabel(labelBuilder.buildLabel(widget.getPackageName()))
            val tileBinder = tiles.firstOrNull { it.getWidget().getId() == widget.getId() }

            if (tileBinder != null) {
                itemUpdater.addChange(ItemChangeTracker.WidgetChange(tileBinder, widget), false)
            }

            widgetDao.remove(widget)
        }
    }

    private fun updateShortcuts() {
        if (type != ALL_LABELS && type != ALL_ICONS) {
            return
        }

        val shortcutDao = database.shortcutDao()
        val containers = launcher.lifecycleHelper.getShortcuts().filterIsInstance<ShortcutInfo2>()
        val shortcuts = shortcutDao.getShortcuts()

        // When the flag is off, every lookup below gives null and the let blocks are skipped.
        // ALL_LABELS then only recomputes normalizedLabel from the stored label, but a change is
        // still queued for each matched tile.
        val shortcutMap: Map<String, ShortcutInfo4> = if (FeatureFlags.useMapBuilder) {
            val list = launcher.shortcutManager.getAllShortcuts()
            list.associateBy { it.getId() }
        } else {
            emptyMap()
        }

        val cache = launcher.shortcutManager

        // Before the shortcuts have started loading, shortcuts whose flags are zero get their time
        // stamp reset to 0, so the next change check takes them as changed.
        if (!cache.isLoadStarted()) {
            shortcuts.forEach { shortcut ->
                if (shortcut.flags == 0) {
                    shortcut.timeStamp = 0
                }
            }
        }

        // Stops here so an empty list is never passed to updateAll.
        if (shortcuts.isEmpty()) return

        shortcuts.forEach { shortcut ->
            val shortcutInfo = shortcutMap[shortcut.shortcutId]

            // The early return above means only these two types reach this branch.
            when (type) {
                ALL_LABELS -> {
                    shortcutInfo?.let {
                        // Flag bit 0x80 marks a custom label: the system's label then goes to the
                        // stashed original, and the shown label stays.
                        if (shortcut.flags and 0x80 != 0) {
                            shortcut.originalLabel = it.getLabel()
                        } else {
                            shortcut.label = it.getLabel()
                        }

                        val title: String? = it.getShortLabel()?.toString()

                        // The short label is stored (as IconEntry2 does) only when it differs from
                        // the label; a null short label also differs, so it is cleared.
                        if (it.getLabel() != title) {
                            shortcut.longLabel = title
                        }
                    }

                    shortcut.normalizedLabel = labelBuilder.format(shortcut.label)
                }
                ALL_ICONS -> {
                    shortcutInfo?.let {
                        val userHandle = launcher.userCache.getUserForSerial(shortcut.user)
                        val iconDrawable = it.getIcon(launcher.iconManager.currentIconSize())

                        val decoded = iconDrawable?.let { dr ->
                            launcher.iconManager.createIconData(dr, userHandle)
                        }

                        decoded?.let { icon ->
                            if (shortcut.flags and 0x40 != 0) {
                                shortcut.originalIcon = icon.bytes
                                shortcut.originalIconColor = icon.color
                            } else {
                                shortcut.icon = icon.bytes
                                shortcut.iconColor = icon.color
                            }
                        }
                    }
                }
                else -> throw SwitchCaseException(type)
            }

            var tileBinder: ShortcutInfo2? = null

            // The first container whose binder id equals the shortcut's row id is taken; the
            // search is linear, once per shortcut.
            for (item in containers) {
                if (item.getBinder().id == shortcut.id) {
                    tileBinder = item
                    break
                }
            }

            tileBinder?.let {
                itemUpdater.addChange(
                    ItemChangeTracker.ShortcutChange(it, shortcut),
                    true,
                )
            }
        }

        shortcutDao.updateAll(shortcuts)
    }

    private suspend fun updateApps() {
        val entries = database.appDao()
        val activities = launcher.eventBus.getActivityList()
        // Presized to the activity count, with one entry per key; a later activity with an equal
        // key replaces an earlier one.
        val activitiesByKey = HashMap<AppKey, LauncherActivityInfo>(activities.size)
        val entities = entries.allEntries
        val appsById = SparseArray<IconPack>(entities.size)
        val appUpdater = AppEntityInitializer(launcher, emptyList(), launcherId, labelBuilder)

        for (info in activities) {
            activitiesByKey[AppKey(launcher.userCache, info)] = info
        }

        // Drops the launcher's own component for the current user, so its entity finds no activity
        // and is left unchanged.
        if (type == APP_ICONS_WITHOUT_LAUNCHER_ICON) {
            // Leave the launcher's own activity out
            activitiesByKey.remove(
                AppKey(HomeComponent.homeComponent, launcher.userCache.mySerial)
            )
        }

        for (i in entities.indices) {
            val entity = entities[i]
            // Entities with no matching activity are not changed and are not added to appsById,
            // but updateAll still writes them back.
            val info = activitiesByKey[AppKey(entity.packageName, entity.className, entity.user)]

            if (info != null) {
                when (type) {
                    ALL_LABELS -> appUpdater.refreshApp(info, entity)
                    ALL_ICONS, APP_ICONS, APP_ICONS_WITHOUT_LAUNCHER_ICON -> appUpdater.updateIcon(info, entity)
                    APP_FLAGS -> appUpdater.refreshFlags(info, entity)
                    APP_ALL_PROPERTIES -> {
                        // updateApp returns an entity that replaces this array slot, so updateAll
                        // writes the returned object.
                        entities[i] = appUpdater.updateApp(info, entity, true)
                    }
                }

                appsById.put(entity.id, entity)
            }
        }

        // Null tiles are skipped; other tiles are matched to updated entities by binder id.
        for (tile in launcher.lifecycleHelper.getItems()) {
            if (tile != null) {
                val entity = appsById.get(tile.getBinder().id)

                if (entity != null) {
                    itemUpdater.addChange(ItemChangeTracker.AddItemChange(tile, entity), true)
                }
            }
        }

        entries.updateAll(*entities)
    }

    suspend fun doInBackground() {
        // Throws IllegalStateException if the task has already run.
        check(!started)

        started = true
        SystemStateStore.getLastUpdateTime(launcher)

        // The database reads and writes run on IO; the dispatch below runs after this block
        // returns, back on the caller's context.
        withContext(Dispatchers.IO) {
            updateApps()
            updateShortcuts()
            updateWidgets()
        }

        itemUpdater.dispatchChanges()

        if (type == ALL_LABELS) {
            // System state is saved only after a label reload.
            iconCache.saveSystemState()
        }
    }
}
