/*
 * Receives system notification events and media-session changes, groups posted or removed
 * notifications into one delayed batch on the main looper, and turns each batch into
 * NotificationInfo updates on SmartActionCache and MediaSessionTracker. The companion holds the
 * single connected instance and one shared ActionCallback. attachCallback wires that callback into
 * a live instance, or it is picked up later in onListenerConnected. Every system callback either
 * runs inline or is posted to mainHandler, depending on FeatureFlags.directDispatch. The
 * notification dots preference gates all cache updates, and turning it off refreshes the cache.
 */
package dralalio.launcher.notification

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import app.purchase.ErrorHandler
import app.purchase.LauncherUtils
import app.purchase.MediaSupport
import app.purchase.PackageUserKey
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NotificationListener : NotificationListenerService(), MediaSessionManager.OnActiveSessionsChangedListener, SharedPreferences.OnSharedPreferenceChangeListener {
    companion object {
        /**
         * Static, so a callback attached before the service connects is still found by
         * onListenerConnected.
         */
        private var sharedCallback: ActionCallback? = null
        private var instance: NotificationListener? = null

        fun disconnect() {
            // Clears the stored callback first, then unhooks the listeners of a live instance;
            // with no instance only the stored callback is cleared.
            setCallback(null)
            getInstance()?.resetSmartActions()
        }

        fun setCallback(callback: ActionCallback?) {
            sharedCallback = callback
        }

        fun attachCallback(callback: ActionCallback) {
            // The callback is stored even when no instance exists yet, so a later
            // onListenerConnected can hand it the cache.
            setCallback(callback)
            getInstance()?.onCallbackReady(callback)
        }

        fun getInstance(): NotificationListener? {
            return instance
        }

        fun hasRanking(sbn: StatusBarNotification, rankingMap: NotificationListenerService.RankingMap?, ranking: NotificationListenerService.Ranking): Boolean {
            // getRanking fills the passed Ranking as an out-parameter and reports whether the key
            // was found; a null map yields false, and the Ranking is then left untouched.
            return rankingMap?.getRanking(sbn.key, ranking) ?: false
        }

        fun setInstanceFrom(listener: NotificationListener?) {
            instance = listener
        }

        fun createComponentName(context: Context): ComponentName {
            return ComponentName(context, NotificationListener::class.java)
        }

        fun getCallback(): ActionCallback? {
            return sharedCallback
        }
    }

    lateinit var smartActionsController: MediaSessionTracker
    /**
     * Reused lookup key; findSmartAction refreshes it from each notification instead of allocating
     * a new key.
     */
    private val notificationTracker = PackageUserKey()
    /**
     * The last ranking map seen; the POSTED batch in updateTask and applyRankingUpdates read from
     * it.
     */
    private var currentRanking: RankingMap? = null
    /**
     * Set by every ranking update and cleared only after applyRankingUpdates finishes, so an
     * update that arrives with no callback is applied once one attaches.
     */
    private var rankingDirty = false
    private lateinit var actionFilter: SnoozeController
    lateinit var preferences: SharedPreferences
    /**
     * Shared out-parameter for getRanking calls; each NotificationRanking is built straight after
     * the fill, before the next call overwrites it.
     */
    private var ranking = Ranking()
    private var appContext: Context? = null
    /**
     * Kind of the batch now waiting in pendingNotifications; null means no batch is scheduled.
     */
    private var pendingEvent: PendingEvent? = null
    val smartActionCache = SmartActionCache()
    /**
     * Keyed by notification key, so a repeat event for the same key within one batch replaces the
     * earlier entry.
     */
    private val pendingNotifications = mutableMapOf<String, StatusBarNotification>()
    val mainHandler: Handler = Handler(Looper.getMainLooper())
    private var notificationDotsEnabled = true
    /**
     * Batches that run after disconnection change nothing, because both branches of updateTask
     * check this flag.
     */
    private var listenerConnected = false
    /**
     * Removed notifications waiting to be handed to onActionsUpdated; the list is emptied each
     * time it is flushed.
     */
    private val customActions = mutableListOf<NotificationInfo>()

    /**
     * Handles one batch per run: each notification in it is treated as posted or as removed, then
     * the batch is cleared. Callers only run it with pendingEvent set, and a null event throws.
     */
    private val updateTask = object : Runnable {
        override fun run() {
            when (pendingEvent ?: throw SwitchCaseException(null)) {
                PendingEvent.POSTED -> {
                    pendingNotifications.values.forEach { sbn ->
                        if (hasRanking(sbn, currentRanking, ranking)) {
                            val info = NotificationInfo(
                                appContext!!,
                                sbn,
                                NotificationRanking(sbn, ranking)
                            )

                            if (listenerConnected)
                                notifySmartAction(info)
                        }
                    }
                }
                PendingEvent.REMOVED -> {
                    pendingNotifications.values.forEach { sbn ->
                        if (listenerConnected) {
                            // Only notifications already tracked in the cache can be removed;
                            // unknown keys are ignored.
                            val info = findSmartAction(sbn)

                            if (info != null)
                                removeSmartAction(info)
                        }
                    }
                }
            }
            // Resetting both fields lets the next event start a new batch and schedule a new
            // delayed run.
            pendingEvent = null
            pendingNotifications.clear()
        }
    }

    enum class PendingEvent {
        POSTED, REMOVED
    }

    private fun resetSmartActions() {
        // Detaches both components from the callback; the cache contents are kept.
        smartActionCache.setListener(null)
        smartActionsController.setListener(null)
    }

    private fun flushUpdate() {
        // Cancels the delayed run before running the batch now, so the batch is handled once
        // rather than twice.
        mainHandler.removeCallbacks(updateTask)
        updateTask.run()
    }

    /**
     * Always returns true. When the system cancel throws, the entry is removed from the local
     * cache instead and the error is handed to ErrorHandler.
     */
    fun cancelSmartNotification(info: NotificationInfo): Boolean {
        try {
            // A non-custom action with a key also cancels the first custom twin found by
            // findDuplicateAction.
            if (!info.isCustom() && info.getActionKey() != null) {
                val dup = findDuplicateAction(info)
                if (dup != null) {
                    cancelNotification(dup.getKey())
                }
            }
            cancelNotification(info.getKey())
        } catch (e: Exception) {
            removeSmartAction(info)
            ErrorHandler.logError(e)
        }
        return true
    }

    private fun addPendingAction(sbn: StatusBarNotification, index: Int) {
        // With MediaSupport unsupported, removals never reach customActions or the callback.
        if (!MediaSupport.isSupported) {
            return
        }
        val info = findSmartAction(sbn)
        if (info != null) {
            // index receives the removal reason from the reason overload of onNotificationRemoved.
            info.setPosition(index)
            info.setTimestamp(System.currentTimeMillis())
            customActions.add(info)
            val callback = sharedCallback
            if (callback != null) {
                flushPendingActions(callback)
            }
        }
    }

    private fun handleNotificationEvent(sbn: StatusBarNotification, index: Int?) {
        // A pending POSTED batch is flushed first, so one batch never mixes posts and removals.
        if (pendingEvent == PendingEvent.POSTED) {
            flushUpdate()
        }
        if (index != null) {
            addPendingAction(sbn, index)
        }

        // Only the first event of a batch schedules the 250 ms run; later events join the map. For
        // example, three removals within 250 ms are handled by one run.
        if (pendingNotifications.isEmpty()) {
            pendingEvent = PendingEvent.REMOVED
            mainHandler.postDelayed(updateTask, 250)
        }
        pendingNotifications[sbn.key] = sbn
    }

    private fun applyRankingUpdates() {
        // Leaving rankingDirty set on these early returns means the update is retried later, for
        // example from onCallbackReady.
        if (!rankingDirty || !notificationDotsEnabled) {
            return
        }
        val rankingMap = currentRanking ?: return

        // Any waiting batch is applied first, so its notifications are in the cache before
        // rankings are compared.
        if (pendingEvent != null) {
            flushUpdate()
        }

        // Changed entries are collected first and posted afterwards, so the cache is not posted to
        // while its entries are iterated.
        val updated = mutableListOf<NotificationInfo>()
        smartActionCache.entries.forEach { entry ->
            entry.getNotifications().forEach { info ->
                if (rankingMap.getRanking(info.getKey(), ranking)) {
                    val current = info.getRanking()
                    // An entry is rebuilt only when its stored ranking differs from the fresh one;
                    // equal rankings cause no callback traffic.
                    if (current != NotificationRanking(info.getStatusBarNotification(), ranking)) {
                        val updatedInfo = NotificationInfo(info, NotificationRanking(info.getStatusBarNotification(), ranking))
                        updated.add(updatedInfo)
                    }
                }
            }
        }

        updated.forEach { info ->
            notifySmartAction(info)
        }
        rankingDirty = false
    }

    private fun loadActiveNotifications() {
        // Each active notification goes through updateNotification, so a full reload reaches the
        // cache as one POSTED batch.
        val rankingMap = getCurrentRanking()
        val activeNotifications = fetchActiveNotifications()
        if (activeNotifications != null) {
            for (sbn in activeNotifications) {
                updateNotification(sbn, rankingMap)
            }
        }
    }

    private fun findSmartAction(sbn: StatusBarNotification): NotificationInfo? {
        // The return value is ignored; the same tracker object is then passed as the cache key.
        notificationTracker.getEntry(sbn)
        val entry = smartActionCache.getEntry(notificationTracker) ?: return null
        val key = sbn.key
        // The key and its hash are computed once and passed to matchesKey for each entry in the
        // package's list.
        val hashCode = key.hashCode()
        for (info in entry.getNotifications()) {
            if (info.matchesKey(key, hashCode)) {
                return info
            }
        }
        return null
    }

    private fun notifySmartAction(info: NotificationInfo) {
        if (!notificationDotsEnabled) {
            return
        }
        // A notification that trySnooze accepts reaches neither the cache nor the media tracker.
        if (actionFilter.trySnooze(info)) {
            return
        }
        smartActionCache.onNotificationPosted(info)
        smartActionsController.updateCurrentNotification(info, true)
    }


    private fun updateNotification(sbn: StatusBarNotification, rankingMap: RankingMap?) {
        this.currentRanking = rankingMap
        // The mirror of handleNotificationEvent: a pending REMOVED batch is flushed before posts
        // start a new one.
        if (pendingEvent == PendingEvent.REMOVED) {
            flushUpdate()
        }

        if (pendingNotifications.isEmpty()) {
            pendingEvent = PendingEvent.POSTED
            mainHandler.postDelayed(updateTask, 250)
        }
        pendingNotifications[sbn.key] = sbn
    }

    private fun findDuplicateAction(sbn: NotificationInfo): NotificationInfo? {
        val smartActions = smartActionCache.getEntry(sbn.getPackageUserKey())
        // A package with one entry cannot have a duplicate, so the list is not scanned.
        if (smartActions == null || smartActions.getNotifications().size == 1) {
            return null // No other action for this package
        } else {
            var dup: NotificationInfo? = null
            // For example, with [system A, custom A] and the argument being system A, custom A is
            // returned. If another system A also appears, null is returned no matter where it
            // sits.
            for (info in smartActions.getNotifications()) {
                if (sbn.getActionKey() == info.getActionKey()) {
                    if (info.isCustom()) {
                        if (dup == null) {
                            dup = info
                        }
                    } else if (sbn != info) {
                        return null // We found a system action
                    }
                }
            }
            // found a dup, return the first in the list
            return dup
        }
    }

    private fun removeSmartAction(sbn: NotificationInfo) {
        if (!notificationDotsEnabled) {
            return
        }
        smartActionCache.onNotificationRemoved(sbn)
        smartActionsController.updateCurrentNotification(sbn, false)
    }

    private fun onCallbackReady(callback: ActionCallback) {
        // Listeners are set before ranking updates are applied, so the updates reach the new
        // callback.
        smartActionCache.setListener(callback)
        smartActionsController.setListener(callback)

        applyRankingUpdates()
        if (customActions.isNotEmpty()) {
            flushPendingActions(callback)
        }
    }

    private fun flushPendingActions(callback: ActionCallback) {
        // A copy is handed over, so clearing customActions afterwards does not empty the
        // callback's list.
        callback.onActionsUpdated(ArrayList<NotificationInfo>(this.customActions))
        customActions.clear()
    }

    private fun fetchActiveNotifications(): Array<StatusBarNotification>? {
        try {
            // Any failure reading the platform's active notifications yields null, so
            // loadActiveNotifications skips the reload. Only exceptions outside the first two
            // types are logged.
            return activeNotifications
        } catch (e: SecurityException) {
            return null
        } catch (e: OutOfMemoryError) {
            return null
        } catch (e: Exception) {
            LauncherUtils.logException(e)
            return null
        }
    }

    suspend fun addCustomSmartActions(key: PackageUserKey) {
        val entry = smartActionCache.getEntry(key) ?: return
        val notifications = entry.getNotifications()
        // Copied before leaving the caller's thread, so the Default-dispatcher block never
        // iterates the cache's live list.
        val snapshot = ArrayList<NotificationInfo>(notifications)
        val customInfos = withContext(Dispatchers.Default) {
            val list = ArrayList<NotificationInfo>()
            for (info in snapshot) {
                val custom = info.getCustomAction()
                if (custom != null) {
                    list.add(custom)
                }
            }
            list
        }
        if (customInfos.isEmpty()) return
        // The entry is looked up again after the suspension, because the cache may have changed
        // meanwhile. A custom action is posted only if the current list still contains it.
        val current = smartActionCache.getEntry(key)
            ?.getNotifications()
            ?: return
        if (!notificationDotsEnabled) {
            return
        }
        for (custom in customInfos) {
            if (current.contains(custom)) {
                smartActionCache.onNotificationPosted(custom)
                smartActionsController.updateCurrentNotification(custom, true)
            }
        }
    }

    fun getWaitingRanking(): SmartActionCache {
        return smartActionCache
    }

    fun matchesRanking(sbn: StatusBarNotification, ranking: Ranking): Boolean {
        return hasRanking(sbn, getCurrentRanking(), ranking)
    }

    override fun onActiveSessionsChanged(controllers: MutableList<MediaController>?) {
        // Inline or posted, both branches pass a non-null list, using an empty one when the system
        // sends null.
        if (FeatureFlags.directDispatch) {
            smartActionsController.onSessionsChanged(controllers ?: emptyList())
        } else {
            val snapshot = controllers
            mainHandler.post {
                smartActionsController.onSessionsChanged(snapshot ?: emptyList())
            }
        }
    }

    /**
     * The single shared listener for the cache and the media tracker. It also receives
     * removed-action lists and the cache when the listener connects.
     */
    interface ActionCallback : SmartActionCache.EntryListener, MediaSessionTracker.ActiveSessionListener {
        fun onActionsUpdated(list: MutableList<NotificationInfo>?)
        fun onRankingChanged(rankingCache: SmartActionCache?)
    }

    override fun onCreate() {
        super.onCreate()
        // The lateinit fields preferences, smartActionsController and actionFilter are only
        // assigned here. Any callback that touches them before this setup runs would throw.
        if (FeatureFlags.directDispatch) {
            appContext = getApplicationContext()
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
            preferences.registerOnSharedPreferenceChangeListener(this)
            // Dots default to on when the preference has never been written.
            notificationDotsEnabled = preferences.getBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", true)
            smartActionsController = MediaSessionTracker(this)
            actionFilter = SnoozeController(this)
        } else {
            mainHandler.post {
                appContext = getApplicationContext()
                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                preferences.registerOnSharedPreferenceChangeListener(this)
                notificationDotsEnabled = preferences.getBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", true)
                smartActionsController = MediaSessionTracker(this)
                actionFilter = SnoozeController(this)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (FeatureFlags.directDispatch) {
            // In the posted branch the unregister and release run on the main looper after
            // onDestroy has returned.
            preferences.unregisterOnSharedPreferenceChangeListener(this)
            actionFilter.release()
        } else {
            mainHandler.post {
                preferences.unregisterOnSharedPreferenceChangeListener(this)
                actionFilter.release()
            }
        }
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        if (FeatureFlags.directDispatch) {
            // Publishing the instance lets attachCallback and disconnect reach this service from
            // outside.
            NotificationListener.setInstanceFrom(this)
            listenerConnected = true
            smartActionsController.start()
            // Loading existing notifications here fills the cache, which the stored callback
            // receives next together with the listener wiring.
            loadActiveNotifications()
            val callback = NotificationListener.getCallback()
            if (callback != null) {
                callback.onRankingChanged(smartActionCache)
                onCallbackReady(callback)
            }
        } else {
            mainHandler.post {
                NotificationListener.setInstanceFrom(this@NotificationListener)
                listenerConnected = true
                smartActionsController.start()
                loadActiveNotifications()
                val callback = NotificationListener.getCallback()
                if (callback != null) {
                    callback.onRankingChanged(smartActionCache)
                    onCallbackReady(callback)
                }
            }
        }
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        if (FeatureFlags.directDispatch) {
            NotificationListener.setInstanceFrom(null)
            listenerConnected = false
            // Clears the cached entries, because the system stops sending their removals after
            // disconnection.
            smartActionCache.refresh()
            smartActionsController.stop()
        } else {
            mainHandler.post {
                NotificationListener.setInstanceFrom(null)
                listenerConnected = false
                smartActionCache.refresh()
                smartActionsController.stop()
            }
        }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?, rankingMap: RankingMap?) {
        super.onNotificationPosted(sbn, rankingMap)
        // Events without a ranking map are dropped, since the POSTED batch needs one to rank
        // notifications.
        if (sbn == null || rankingMap == null) return
        if (FeatureFlags.directDispatch) {
            updateNotification(sbn, rankingMap)
        } else {
            mainHandler.post { updateNotification(sbn, rankingMap) }
        }
    }

    override fun onNotificationRankingUpdate(rankingMap: RankingMap?) {
        super.onNotificationRankingUpdate(rankingMap)
        if (rankingMap == null) return
        if (FeatureFlags.directDispatch) {
            currentRanking = rankingMap
            rankingDirty = true
            // With no callback attached the update only marks rankings dirty; onCallbackReady
            // applies it later.
            if (NotificationListener.getCallback() != null) {
                applyRankingUpdates()
            }
        } else {
            mainHandler.post {
                currentRanking = rankingMap
                rankingDirty = true
                if (NotificationListener.getCallback() != null) {
                    applyRankingUpdates()
                }
            }
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?, rankingMap: RankingMap?) {
        super.onNotificationRemoved(sbn, rankingMap)
        // FeatureFlags.removalReasonSupported picks which overload acts, so each removal is
        // handled exactly once.
        if (sbn == null || FeatureFlags.removalReasonSupported) return
        if (FeatureFlags.directDispatch) {
            handleNotificationEvent(sbn, null)
        } else {
            mainHandler.post { handleNotificationEvent(sbn, null) }
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?, rankingMap: RankingMap?, reason: Int) {
        super.onNotificationRemoved(sbn, rankingMap, reason)
        if (sbn == null || !FeatureFlags.removalReasonSupported) return
        if (FeatureFlags.directDispatch) {
            handleNotificationEvent(sbn, reason)
        } else {
            mainHandler.post { handleNotificationEvent(sbn, reason) }
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, s: String?) {
        if (s != null && s == "dralalio.launcher.key.NOTIFICATION_DOTS") {
            // The value is read from the preferences field, not from the sharedPreferences
            // parameter. Re-enabling reloads every active notification, while disabling refreshes
            // the cache.
            notificationDotsEnabled = preferences.getBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", true)
            if (notificationDotsEnabled) {
                loadActiveNotifications()
            } else {
                smartActionCache.refresh()
            }
        }
    }
}
