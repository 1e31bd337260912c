package dralalio.launcher.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.app.RemoteActionCompat

/**
 * A class that represents an action that can be taken from a notification.
 */
class NotificationAction private constructor(
        platformAction: Notification.Action?,
        title: CharSequence?,
        icon: Drawable?,
        intent: PendingIntent?) {

    /** The [Notification.Action], if the action is platform based. */
    val platformAction: Notification.Action? = platformAction

    /** The title of the action. */
    val title: CharSequence? = title

    /** The drawable for the action icon. */
    val icon: Drawable? = icon

    /** The pending intent for the action. */
    val intent: PendingIntent? = intent

    companion object {

        /** Returns a [NotificationAction] created from a platform [Notification.Action]. */
        fun fromPlatformAction(action: Notification.Action): NotificationAction? {
            // An action without a title gives null, so callers must handle actions that are
            // dropped.
            return if (action.title != null) {
                NotificationAction(action, action.title, null, action.actionIntent)
            } else {
                null
            }
        }

        /** Returns a [NotificationAction] created from a [RemoteActionCompat]. */
        fun fromRemoteAction(action: RemoteActionCompat, context: Context): NotificationAction {
            // A NullPointerException from loading the icon leaves the action with no icon instead
            // of failing.
            val icon = try { action.icon.loadDrawable(context) } catch (e: NullPointerException) {
                null
            }

            // Remote actions have no platform action, so platformAction is always null for them.
            return NotificationAction(null, action.title, icon, action.actionIntent)
        }

        /** Returns a [NotificationAction] with its icon loaded from a platform [Notification.Action]. */
        fun fromPlatformActionWithIcon(action: Notification.Action, context: Context): NotificationAction {
            // The icon is loaded only when the action has one; otherwise it stays null.
            val icon = action.getIcon()?.loadDrawable(context)

            return NotificationAction(action, action.title, icon, action.actionIntent)
        }
    }
}
