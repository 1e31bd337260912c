/*
 * Keeps the launcher's stored shortcut rows in step with the system's shortcuts, and handles
 * pinning, unpinning, launching and listing them. The init block registers this object with the
 * platform's result holder, the platform, the data repository and the shortcut repository.
 * onScrolled and the two reset methods call initShortcuts, which either rebuilds the stored table
 * through loadAllNsc or starts CheckShortcutsChangedTask; shortcutsLoaded and one preference flag
 * per pin mode guard it. Pin, unpin and Sesame requests do their database work on Dispatchers.IO,
 * then call ItemChangeTracker.dispatchChanges once that block returns.
 */
package dralalio.launcher.shortcut

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.os.Bundle
import android.os.UserHandle
import android.widget.Toast

import androidx.core.content.edit

import app.purchase.Item as ActionItem
import app.purchase.ActivityResults as ActivityResultDispatcher
import app.purchase.AppItem
import app.purchase.WidgetHost as AppShortcutManager
import app.purchase.AppKey as ComponentUserKey
import app.purchase.ErrorHandler
import app.purchase.FeedListener
import app.purchase.HomeCommand
import app.purchase.HomeCommandDispatcher
import app.purchase.ItemChangeTracker
import app.purchase.ItemKey
import app.purchase.LabelFormatter as ShortcutLookupContext
import app.purchase.LauncherUtils
import app.purchase.PackageUserEntry
import app.purchase.PackageUserKey

import dralalio.launcher.R
import dralalio.launcher.core.ServiceContainer
import dralalio.launcher.sesame.SesameActionConfigInfo
import dralalio.launcher.sesame.SesameIntegration
import dralalio.launcher.sesame.SesameShortcutItem
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.ShortcutEntryList
import dralalio.launcher.util.SwitchCaseException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

/**
 * Acts as a feed listener, home listener, activity-result listener and shortcut listener at once.
 * The repository supplies system shortcuts, pinning, starting and host-permission checks, and in
 * init this object becomes its listener.
 */
