/*
 * Builds the launcher's notification dialogs and menus, each shown through the host's dialog
 * manager and set up by a builder lambda. The access, dots and broken-notifications dialogs share
 * one decline path: their negative listener calls showIfNeeded, which offers to switch
 * notificationDots off again, but only while it is still on. Button handlers change
 * notificationDots, open system settings or a help page, and log the choice through
 * host.analytics. A popup dismisses one notification through the running NotificationListener, and
 * two more dialogs show a notification log and a history dump.
 */
package dralalio.launcher.notification

import android.content.Context
import android.os.Build
import android.view.View
import android.widget.PopupMenu
import app.purchase.ErrorHandler
import dralalio.launcher.R
import dralalio.launcher.core.DialogHost
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.util.IntentLauncher
import dralalio.launcher.util.UsageUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object NotificationDialogs {
    /**
     * Returns the object itself, so callers that expect an instance reference get the singleton.
     */
    val instance: NotificationDialogs get() = this

    // Offers to turn notification access off again while it is still enabled.
    private fun NotificationManager.showIfNeeded(host: LauncherContext) {
        // With dots already off there is nothing to cancel, so declining an earlier dialog then
        // shows nothing more.
        if(!notificationDots) return

        host.dialogManager.showDialog {
            setTitleRes(R.string.notification_access_cancellation_title)
            setMessageRes(R.string.notification_access_cancellation_text)
            setPositiveButtonRes(R.string.button_disable) { _, _ ->
                notificationDots = false
                unregisterEventListener()
                host.analytics.logNotifDialogChoice(false)
            }
            // Keeping dots on changes no state and only logs the neutral choice.
            setButtonsRes(R.string.button_keep_enabled) { _, _ -> host.analytics.logNotifDialogNeutral() }
        }
    }

    fun NotificationManager.showAccessDialog(host: LauncherContext) {
        val context = host.context
        host.dialogManager.showDialog {
            setTitleRes(R.string.title_missing_notification_access)
            setIconRes(R.mipmap.ic_launcher, false)
            // Joins the explanation and the note with the double-newline format string, giving two
            // paragraphs in one message.
            setMessage(context.getString(R.string.concatenation_double_newline,
                context.getString(R.string.notification_access_explanation),
                context.getString(R.string.notification_access_note)
            ))
            setPositiveButtonRes(R.string.title_change_settings) { _, _ ->
                notificationDots = true
                NotificationManager.openAccessSettings(context)
                host.analytics.logNotifDialogChoice(true)
            }
            // Dismissing without granting access falls through to the offer to turn dots off.
            setNegativeListener { _, _ -> showIfNeeded(host) }
        }
    }

    fun showBrokenDialog(notificationManager: NotificationManager, host: LauncherContext) {
        val context = host.context
        // The help page is resolved when the dialog is built, not when the button is pressed.
        val url = ManufacturerHelp.getManufacturerUrl(context)
        // The message has three lines: the explanation, the help-site line with the untranslated
        // app name, and the restart hint in parentheses.
        val text = StringBuilder().apply {
            append(context.getString(R.string.dialog_notifications_broken_text_explanation))
            append('\n')
            append(context.getString(R.string.dialog_notifications_broken_text_link,
                "dontkillmyapp.com", context.getString(R.string.app_name_untranslated)))
            append('\n')
            append('(')
            append(context.getString(R.string.dialog_notifications_broken_text_restart))
            append(')')
        }
        host.dialogManager.showDialog {
            setTitleRes(R.string.dialog_notifications_broken_title)
            setMessage(text)
            setPositiveButtonRes(R.string.dialog_notifications_broken_button_link) { _, _ ->
                IntentLauncher.openUrl(context, url)
            }
            setNegativeListener { _, _ -> notificationManager.showIfNeeded(host) }
        }
    }

    /** The notification's menu at its row in the quick actions: dismissing it. */
    fun NotificationInfo.showMenu(view: View) {
        val popup = PopupMenu(view.context, view)
        popup.menu.add(R.string.button_dismiss).setOnMenuItemClickListener {
            // With no running listener instance the safe call does nothing, and the item is still
            // reported as handled.
            NotificationListener.getInstance()?.cancelSmartNotification(this)
            // Returning true marks the click as consumed.
            true
        }
        popup.show()
    }

    fun showNotificationLog(launcher: LauncherContext) {
        val pack: IconPackInfo = launcher.notificationCenter.packInfo()
                ?: run { ErrorHandler.showUnknownError(launcher.context); return }
        UsageUtils.showLog(launcher, launcher.context.getText(R.string.dialog_notif_log_title), pack.name)
    }

    fun openDumpNotificationHistoryDialog(host: DialogHost) {
        host.launch {
            val labelCache = host.historyStore.snapshotPacks()
            val history = emptyList<NotificationRecord>()
            val text = StringBuilder()
            for (record in history) {
                val label = withContext(Dispatchers.Default) {
                    labelCache.getLabels(record.packageName, record.user).firstOrNull()?.label ?: record.packageName
                }
                text.append(RelativeTimeText(host.context, record.serial, false).getText())
                text.append(" ")
                text.append(label)
                text.append(" - ")
                text.append(record.pendingId)
                text.append("\n\n")
            }
            host.dialogManager.showDialog {
                setTitle("Notification history")
                setMessage(text.toString())
            }
        }
    }

    fun NotificationManager.showNotificationDotsDialog(host: LauncherContext) {
        host.dialogManager.showDialog {
            setTitleRes(R.string.notification_dots_enable_title_short)
            setMessageRes(R.string.notification_dots_enable_text)
            setPositiveButtonRes(R.string.title_change_settings) { _, _->
                NotificationManager.openBadgingSettings(host.context)
                host.analytics.logEvent("notif_badging_dialog_positive")
            }
            // Declining the badging prompt chains to the same cancellation offer as the access
            // dialog.
            setNegativeListener { _, _ -> showIfNeeded(host) }
        }
    }

    object ManufacturerHelp {
        // Manufacturers without their own page fall back to the general one.
        fun getManufacturerUrl(context: Context): String {
            val manufacturers = arrayOf("huawei", "samsung", "oneplus",
                "xiaomi", "meizu", "asus", "wiko", "lenovo", "oppo", "nokia", "sony", "google", "htc")
            val m = Build.MANUFACTURER.lowercase()
            // The lowercased manufacturer must match a listed name exactly: a listed one gets its
            // own page path appended, while any other name, including an empty one, gets the
            // general page.
            return "https://dontkillmyapp.com/".run { if(!manufacturers.contains(m)) this+"general" else this+m }
        }
    }
}
