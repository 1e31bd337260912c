/*
 * Takes a typed command, normalizes it and hands it either to a handler for dot-separated commands
 * with arguments or to a handler for plain keywords. Both handlers act on launcher services
 * reached through the shared LauncherContext and on views, toasts and dialogs of the HomeActivity.
 * runCommand is the only public entry, and it lowercases the command and strips its whitespace
 * first, so the private handlers only ever see lowercase text with no spaces. Each handler returns
 * true when it recognised the command and acted on it. Saves and dialogs are launched as
 * coroutines and not awaited, so a call returns before that work ends.
 */
package dralalio.launcher.settings

import android.os.Handler
import android.view.View
import android.widget.Toast
import androidx.core.content.edit
import dralalio.launcher.settings.ChangelogEvent
import app.purchase.SetupWizardViewModel as OnboardingHelper
import app.purchase.IconReloadTask as ReinitItemInfoTask
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.notification.NotificationDialogs
import dralalio.launcher.savesystem.PreferenceKeys
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.CustomIconUploadScheduler
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.ScreenshotSaver
import dralalio.launcher.util.UsageUtils
import dralalio.launcher.widget.IconScaler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The activity is used for UI work such as views, toasts and dialogs, and the context for launcher
 * services; both are fixed at construction.
 */
class SecretCommandHelper(
    private val activity: HomeActivity,
    private val app: LauncherContext
) {

    companion object

    /**
     * parts[0] always exists because split returns at least one element, and it picks the command.
     * Unknown names, wrong argument counts and non-integer arguments all return false before any
     * state is touched.
     */
    private fun runParameterizedCommand(command: String): Boolean {
        val parts = command.split('.')

        when (parts[0]) {
            "resizex" -> {
                if (parts.size !in 2..3) {
                    return false
                }

                // "resizex.50.l" gives three parts, so drawLarge is true and percent is 50, while
                // "resizex.50" leaves drawLarge false.
                val drawLarge = parts.size == 3 && parts[2] == "l"
                val percent = parts[1].toIntOrNull() ?: return false

                val item = app.panelManager.activePanel.selectedItem
                // Only a selected item that implements IconScaler is changed; with any other
                // selection the screen still refreshes and the command still counts as handled.
                val icon = item as? IconScaler

                if (icon != null) {
                    icon.setWidthPercent(percent)
                    icon.setGravityStart(drawLarge)

                    // The new values take effect in memory at once, but saving them runs on the IO
                    // dispatcher without being awaited, so the refresh below can happen before the
                    // saves finish.
                    app.launch(Dispatchers.IO) {
                        icon.saveWidgetSize()
                        icon.saveFlags()
                    }
                }

                app.screenManager.refresh()

                return true
            }

            "resize" -> {
                // This form needs exactly two integers: "resize.60.80" sets the icon pack's
                // default width to 60 and the selected IconScaler's default height to 80.
                if (parts.size != 3) {
                    return false
                }

                val width = parts[1].toIntOrNull() ?: return false
                val height = parts[2].toIntOrNull() ?: return false

                // The width change and layout reset go to the icon pack whatever is selected,
                // while the height needs an IconScaler selection.
                app.iconPack.setDefaultWidth(width)
                app.iconPack.resetLayout()

                val item = app.panelManager.activePanel.selectedItem
                val icon = item as? IconScaler

                if (icon != null) {
                    icon.setDefaultHeight(height)

                    app.launch(Dispatchers.IO) {
                        icon.saveWidgetSize()
                    }
                }

                app.screenManager.refresh()

                return true
            }
        }

        return false
    }

    /**
     * Matches the whole normalized command against fixed keywords; a case that does not return
     * falls through to the final false.
     */
    private fun runSimpleCommand(command: String): Boolean {
        when (command) {
            "2019" -> {
                // Only a restored purchase history leads to the refresh and the ChangelogEvent;
                // otherwise "2019" returns false.
                if (app.purchases.getPurchaseHistory().isRestored()) {
                    app.screenManager.refresh()
                    app.events.post(ChangelogEvent())
                    return true
                }
            }

            "onboarding" -> {
                // The instance is created and discarded, so whatever it does happens during its
                // construction.
                OnboardingHelper(app, true)
                return true
            }

            "folder" -> {
                return false
            }

            "ibims1toolbar" -> {
                app.launcherState.refreshFab()
                app.launcherState.titleUpdater.update()

                return true
            }

            "roundicons", "roundicon" -> {
                // The flag is flipped from the value iconManager reports now, and commit = true
                // writes it synchronously before the app-icon reinit task is created.
                val isEnabled = app.iconManager.useRoundIcons()

                app.prefs.edit(commit = true) {
                    putBoolean("dralalio.launcher.key.USE_ROUND_ICONS", !isEnabled)
                }

                ReinitItemInfoTask(app, ReinitItemInfoTask.ReinitType.APP_ICONS)

                app.screenManager.refresh()

                return true
            }

            // Clear last known location
            "clearlocation" -> {
                (app.weatherService).clearSavedLocation()

                return true
            }

            // Show receipts dialog
            "receipt", "receipts", "order", "orders", "purchases", "purchase", "ordernumber",
            "ordernumbers" -> {
                // Every alias in this case opens the same purchase-history view.
                app.storage.showPurchaseHistory(activity)
                return true
            }

            "pro0" -> {
                app.storage.revokePro()
                app.storage.refresh()

                return true
            }

            "clearpurchases" -> {
                app.storage.resetPurchases()

                return true
            }

            "restore", "restorepurchases" -> {
                app.storage.refresh()

                return true
            }

            "refreshpurchases" -> {
                app.storage.resetPurchases()

                return true
            }

            "demo" -> {
                app.demoMode.refreshPurchases()
                app.screenManager.refresh()

                return true
            }

            "ignoreinvalidpurchases" -> {
                app.storage.ignorePurchases(true)

                return true
            }

            "ignoreallpurchases" -> {
                app.storage.ignorePurchases(false)

                return true
            }

            // Show analytics dialog
            "analyticsid" -> {
                // The title and id are fetched inside the activity's coroutine, so the refresh
                // below runs without waiting for the dialog.
                activity.launch {
                    val title = activity.getText(R.string.dialog_analytics_title)
                    val id = app.eventLogger.getAnalyticsId()

                    UsageUtils.instance.showAnalyticsDialog(app, title, id)
                }

                app.screenManager.refresh()
                return true
            }

            // Toggle the screenshot listener view
            "screenshot" -> {
                // Whether the view is found decides the toggle: if it is present it is removed,
                // and if not it is inflated and added.
                val view = activity.rootView.findViewById<View>(R.id.screenshot_listener)

                if (view != null) {
                    activity.rootView.removeView(view)
                } else {
                    // Inflating with attachToRoot false and then calling addView attaches the view
                    // exactly once.
                    val newView = activity.layoutInflater.inflate(
                        R.layout.home_view_screenshot_listener, activity.rootView, false
                    )
                    activity.rootView.addView(newView)

                    newView.setOnClickListener {
                        // Each click starts its own delayed job, so several clicks create several
                        // ScreenshotSaver instances, each 2000 ms after its click.
                        app.launch {
                            delay(2000L)

                            ScreenshotSaver(app, activity, activity.rootView)
                        }
                    }
                }

                app.screenManager.refresh()

                return true
            }

            "bundlecharacters" -> {
                // An unset key counts as true, so "bundled" is the default.
                val isBundled = app.prefs.getBoolean(PreferenceKeys.similarLettersKey, true)

                Toast.makeText(
                    activity,
                    if (isBundled) {
                        activity.getString(R.string.secret_command_removed)
                    } else {
                        "Character bundling enabled"
                    },
                    Toast.LENGTH_SHORT).show()

                // When bundling is already on, only the toast is shown and nothing is written.
                if (isBundled) return true

                Handler().postDelayed({

                    // commit = true stores the value synchronously, so it is on disk before the
                    // app restarts.
                    app.prefs.edit(commit = true) {
                        putBoolean(PreferenceKeys.similarLettersKey, !isBundled)
                    }

                    LauncherUtil.restartApp(activity)
                }, 2000L)

                return true
            }

            "ba" -> {
                ReinitItemInfoTask(app, ReinitItemInfoTask.ReinitType.APP_ALL_PROPERTIES)

                return true
            }

            "mydeviceisrooted" -> {
                app.lockScreenManager.markRooted()
                return true
            }

            "uploadicons" -> {
                CustomIconUploadScheduler.instance.enqueue(activity, true)
                return true
            }

            "legacyshortcuts" -> {
                app.shortcutManager.resetInitialized()
                return true
            }

            "legacycalendar" -> {
                // An unset key counts as false; the edit below uses the default asynchronous write
                // and is followed by a refresh.
                val isEnabled = app.prefs.getBoolean(
                    "dralalio.launcher.key.CALENDAR_OPEN_DIRECTLY", false
                )

                app.prefs.edit {
                    putBoolean("dralalio.launcher.key.CALENDAR_OPEN_DIRECTLY", !isEnabled)
                }

                app.screenManager.refresh()

                return true
            }

            "usagedump", "dumpusage" -> {
                UsageUtils.dumpUsage(app)

                return true
            }

            "dumpne" -> {
                NotificationDialogs.openDumpNotificationHistoryDialog(app)
                app.screenManager.refresh()

                return true
            }

            "notification", "notifications" -> {
                NotificationDialogs.instance.showNotificationLog(app)
                app.screenManager.refresh()

                return true
            }
        }

        return false
    }

    // Run things like `resizex.50`
    fun runCommand(command: String): Boolean {
        // " ResizeX. 50 " becomes "resizex.50", so case and spacing never affect matching.
        val commandFile = command.lowercase()
            .replace("\\s+".toRegex(), "")

        // This is a parameterized command
        val result = if (commandFile.contains(".")) {
            runParameterizedCommand(commandFile)
        } else {
            runSimpleCommand(commandFile)
        }

        // The toast appears only on success; an unknown or malformed command just returns false.
        if (result) {
            Toast.makeText(activity, "💡", Toast.LENGTH_SHORT)
                .show()
        }

        return result
    }

}
