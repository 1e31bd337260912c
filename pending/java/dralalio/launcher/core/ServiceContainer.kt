package dralalio.launcher.core

import app.purchase.AppListStore
import app.purchase.BillingManager
import common.KeyValueStore
import common.LifecycleHelper
import app.purchase.ThemeController
import app.purchase.UpdateChecker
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
    val storage = BillingManager(this, builder.platform)
    /**
     * Needs storage, so it must stay below it.
     */
    val keyValueStore = KeyValueStore(prefs, storage)
    val textManager = FontSettings(context, prefs, storage, platform)
    val lifecycleHelper = LifecycleHelper(this, builder.platform)
    /**
     * Depends on lifecycleHelper, which must be created first.
     */
    val dataRepository: AppListStore = AppListStore(this, lifecycleHelper, builder.platform)
    val dbUpdater = ThemeController.create(this)
    val lockScreenManager = LockScreenManager(this, storage)

    val sessionTracker = UpdateChecker(this)
}
