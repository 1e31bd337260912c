/*
 * Builds the text of the search's diagnostic dialogs and shows it through the host's dialog
 * manager. dumpUsage reads the items, the shortcuts and every history event from time zero up to
 * now off the main thread, and formats one line per event. It then shows the result through
 * showLog. The launcher context serves both as the coroutine scope and as the dialog host.
 */
package dralalio.launcher.util

import dralalio.launcher.core.DialogHost
import dralalio.launcher.core.LauncherContext
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The search's diagnostic dialogs (secret commands): a text shown as it is under a title, and
 * the recorded item uses.
 */
object UsageUtils {

    /**
     * Returns the object itself, for callers that use an instance accessor.
     */
    val instance: UsageUtils get() = this

    /** Shows the analytics id under [title] ("/analyticsid"). */
    fun showAnalyticsDialog(host: DialogHost, title: CharSequence, id: String) = showLog(host, title, id)

    /** Shows [text] under [title] in the launcher's dialog. */
    fun showLog(host: DialogHost, title: CharSequence, text: CharSequence) {
        // The block configures the dialog builder with the title and the text as the message.
        host.dialogManager.showDialog {
            setTitle(title)
            setMessage(text)
        }
    }

    /**
     * Lists every recorded use of an item (the usage history the most-used ranking reads),
     * oldest first: the time, the item's label (its id when the item is gone) and the flags.
     */
    fun dumpUsage(launcher: LauncherContext) {
        launcher.launch {
            val text = withContext(Dispatchers.IO) {
                val items = launcher.lifecycleHelper.getItems()
                val shortcuts = launcher.lifecycleHelper.getShortcuts()
                val format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                // Starting at 0 takes every stored event up to the moment of the call.
                val events = launcher.database.historyDao().eventsBetween(0L, System.currentTimeMillis())
                val text = StringBuilder()
                for (event in events) {
                    val anchor = event.anchor
                    // Type 0 points into the app array by index, type 2 at a shortcut by its id,
                    // as in AppUsageRanker.
                    val item = when (anchor.type) {
                        // getOrNull turns an index past the end of the current app list into null
                        // instead of an exception.
                        0 -> items.getOrNull(anchor.id)
                        2 -> shortcuts.find { it.getBinder().id == anchor.id }
                        else -> null
                    }
                    // The event time in the locale's short date and time style.
                    text.append(format.format(Date(event.timestamp)))
                    text.append(" ")
                    // An item that is not found prints as type:id, for example 0:12 for a missing
                    // app at index 12.
                    text.append(item?.label ?: "${anchor.type}:${anchor.id}")
                    text.append(" - ")
                    text.append(event.flags)
                    text.append("\n")
                }
                text.toString()
            }
            // Runs after withContext returns, back in the launcher's scope, so the dialog is shown
            // outside the IO dispatcher.
            showLog(launcher, "Usage", text)
        }
    }
}
