/*
 * Routes home-screen commands from any caller to the bound HomeActivity through LiveData, so that
 * each command runs against the activity on its lifecycle. Callers use sendCommand for one command
 * with an optional data payload, or addPendingCommand for data-less commands that are batched in a
 * set. bindActivity subscribes the activity to both streams, and dispatchCommand turns each
 * command into a call on the activity's controllers. Listeners and the two boolean LiveData fields
 * carry touch-block and scroll state for observers.
 */
package app.purchase

import android.content.Intent
import android.graphics.Point
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.shortcut.ShortcutItem
import dralalio.launcher.stream.NiagaraStreamActivity
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.SingleLiveEvent
import dralalio.launcher.util.ScreenshotSaver
import dralalio.launcher.util.SwitchCaseException
import ninja.sesame.lib.bridge.v1.SesameFrontend

class HomeCommandDispatcher {
    interface HomeListener {
        fun onTouchBlockedChanged()
        fun onScrolled(scrollPosition: Long)
    }

    private val commandQueue = SingleLiveEvent<HomeCommand>()
    /**
     * Insertion-ordered set: adding a command already waiting has no effect, and the batch runs in
     * the order commands were first added.
     */
    private val pendingCommands = MutableLiveData<LinkedHashSet<HomeCommand>>(LinkedHashSet<HomeCommand>(2))
    // Data attached to the next command delivered through commandQueue
    private var pendingData: Any? = null
    private val listeners = mutableListOf<HomeListener>()
    private val _scrolling = MutableLiveData<Boolean>()
    private val _touchBlocked = MutableLiveData<Boolean>(false)

    val touchBlocked: MutableLiveData<Boolean>
        get() = _touchBlocked

    val scrolling: MutableLiveData<Boolean>
        get() = _scrolling

    /**
     * Reads as false while the LiveData holds null; setting it does not call notifyListeners,
     * which callers must invoke themselves.
     */
    var isTouchBlocked: Boolean
        get() = _touchBlocked.value ?: false
        set(newValue) {
            _touchBlocked.value = newValue
        }

    fun sendCommand(command: HomeCommand, data: Any? = null) {
        // Data is stored before the event is set, so the observer in bindActivity reads it when
        // the command arrives.
        pendingData = data
        commandQueue.setEventValue(command)
    }

    fun bindActivity(activity: HomeActivity) {
        val activityLifecycleOwner = activity
        // The activity is the lifecycle owner, so these observers are removed when the activity is
        // destroyed.
        commandQueue.observe(activityLifecycleOwner) {
            dispatchCommand(activity, it, pendingData)
            // Cleared after each dispatch so later commands do not pick up stale data.
            pendingData = null
        }
        pendingCommands.observe(activityLifecycleOwner) {
            // Batched commands always dispatch with null data, so data-carrying commands do
            // nothing when sent this way.
            for (command in it) dispatchCommand(activity, command, null)
            // Emptying the shared set in place lets the next addPendingCommand start a new batch.
            it.clear()
        }
    }

    fun addPendingCommand(command: HomeCommand) {
        pendingCommands.value?.add(command)
        // Assigning the same set back is what makes LiveData notify observers, since mutating it
        // alone does not.
        pendingCommands.value = pendingCommands.value
    }

    private fun dispatchCommand(activity: HomeActivity, command: HomeCommand, data: Any?) {
        when (command) {
            HomeCommand.OPEN_CUSTOM_ICON_DIALOG,
            HomeCommand.OPEN_RENAME_ACTIVITY -> throw SwitchCaseException("Home activity should not get this callback")
            // Setting intercept-disallowed to false lets the scrollbar controller intercept
            // touches again.
            HomeCommand.ALLOW_TOUCH_INTERCEPTION -> activity.scrollbarController.setInterceptDisallowed(false)
            HomeCommand.BLOCK_TOUCH_INTERCEPTION -> activity.scrollbarController.setInterceptDisallowed(true)
            // Data-carrying commands use safe casts, so a null or wrongly typed payload makes them
            // a silent no-op.
            HomeCommand.START_DRAG -> (data as? RecyclerView.ViewHolder)?.let {
                activity.scrollbarController.addScrollListener(it)
            }
            HomeCommand.SCROLL_TO_TOP -> activity.scrollbarController.scrollToTop()

            HomeCommand.LAUNCH_SETTINGS -> activity.openSettings()
            HomeCommand.SMOOTH_SCROLL_TO_TOP -> activity.statePresenter.smoothScrollToTop()
            HomeCommand.SCROLL_CANCEL -> activity.statePresenter.isScrolling = false
            HomeCommand.SCROLL_RECYCLER_VIEW_CANCEL -> activity.statePresenter.cancelRecyclerViewScroll()
            HomeCommand.SCROLL_TO_ITEM_INFO -> activity.homeController.itemInfo.showItemInfo(activity.statePresenter)
            HomeCommand.RECREATE_HOME_ACTIVITY -> activity.restart()
            HomeCommand.CREATE_OR_UPDATE_WIDGET -> activity.homeController.widgetManager.createOrUpdateWidget(activity)

            HomeCommand.PEEK_STATUS_BAR -> activity.requestSystemUi(statusBarHidden = false, navigationBarHidden = false)
            HomeCommand.HIDE_STATUS_BAR -> activity.requestSystemUi(statusBarHidden = true, navigationBarHidden = false)
            HomeCommand.LAUNCH_STREAM -> {
                activity.startActivity(Intent(activity, NiagaraStreamActivity::class.java))
                activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top)
            }
            HomeCommand.LAUNCH_PRO_UPGRADE -> activity.homeController.historyShown.launchProUpgrade()
            HomeCommand.LAUNCH_SESAME_DIALOG -> {
                // The dialog layout and its button ids must be registered before
                // showIntegrationDialog is called.
                SesameFrontend.setIntegrationDialog(activity.homeController.sesameDialog, R.layout.sesame_dialog_confirmation,
                        R.id.button_positive, R.id.button_negative)
                SesameFrontend.showIntegrationDialog(activity)
            }
            HomeCommand.MAKE_SCREENSHOT -> ScreenshotSaver(activity.launcherContext, activity, activity.rootView)
            // Runs only when the payload is a Point and the activity currently has a wallpaper
            // token.
            HomeCommand.TAP_ON_WALLPAPER -> (data as? Point)?.let {
                activity.wallpaperToken?.let { token -> activity.homeController.wallpaperController.onWallpaperTap(token, it) }
            }

            HomeCommand.INSERT_SMART_REPLY -> (data as? CharSequence)?.let {
                activity.navigation.insertSmartReply(it)
            }
            HomeCommand.CONFIGURE_SHORTCUT -> (data as? ShortcutItem)?.let {
                activity.launcherContext.shortcutManager.startPinActivity(activity, it)
            }

            else -> {
            }
        }
    }

    fun addListener(listener: HomeListener) {
        // Duplicate registrations are skipped, so each listener is called at most once per
        // notification.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: HomeListener) {
        listeners.remove(listener)
    }

    fun notifyListeners() {
        listeners.forEach { it.onTouchBlockedChanged() }
    }

    /**
     * Both helpers go through the pending set, so repeated calls before dispatch run once.
     */
    fun scrollToTop() = addPendingCommand(HomeCommand.SCROLL_TO_TOP)
    fun recreateHome() = addPendingCommand(HomeCommand.RECREATE_HOME_ACTIVITY)

    fun notifyScrollPosition(scrollPosition: Long) {
        listeners.forEach { it.onScrolled(scrollPosition) }
    }

    fun setScrolling(isScrolling: Boolean) {
        _scrolling.value = isScrolling
    }
}