class ShortcutManager(val launcher: ServiceContainer, private val repository: AppShortcutManager,
    private val sesameIntegration: SesameIntegration)
        : FeedListener,
        HomeCommandDispatcher.HomeListener,
        ActivityResultDispatcher.ActivityResultListener,
        AppShortcutManager.ShortcutsListener {

    /**
     * Becomes true the first time initShortcuts finds host permission, whether or not a load runs
     * or succeeds. Only resetNInitialized and resetInitialized clear it.
     */
    private var shortcutsLoaded = false

    /**
     * Read once at construction. It holds the two initialization flags, one for the legacy mode
     * and one for the new pin API.
     */
    private var prefs = launcher.prefs

    /**
     * Registration happens once per instance, and nothing here removes these listeners.
     */
    init {
        launcher.platform.resultHolder.addListener(this)
        launcher.platform.addListener(this)
        // The feeds load from the database on first use, which must be off the main thread.
        launcher.launch { withContext(Dispatchers.IO) { launcher.dataRepository }.addListener(this@ShortcutManager) }
        // Makes onShortcutsLoaded reach this manager.
        repository.listener = this
    }

    // The home and dock feeds (4 and 9) are the ones whose folder shortcuts are kept in step.
    override fun matches(index: Int) = index == 4 || index == 9

    /**
     * Rebuilds the stored shortcut table from scratch. It moves the ids the dao returns for user 0
     * into history and deletes those rows, fetches the current shortcuts, converts and inserts
     * them, and finally records success in preferences.
     */
    private fun loadAllNsc() {
        launcher.launch {
            val result = withContext(Dispatchers.IO) {
                var success = false
                val shortcutDao = launcher.database.shortcutDao()
                try {
                    // If reading or clearing the old rows throws, the block returns false before
                    // any new row is written, so the preference flag stays unset.
                    val currentIds = shortcutDao.getIdsForUser(0)
                    if (currentIds.isNotEmpty()) {
                        // History receives the ids before the rows are deleted. If this insert
                        // throws, the delete is skipped.
                        launcher.database.historyDao().insertAll(currentIds.map { ItemKey(it, 2) })
                        shortcutDao.deleteByIds(currentIds)
                    }
                } catch (e: Exception) {
                    LauncherUtils.logException(e)
                    return@withContext false
                }

                // The source depends on the pin mode: the repository queried for every user
                // profile, or ShortcutLoader for the legacy mode.
                val items = if (FeatureFlags.useNewPinApi) {
                    launcher.userCache.users.flatMapTo(ArrayList()) {
                        repository.getShortcutsForUser(it)
                    }
                } else {
                    ShortcutLoader.getLauncherShortcuts(launcher)
                }

                val context = ShortcutLookupContext(launcher)
                // Every fetched shortcut is converted with the final argument false. An empty
                // fetch gives an empty insert, which still counts as success.
                val changes = items.map {
                    IconEntry2.fromAppInfo(launcher, context, it, false)
                }

                // A failed insert yields false, so markInitialized leaves the preference as it
                // was.
                try {
                    shortcutDao.insertAll(changes)
                    success = true
                } catch (e: Exception) {
                    return@withContext false
                }
                success
            }
            // Runs after the IO block returns, with that block's success value.
            markInitialized(result)
        }
    }

    /**
     * The default is true, so in legacy mode a missing key counts as initialized. loadAllNsc then
     * runs only after resetInitialized has written false.
     */
    private fun isLegacyInitialized(): Boolean {
        return prefs.getBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", true)
    }

    /**
     * Without host permission nothing happens and shortcutsLoaded stays false, so a later scroll
     * tries again. With the new API, a set flag constructs CheckShortcutsChangedTask and a clear
     * flag runs loadAllNsc. In legacy mode only a false legacy flag triggers loadAllNsc.
     */
    private fun initShortcuts() {
        if (!shortcutsLoaded && repository.hasShortcutHostPermission()) {
            if (FeatureFlags.useNewPinApi) {
                if (isNShortcutsInitialized()) {
                    CheckShortcutsChangedTask(launcher, this, repository)
                } else {
                    loadAllNsc()
                }
            } else if (!isLegacyInitialized()) {
                loadAllNsc()
            }

            // Set right away, before any async load finishes, so repeated scrolls never start a
            // second load.
            shortcutsLoaded = true
        }
    }

    /**
     * Items of type 0 under the new pin API are pinned or unpinned through the repository only.
     * Every other item is handled through the database rows and the change tracker.
     */
    private fun changeShortcutPinnedState(mtv: ShortcutInfo2, pinned: Boolean) {
        launcher.launch {
            if (mtv.getItemType() == 0 && FeatureFlags.useNewPinApi) {
                withContext(Dispatchers.IO) {
                    val rl = mtv.getSettings()
                    repository.pinShortcut(rl, mtv.getShortcutId(), pinned)
                }
            } else {
                val changes = withContext(Dispatchers.IO) {
                    val changes = ItemChangeTracker(launcher)
                    val fo = launcher.database.shortcutDao()

                    try {
                        if (pinned) {
                            // If no row exists for the binder id, the empty tracker is returned
                            // and dispatching it changes nothing.
                            val fk = fo.loadShortcut(mtv.getBinder().id) ?: return@withContext changes
                            IconEntry2.setOptionFlag(fk, pinned)
                            fo.updateShortcut(fk)
                            // The item takes the stored row's new flags, so it shows as pinned.
                            mtv.update(fk)
                            changes.addItem(mtv)
                        } else {
                            // Unpinning deletes the history entries that match the binder's id and
                            // type, sets its storage key option to 1, then deletes the row itself
                            // before reporting the removal.
                            val me = mtv.getBinder()
                            launcher.database.apply {
                                historyDao().deleteByComponent(me.id, me.type)
                                settingsDao().setOption(me.storageKey, 1)
                            }
                            fo.deleteById(me.id)
                            changes.removeItem(me)
                        }
                    } catch (e: Exception) {
                        ErrorHandler.logError(e)
                    }

                    changes
                }
                changes.dispatchChanges()
            }
        }
    }

    /** True once the stored shortcuts were loaded or checked against the system's, until a reset. */
    fun isLoadStarted(): Boolean = shortcutsLoaded

    /** Every shortcut the system holds for the launcher, of every user profile. */
    fun getAllShortcuts(): List<ShortcutInfo4> = launcher.userCache.users.flatMap { repository.getShortcutsForUser(it) }

    /**
     * Written with apply, so the flag is written asynchronously while reads through prefs already
     * see the new value.
     */
    private fun setLegacyInitialized(value: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", value)
        editor.apply()
    }

    /**
     * The default is false, so under the new pin API the first initShortcuts rebuilds the table
     * through loadAllNsc.
     */
    private fun isNShortcutsInitialized(): Boolean {
        return prefs.getBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
    }

    private fun setNShortcutsInitialized(value: Boolean) {
        prefs.edit {
            putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", value)
        }
    }

    /**
     * Runs the same path as unpinShortcut with pinned set to true. The work is launched
     * asynchronously and the call returns at once.
     */
    fun pinShortcut(shortcutInfo: ShortcutInfo2) {
        changeShortcutPinnedState(shortcutInfo, true)
    }

    fun unpinShortcut(shortcutInfo: ShortcutInfo2) {
        changeShortcutPinnedState(shortcutInfo, false)
    }

    /**
     * Only a success writes the flag, and only for the current pin mode. A failure writes nothing,
     * so an earlier true value survives.
     */
    private fun markInitialized(success: Boolean) {
        if (success) {
            if (FeatureFlags.useNewPinApi) {
                setNShortcutsInitialized(true)
            } else {
                setLegacyInitialized(true)
            }
        }
    }

    /**
     * Takes one of two paths. If the Sesame integration can build a launcher shortcut, it either
     * logs that the shortcut is already pinned or stores a row and pins it through pinShortcut,
     * and then returns. Otherwise it builds a new pinned entry from the Sesame shortcut and
     * action, inserts it, and reports it as added.
     */
    fun pinSesameShortcut(shortcut: SesameShortcut, action: ShortcutAction,
            key: ComponentUserKey? = null) {
        val f = sesameIntegration.createLauncherShortcut(repository, shortcut)
        if (f != null) {
            if (f.isPinned()) {
                LauncherUtils.logExceptionWithContext(RuntimeException("Shortcut is already pinned"), launcher.context)
            } else {
                launcher.launch {
                    val result = withContext(Dispatchers.IO) {
                        // When addShortcut returns null, the result is null and nothing is pinned.
                        f.let { info ->
                            launcher.database.shortcutDao().addShortcut(info.getPackageName(), info.getId(), info.getUserSerial())
                        }?.let {
                            ShortcutInfo2(launcher, it)
                        }
                    }

                    if (result != null) {
                        pinShortcut(result)
                    }
                }
            }
            return
        }

        launcher.launch {
            val changes = withContext(Dispatchers.IO) {
                val shortcutDao = launcher.database.shortcutDao()
                val changes = ItemChangeTracker(launcher)
                try {
                    val fk = IconEntry2.fromSesameShortcut(launcher,
                        ShortcutLookupContext(launcher), shortcut, key, action)
                    IconEntry2.setOptionFlag(fk, true)
                    shortcutDao.insertShortcut(fk)
                    // The new row's id is found again by package and shortcut id. If no id is
                    // found, the thrown exception is logged and the tracker stays empty.
                    val id = shortcutDao.findIdByComponentAll(fk.packageName, fk.shortcutId)
                            ?: throw IllegalStateException("id is null")
                    fk.id = id
                    changes.addItem(ShortcutInfo2(launcher, fk))
                } catch (e: Exception) {
                    ErrorHandler.logError(e)
                }
                changes
            }
            changes.dispatchChanges()
        }
    }

    /**
     * Handles a create-shortcut result intent. An intent whose EXTRA_SHORTCUT_INTENT is a plain
     * launcher intent is skipped, and an empty tracker is returned.
     */
    fun createAndPinLegacyShortcut(intent: Intent) {
        launcher.launch {
            val changes = withContext(Dispatchers.IO) {
                val changes = ItemChangeTracker(launcher)
                val extra = intent.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT)
                if (LauncherUtil.isPlainLauncherIntent(extra)) {
                    return@withContext changes
                }

                val shortcutDao = launcher.database.shortcutDao()
                try {
                    val f = IconEntry2.fromIntent(launcher, ShortcutLookupContext(launcher), intent)
                    IconEntry2.setOptionFlag(f, true)
                    // The row id is recovered through the insert's row id: legacy shortcuts all
                    // have an empty shortcut id, so looking it up by that id found the first one.
                    val id = shortcutDao.findIdByRowId(shortcutDao.insertShortcut(f))
                            ?: throw IllegalStateException("id is null")
                    // The ShortcutInfo2 added below carries the stored row id.
                    f.id = id
                    changes.addItem(ShortcutInfo2(launcher, f))
                } catch (e: Exception) {
                    ErrorHandler.logError(e)
                }
                changes
            }
            changes.dispatchChanges()
        }
    }

    /**
     * Returns whatever the repository reports for starting the shortcut.
     */
    fun startShortcutActivity(packageName: String, shortcutId: String, rect: Rect?, options: Bundle?,
            userHandle: UserHandle): Boolean {
        return repository.startShortcut(packageName, shortcutId, rect, options, userHandle)
    }

    fun onIntentReceived(intent: Intent) {
        sesameIntegration.launchIntent(intent)
    }

    /**
     * Uses the pin-request flow through the repository's config intent only when pin requests are
     * supported, the package is not the launcher's own, and the item is a LauncherShortcutItem.
     * Otherwise it sends ACTION_CREATE_SHORTCUT to the item's component. Both paths use request
     * code 5402, the only code onActivityResult acts on.
     */
    fun startPinActivity(activity: Activity, shortcutInfo: ShortcutItem) {
        if (FeatureFlags.supportsPinRequests
                && shortcutInfo.shortcutKey.packageName != launcher.context.packageName
                && shortcutInfo is ShortcutItem.LauncherShortcutItem) {
            val sender = repository.getConfigIntent(shortcutInfo.launcherActivityInfo)
            try {
                activity.startIntentSenderForResult(sender, 5402, null, 0, 0, 0)
            } catch (e: IntentSender.SendIntentException) {
                // A failing intent sender is reported the same way as a missing activity.
                ErrorHandler.showActivityNotFound(activity)
            }
        } else {
            val intent = Intent(Intent.ACTION_CREATE_SHORTCUT)
                    .setComponent(ComponentName(shortcutInfo.shortcutKey.packageName, shortcutInfo.shortcutKey.className))
            try {
                activity.startActivityForResult(intent, 5402)
            } catch (e: ActivityNotFoundException) {
                ErrorHandler.showActivityNotFound(activity)
            } catch (e: SecurityException) {
                LauncherUtils.logExceptionWithContext(e, activity)
            }
        }
    }

    /**
     * Picks an error message. An item of type 0 whose flag bit 0x20 is clear under the new pin API
     * gets a toast. If the launcher is not the default home app, the toast says so. Otherwise it
     * shows the system shortcut's long label, or a fallback string. Every other item gets the
     * generic not-available message.
     */
    fun showShortcutErrorMessage(mtv: ShortcutInfo2) {
        val context = launcher.context
        if (mtv.getItemType() == 0
                && (mtv.getFlags() and 0x20) != 0x20
                && FeatureFlags.useNewPinApi) {
            if (!LauncherUtil.isDefaultHomeApp(context)) {
                Toast.makeText(context, context.getString(R.string.error_shortcut_not_default),
                        Toast.LENGTH_LONG).show()
            } else {
                val userKey = mtv.getSettings()
                val shortcutId = mtv.getShortcutId()
                launcher.launch {
                    val longLabel = withContext(Dispatchers.Default) {
                        repository.getShortcut(userKey.packageName, userKey.user, shortcutId)?.getLongLabel()?.toString()
                    }
                    // A null or empty long label, such as "", falls back to
                    // R.string.shortcut_not_available.
                    val message = longLabel?.takeIf { it.isNotEmpty() }
                            ?: context.getString(R.string.shortcut_not_available)
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            ErrorHandler.showMessage(context, R.string.error_shortcut_not_available)
        }
    }

    /**
     * Builds the action list for an item according to its type. For an AppItem, the section items
     * come first when pro, then the stored rows. For example, section items [A] and rows [B, C]
     * give [A, B, C], and a null section gives [B, C]. Any other type gives an empty list.
     */
    fun getShortcutsFor(acctks: ActionItem): List<ActionItem> {
        // Action feeds are a Pro feature: the pro state decides whether they are listed.
        val useSystemOrder = launcher.storage.proStatus.isPro
        return when (acctks) {
            is ShortcutInfo2 -> {
                if (!useSystemOrder) {
                    listOf()
                } else {
                    // Without a section, the list is empty.
                    val feedData = launcher.dataRepository.createSectionFor(acctks)
                    feedData?.getItems() ?: listOf()
                }
            }
            is AppItem -> {
                val key = acctks.componentName()
                val l = launcher.userCache.getSerialNumber(acctks.user)
                val database = launcher.database
                // Only with Sesame available, pro state, and the item's user being the current
                // user are the component's rows queried with queryByComponent and followed by
                // Sesame's recent shortcuts. Every other case uses queryByComponentAll. Database
                // errors are logged and give an empty list.
                val resultList = if (sesameIntegration.isAvailable && useSystemOrder &&
                        launcher.userCache.isCurrentUser(acctks.user)) {
                    val fromPinned = try {
                        database.shortcutDao().queryByComponent(key.packageName,
                                key.className, l).map {
                            ShortcutInfo2(launcher, it)
                        }
                    } catch (e: Exception) {
                        LauncherUtils.logException(e)
                        listOf()
                    }
                    // The Sesame recent shortcuts keep their order, and each index is passed on to
                    // its SesameShortcutItem.
                    val fromSesame = sesameIntegration.getRecentComponentShortcuts(key).mapIndexed { index, shortcut ->
                        SesameShortcutItem(launcher, shortcut, index)
                    }
                    if (!fromPinned.isEmpty()) {
                        fromPinned + fromSesame
                    } else {
                        fromSesame
                    }
                } else {
                    try {
                        database.shortcutDao().queryByComponentAll(key.packageName, key.className, l).map {
                            ShortcutInfo2(launcher, it)
                        }
                    } catch (e: Exception) {
                        LauncherUtils.logException(e)
                        listOf()
                    }
                }
                if (!useSystemOrder) {
                    resultList
                } else {
                    launcher
                        .dataRepository
                        .createSectionFor(acctks)
                        ?.getItems()
                        ?.plus(resultList)
                        ?: resultList
                }
            }
            is SesameShortcutItem -> {
                // Gives one entry for each action of the Sesame shortcut.
                acctks.getActions().map { SesameActionConfigInfo(launcher, acctks.shortcut, it) }
            }
            else -> listOf()
        }
    }

    fun createIntent(rl: PackageUserKey): Intent? {
        return sesameIntegration.getAppConfigIntent(rl)
    }

    fun removeSesameShortcut(shortcut: SesameShortcut) {
        sesameIntegration.removeShortcut(shortcut)
    }

    /**
     * The list keeps a fixed order: repository configs, then Sesame recent shortcuts and the rows
     * stored for the current user's serial when Sesame is available. Otherwise the configs come
     * first, followed by all stored rows, but only with host permission. A database failure is
     * logged and contributes an empty part.
     */
    fun getShortcutsForUserSet(): List<ActionItem> {
        val pinnedShortcuts = repository.getShortcutConfigs(null)
        return if (sesameIntegration.isAvailable) {
            val sesameShortcuts = sesameIntegration.getRecentAppShortcuts().mapIndexed { index, shortcut ->
                SesameShortcutItem(launcher, shortcut, index)
            }

            val userShortcuts = try {
                launcher.database.shortcutDao().getShortcutsForUser(launcher.userCache.mySerial).map {
                    ShortcutInfo2(launcher, it)
                }
            } catch (e: Exception) {
                LauncherUtils.logException(e)
                listOf()
            }

            pinnedShortcuts + sesameShortcuts + userShortcuts
        } else {
            val userShortcuts = if (repository.hasShortcutHostPermission()) {
                try {
                    launcher.database.shortcutDao().getAllShortcuts().map {
                        ShortcutInfo2(launcher, it)
                    }
                } catch (e: Exception) {
                    LauncherUtils.logException(e)
                    listOf()
                }
            } else {
                listOf()
            }

            pinnedShortcuts + userShortcuts
        }
    }

    /**
     * Removals are handled before additions for the category. The new and modified lists are
     * ignored.
     */
    override fun onItemsChanged(category: Int, newItems: List<ActionItem>, modifiedItems: List<ActionItem>,
            addedItems: List<ActionItem>, removedItems: List<ActionItem>) {
        removedItems.forEach { onItemRemoved(category, it) }
        addedItems.forEach { onItemAdded(category, it) }
    }

    /**
     * Nothing in this manager depends on touch blocking.
     */
    override fun onTouchBlockedChanged() {
    }

    /**
     * This overload ignores every list it receives.
     */
    override fun onItemsChanged(addedItems: List<ActionItem>,
            modifiedItems: List<ActionItem>, removedItems: List<ActionItem>) {
    }

    /**
     * The flag is cleared before initShortcuts reads it, so under the new pin API, with host
     * permission, the table is rebuilt through loadAllNsc.
     */
    fun resetNInitialized() {
        setNShortcutsInitialized(false)
        shortcutsLoaded = false
        initShortcuts()
    }

    /**
     * Does nothing under the new pin API. Otherwise it clears the legacy flag, which makes
     * initShortcuts run loadAllNsc.
     */
    fun resetInitialized() {
        if (FeatureFlags.useNewPinApi) {
            return
        }

        setLegacyInitialized(false)
        shortcutsLoaded = false
        initShortcuts()
    }

    /**
     * Always returns false, so permission results are never consumed here.
     */
    override fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean {
        return false
    }

    /**
     * Every result with code 5402 is consumed, even a cancelled one. A valid shortcut pin request
     * is accepted, and any other request is logged; either way, the legacy path is skipped. Data
     * without a pin request, or a device without pin-request support, goes to
     * createAndPinLegacyShortcut.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != 5402) {
            return false
        }

        if (resultCode == Activity.RESULT_OK && data != null) {
            if (FeatureFlags.supportsPinRequests) {
                val request = LauncherUtil.getPinItemRequest(data)
                if (request != null) {
                    if (request.requestType == LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT
                            && request.isValid) {
                        // If accept returns false, the user sees an unknown-error message.
                        if (!request.accept()) {
                            ErrorHandler.showUnknownError(launcher.context)
                        }
                    } else {
                        LauncherUtils.logExceptionWithContext(IllegalArgumentException(
                                "Pin item request invalid. Type: ${request.requestType}, " +
                                        "isValid: ${request.isValid}"), launcher.context)
                    }

                    return true
                }
            }

            createAndPinLegacyShortcut(data)
        }

        return true
    }

    /**
     * Only folder items are handled. A folder added in category 4 or 9 is refreshed in the
     * matching section if that section already holds it.
     */
    override fun onItemAdded(category: Int, acctks: ActionItem) {
        if (acctks is ShortcutInfo2) {
            if (acctks.isFolder()) {
                if (category == 4 && launcher.dataRepository.favoritesSection.containsItem(acctks)) {
                    launcher.dataRepository.favoritesSection.updateAll(listOf(acctks))
                }
                if (category == 9 && launcher.dataRepository.loader.containsItem(acctks)) {
                    launcher.dataRepository.loader.updateAll(listOf(acctks))
                }
            }
        }
    }

    /**
     * Chooses the action by item type. A SesameShortcutItem must have at least one action, since
     * first throws on an empty list. Any other type throws SwitchCaseException.
     */
    fun handleShortcutAction(acctks: ActionItem) {
        when (acctks) {
            is SesameShortcutItem -> {
                pinSesameShortcut(acctks.shortcut, acctks.shortcut.actions.first())
            }
            is SesameActionConfigInfo -> {
                pinSesameShortcut(acctks.getShortcut(), acctks.getAction())
            }
            is ShortcutItem -> {
                // Sends a configure command with the item instead of pinning it directly.
                launcher.platform.resultHolder.sendCommand(HomeCommand.CONFIGURE_SHORTCUT,
                        acctks)
            }
            is ShortcutInfo2 -> {
                pinShortcut(acctks)
            }
            else -> throw SwitchCaseException(acctks.toString())
        }
    }

    /**
     * Mirrors onItemAdded. A folder removed from category 9 or 4 is put back into the loader or
     * the favorites section when that section no longer holds it.
     */
    override fun onItemRemoved(category: Int, acctks: ActionItem) {
        if (acctks is ShortcutInfo2) {
            if (acctks.isFolder()) {
                if (category == 9 && !launcher.dataRepository.loader.containsItem(acctks)) {
                    launcher.dataRepository.loader.insertAll(listOf(acctks))
                }
                if (category == 4 && !launcher.dataRepository.favoritesSection.containsItem(acctks)) {
                    launcher.dataRepository.favoritesSection.insertAll(listOf(acctks))
                }
            }
        }
    }

    /**
     * Called by the repository once it has loaded entries. Each call constructs a new
     * UpdateShortcutsTask with false as its last argument.
     */
    override fun onShortcutsLoaded(entries: ShortcutEntryList<PackageUserEntry>) {
        UpdateShortcutsTask(launcher, repository, entries, false)
    }

    /**
     * Every scroll calls initShortcuts, but once shortcutsLoaded is true the call does nothing.
     */
    override fun onScrolled(dy: Long) {
        initShortcuts()
    }
}
