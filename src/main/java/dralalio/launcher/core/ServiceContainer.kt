package dralalio.launcher.core

import app.purchase.AppListStore
import app.purchase.BillingManager
import app.purchase.FontStorage
import app.purchase.ItemModel
import app.purchase.KeyValueStore
import app.purchase.RootChecker
import app.purchase.ThemeController
import app.purchase.UpdateChecker
import dralalio.launcher.savesystem.RemoteConfigStore
import dralalio.launcher.lock_screen.LockScreenManager
import dralalio.launcher.notification.NotificationManager
import dralalio.launcher.text.FontSettings

/**
 * Fields are created in declaration order, so each service may only use services declared above
 * it.
 */
open class ServiceContainer(builder: LauncherContext.Builder) : DialogHost(builder) {

    // 通知
    var notificationCenter: NotificationManager = NotificationManager(this)
        private set
    val storage = BillingManager(this)
    /** The secret commands' names for the purchases: their history ("/2019") and the demo mode's refresh ("/demo"). */
    val purchases get() = storage
    val demoMode get() = storage
    /** The launcher's events (the secret commands' changelog). */
    val events = dralalio.launcher.settings.LauncherEvents(this)

    /** The home cards, as the onboarding cards name them. */
    val dialogListeners get() = channelManager
    /** The settings' Pro rows read the purchase state and start the purchase through it: [storage]. */
    val purchaseHistory: BillingManager get() = storage
    /** The stored settings, with the Pro options and server tokens of the purchases in [storage]. */
    val settings = LauncherSettings(prefs, storage)
    override fun settings() = settings
    /**
     * Needs storage, so it must stay below it.
     */
    val keyValueStore = KeyValueStore(prefs)
    val textManager = FontSettings(context, prefs, FontStorage(context), platform)
    // The item model and the app list's feeds load from the database on first use, which must be
    // off the main thread, so both are made lazily.
    val lifecycleHelper: ItemModel by lazy { ItemModel(this, AppCoreListener(database)) }
    /**
     * Depends on lifecycleHelper, which must be created first.
     */
    val dataRepository: AppListStore by lazy { AppListStore(this, lifecycleHelper, AppCoreListener(database)) }
    val dbUpdater = ThemeController.create(this)
    /** HomeActivity's name for the theme controller. */
    fun themeManager() = dbUpdater
    val lockScreenManager = LockScreenManager(this, RootChecker())

    /** Values the app reads from Firebase Remote Config (minimum version, download link). */
    val remoteConfig = RemoteConfigStore(context)

    /** The event logger asks for the remote values as a call. */
    fun config(): RemoteConfigStore = remoteConfig
val sessionTracker = UpdateChecker(this)
}
