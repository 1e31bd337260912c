/*
 * Holds the services that the launcher's app component shares, most of them built lazily on first
 * use. It also keeps a list of Releasable objects that release() runs in one pass. A service that
 * owns a system resource registers a Releasable as it is built: the database here, and in
 * LauncherContext the app-widget host and the artwork rules. release() runs them all, then cancels
 * the coroutine scope, so coroutines launched on the component stop with it.
 */
package dralalio.launcher.core

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import dralalio.launcher.savesystem.Database
import dralalio.launcher.savesystem.DatabaseProvider
import app.purchase.ItemListener
import dralalio.launcher.dialog.DialogManager
import app.purchase.ProfileCache
import dralalio.launcher.icon.CustomIconEditor
import dralalio.launcher.icon.IconManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

/**
 * The base of the app component: the application context, the shared preferences and a coroutine
 * scope on the main thread that lives as long as the component.
 */
open class DialogHost(builder: LauncherContext.Builder) : CoroutineScope, Releasable {
    /**
     * LauncherContext.Builder hands over the application context when there is one, so the
     * component holds no activity for the life of the process.
     */
    val context: Context = builder.context

    /**
     * getDefaultSharedPreferences belongs to the deprecated android.preference package; the
     * suppression only silences that warning.
     */
    @Suppress("DEPRECATION")
    val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /** The look in use (its theme's name). */
    fun resources() = LauncherResources(context)

    /** The stored settings (the theme's per-package colour overrides). */
    open fun settings() = LauncherSettings(prefs)

    /** The one current dialog, shown by whichever dialog host activity is started. */
    val dialogManager = DialogManager(context)

    /** Callers that show a dialog name the dialog manager commands too. */
    val commands get() = dialogManager

    /**
     * The app's Room database, opened on first use. It is opened here, before it can be released,
     * so that release never closes it while another thread is still opening it.
     */
    val database: Database by lazy {
        // If building or opening the database throws, nothing gets registered, and the lazy
        // initializer runs again on the next access.
        DatabaseProvider.buildDatabase(context).also { db ->
            db.openHelper.writableDatabase
            // The close is registered only after the open succeeded, so release() never closes a
            // database that is half built.
            registerReleasable(object : Releasable {
                override fun release() = db.close()
            })
        }
    }

    /** The event logger asks for the database as a call. */
    fun database(): Database = database

    /** Window insets and the home layout sizes derived from them. */
    val itemListener = ItemListener(context, prefs)

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others or the scope.
     * Dispatchers.Main makes launched code resume on the main thread unless a block switches, as
     * StartupTasks does for the app-list load.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main

    /** The cards (tips, tutorials, prompts) the home feed shows; Sesame's prompts register as it is made. */
    val channelManager = app.purchase.ChannelManager()

    /** The card registry as the item model calls it. */
    fun eventBus() = channelManager

    /** The long-press popup: at most one item's at a time. */
    val popupContainer = app.purchase.PopupContainer()

    /** The user profiles and their serial numbers. */
    val userCache: ProfileCache by lazy { ProfileCache.create(context) }

    /** The app list's section letters: a label's letter, without accents, "#" for digits and symbols. */
    internal val sectionIndexer by lazy { app.purchase.SectionIndexer(this) }

    /** The widget model: follows the home widget and removes a widget that leaves home. */
    val widgets: dralalio.launcher.widget.WidgetManager by lazy { dralalio.launcher.widget.WidgetManager(this as LauncherContext) }

    /** The icons stored for single items. */
    val iconStore: dralalio.launcher.icon.IconStore by lazy { dralalio.launcher.icon.IconStore(database) }

    /** App icons: sizes, round icons and the chosen icon pack. */
    val iconManager: IconManager by lazy { IconManager(context, prefs, userCache) }

    /** Icons chosen for single items, kept in the database. */
    val customIcons: CustomIconEditor by lazy { CustomIconEditor(this) }

    /** The apps' labels for the notification history dump. */
    val historyStore by lazy { dralalio.launcher.notification.NotificationHistoryStore(context) }

    /**
     * Read and written only while holding this list's own monitor, in registerReleasable and
     * release.
     */
    private val releasables = mutableListOf<Releasable>()

    /** Activity and permission results, and the home command bus ([ActivityResults.resultHolder]). */
    val platform = app.purchase.ActivityResults()

    /** Runtime permissions: checks, requests through the home window, and the denied-permission dialog. */
    val permissionManager = app.purchase.PermissionManager(context, platform)

    // Services made lazily (the database) may register from a background thread, e.g. an icon
    // load, while the component is being released.
    fun registerReleasable(releasable: Releasable) {
        synchronized(releasables) { releasables.add(releasable) }
    }

    override fun release() {
        // Takes a snapshot and clears the list under the lock, then releases outside it. A
        // release() that blocks or registers again therefore does not hold the lock. A second call
        // to release() finds the list empty, so nothing is closed twice.
        val all = synchronized(releasables) { releasables.toList().also { releasables.clear() } }
        all.forEach { it.release() }
        // Cancelling comes after the releases and ends every coroutine launched on this component.
        // Later launches on the scope start already cancelled.
        cancel()
    }
}
