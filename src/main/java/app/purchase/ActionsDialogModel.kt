/*
 * Backs a launcher dialog that lists notification entries and actions for one item, shown at an
 * anchor point. The constructor fills the adapter, picks an initial reply selection and asks the
 * repository to load the item's entry. Later, onNotificationsChanged and selectNotification call
 * updateExpandedContent. That method either expands the pending selected reply into a new adapter
 * row or reloads the active notifications, and it dismisses the dialog when nothing is left. Every
 * selection passes through applySelection, which may first clear the cached pending reply before
 * publishing the value to LiveData.
 */
package app.purchase

import android.graphics.Point
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogModel
import dralalio.launcher.dialog.DialogPresenter
import dralalio.launcher.notification.NotificationItem
import dralalio.launcher.notification.NotificationListener
import dralalio.launcher.notification.Priority
import dralalio.launcher.notification.NotificationReply
import dralalio.launcher.util.FeatureFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActionsDialogModel(
    val host: LauncherContext,
    val mode: Item,
    val anchor: Point,
    notifications: List<NotificationItem>,
    actions: List<ActionListItem>,
) : DialogModel() {

    val actionsAdapter: ActionsAdapter = ActionsAdapter(host, actions)
    private val cache = host.actionsManager
    private val notificationRepository = host.notificationCenter
    val loading = MutableLiveData(false)
    val selectedNotification = MutableLiveData<NotificationReply?>()
    private var actionPending = false
    private var updateJob: Job? = null

    /**
     * True only after selectNotification has set the flag and while a selection is still held.
     */
    val isActionPending: Boolean
        get() = selectedNotification.value != null && actionPending

    /**
     * For an AppItem, the app actions are set up before the initial notification list is applied
     * and the entry load is requested.
     */
    init {
        if (mode is AppItem) actionsAdapter.setupAppActions()
        updateNotifications(notifications)
        observeNotifications()
    }

    /**
     * The collapsed case is deferred by 400 ms. Another call within that window cancels the
     * waiting job, so only the latest call refreshes. The expanded case refreshes at once.
     */
    fun onNotificationsChanged(hasExpanded: Boolean) {
        updateJob?.cancel()
        if (hasExpanded) {
            updateExpandedContent()
            observeNotifications()
        } else {
            updateJob = host.launch {
                delay(400)
                updateExpandedContent()
                observeNotifications()
                updateJob = null
            }
        }
    }

    override fun onCreated() {
        // Drops any deferred refresh still waiting from onNotificationsChanged.
        updateJob?.cancel()
        super.onCreated()
    }

    override fun createPresenter(dialogHost: DialogHost): DialogPresenter<out DialogModel> {
        return ActionsDialogPresenter(dialogHost, this)
    }

    fun hideAllActions() {
        val notificationItem = notificationRepository.findNotification(mode.getSettings())
        // Iterates a snapshot list of the entry's notifications and cancels each one as a smart
        // notification.
        notificationItem?.notifications?.toList()?.forEach {
            NotificationListener.getInstance()?.cancelSmartNotification(it)
        }
    }

    /**
     * Accepts only the first selection and returns false while any reply is selected. Passing true
     * lets the cached pending reply be checked before the value is published.
     */
    fun selectNotification(action: NotificationReply): Boolean {
        if (selectedNotification.value != null) {
            return false
        }
        actionPending = true
        applySelection(action, true)
        updateExpandedContent()
        return true
    }

    private fun updateNotifications(entries: List<NotificationItem>) {
        actionsAdapter.setItems(entries)
        val singleMode = isSingleMode()
        // Because isSingleMode returns false, combinedActions is false. A reply is chosen only for
        // exactly one entry: with one entry its replyAction is selected, with three entries
        // nothing is. The cache check then always runs here.
        val combinedActions = singleMode && entries.isNotEmpty()
        val singleAction = when {
            entries.size == 1 || combinedActions -> entries.first().handler.replyAction
            else -> null
        }
        applySelection(singleAction, !combinedActions)
        // The loading flag turns on when any entry is expanded.
        val expanded = entries.any { it.notification.isExpanded }
        loading.value = expanded

        if (!FeatureFlags.smartRankingApi) {
            host.notificationCenter.addCustomSmartActions(mode.getSettings())
        }
    }

    private fun isSingleMode(): Boolean = false

    private fun updateExpandedContent() {
        // In the pending path, the selected reply's entry is found by its package-user key and a
        // same-entry match. If no entry is found, the dialog is dismissed.
        if (actionPending) {
            val selectedAction = selectedNotification.value
            val notificationEntry = selectedAction?.let { action ->
                notificationRepository.findNotification(action.notification.packageUserKey)
                    ?.notifications?.find { it.isSameEntry(action.notification) }
            }
            if (notificationEntry != null) {
                // Priority is built on the IO dispatcher. A row is added only when it yields a
                // reply action. The selection is then replaced, possibly with null, without a
                // cache check.
                host.launch {
                    val content = withContext(Dispatchers.IO) {
                        Priority(notificationEntry)
                    }
                    val replyAction = content.replyAction
                    if (replyAction != null) {
                        actionsAdapter.add(
                            NotificationItem(
                                host,
                                notificationEntry,
                                content,
                                -1,
                                true,
                                true
                            )
                        )
                        loading.value = false
                    }
                    applySelection(replyAction, false)
                }
                return
            }
            host.actionsManager.dismissDialog()
            return
        }
        // Without a pending action, active notifications are reloaded. An empty result closes the
        // dialog only if the adapter allows emptiness; otherwise the list is reapplied.
        host.launch {
            val notifications = host.actionsManager.loadActiveNotifications(mode)
            if (notifications.isEmpty() && actionsAdapter.isEmptyAllowed()) {
                host.actionsManager.dismissDialog()
                return@launch
            }
            updateNotifications(notifications)
        }
    }

    private fun applySelection(
        action: NotificationReply?,
        allowAutoSend: Boolean,
    ) {
        if (allowAutoSend) {
            refreshCacheIfStale()
        }
        selectedNotification.value = action
    }

    private fun observeNotifications() {
        // Load failures are logged instead of thrown, so init and refreshes continue.
        try {
            val notificationEntry = notificationRepository.findNotification(mode.getSettings())
            notificationEntry?.load()
        } catch (e: Exception) {
            LauncherUtils.logException(e)
        }
    }

    // Keeps the pending reply only if it is recent and belongs to this app item.
    private fun refreshCacheIfStale() {
        val mapPendingReply = cache.pendingReply
        // The window is 10 × 60 × 1000 = 600,000 ms. Because the comparison is strict, a reply 9
        // minutes old passes, while one exactly 600,000 ms old is cleared.
        val recentAction = mapPendingReply != null && System.currentTimeMillis() - mapPendingReply.timestamp < 10 * 60 * 1000
        val appMatchesCache = recentAction && mode is AppItem && ActionUtils.isSameAction(mapPendingReply?.action, mode.componentName())
        if (!appMatchesCache) {
            cache.clearPendingReply()
        }
    }

    companion object
}
