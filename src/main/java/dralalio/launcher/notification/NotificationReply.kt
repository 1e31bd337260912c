/*
 * Sends typed text back through a notification action's remote input. reply stores the text under
 * the remote input's result key and attaches the results for the action's remote inputs to a
 * fill-in intent. It then fires the pending intent and records the reply.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import dralalio.launcher.core.LauncherContext
import app.purchase.ErrorHandler

public class NotificationReply constructor(
    public val notification: NotificationInfo,
    public val user: NotificationAction,
    public val action: Notification.Action,
    private val pendingIntent: PendingIntent,
    private val remoteInput: RemoteInput,
    public val texts: List<CharSequence>,
) {
    public fun reply(launcherContext: LauncherContext, sequence: CharSequence) {
        val fillIn = Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val extras = Bundle()
        extras.putString(remoteInput.resultKey, sequence.toString())
        RemoteInput.addResultsToIntent(action.remoteInputs, fillIn, extras)
        try {
            // A canceled pending intent shows a generic error instead of throwing; the reply is
            // still marked as replied afterwards.
            pendingIntent.send(launcherContext.context, 0, fillIn)
        } catch (e: PendingIntent.CanceledException) {
            ErrorHandler.showUnknownError(launcherContext.context)
        }
        launcherContext.actionsManager.markReplied(sequence.toString())
    }
}
