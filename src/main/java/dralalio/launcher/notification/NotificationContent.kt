/*
 * Turns a posted notification's extras into the app name, title, body text and optional relative
 * time shown for it. The init block resolves the app label first. It then passes that label to
 * extractTitleAndText, so a title equal to the label can be dropped, and last decides whether to
 * build a time. Body text depends on the template. Messaging style, when its flag is on, shows the
 * latest message with its sender. Inbox style shows the main text, plus the joined lines when
 * expanded. Every other template shows the main text only when expanded.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Bundle
import dralalio.launcher.util.FeatureFlags
import common.joinLines
import common.lastMessage

public class NotificationContent constructor(notification: NotificationInfo) {
    public val appName: CharSequence?
    public val title: CharSequence?
    public val text: CharSequence?
    public val `when`: RelativeTimeText?

    private fun resolveAppName(bundle: Bundle, context: Context): String? {
        // Reads the application info from whichever of the two keys is present, preferring the
        // first; if neither exists, the lookup with the second key returns null.
        val info = bundle.getParcelable<ApplicationInfo>(
            if (bundle.containsKey("android.appInfo")) {
                "android.appInfo"
            } else {
                "android.rebuild.applicationInfo"
            },
        )
        // With a null label, the title check in extractTitleAndText only matches a title that is
        // already null, so no title gets cleared.
        return if (info != null) {
            context.packageManager.getApplicationLabel(info).toString()
        } else {
            null
        }
    }

    /**
     * The trailing newline makes anything appended afterwards start on its own line; null or empty
     * text appends nothing.
     */
    private fun appendText(bundle: Bundle, builder: StringBuilder) {
        val text = bundle.getCharSequence(Notification.EXTRA_TEXT)
        if (!text.isNullOrEmpty()) {
            builder.append(text)
            builder.append('\n')
        }
    }

    @Suppress("NestedBlockDepth")
    private fun extractTitleAndText(notification: NotificationInfo, appName: CharSequence?): Pair<CharSequence?, String> {
        val extras = notification.extras
        val template = notification.template
        val expanded = notification.isExpanded
        var title: CharSequence? = extras.getCharSequence(Notification.EXTRA_TITLE)
        // Example: app label "Mail" with title "Mail" leaves title null.
        if (title == appName) {
            title = null
        }
        val text = StringBuilder()
        if (FeatureFlags.messagingStyleEnabled && template == Notification.MessagingStyle::class.java.name) {
            val parcelables = extras.getParcelableArray(Notification.EXTRA_MESSAGES)
            if (parcelables != null) {
                val messages = NotificationMessage.fromBundleArray(parcelables)
                // An empty message list leaves the text empty and the title as read from the
                // extras.
                if (messages.isNotEmpty()) {
                    val last = messages.lastMessage()
                    val sender: CharSequence? = last.sender?.name
                    val conversationTitle = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)
                    val conversationHasTitle = !conversationTitle.isNullOrEmpty()
                    // The title only stays when there is no conversation title and it differs from the sender
                    val keptTitle = if (!conversationHasTitle && sender != title) title else null
                    // Example: conversation "Team", sender "Ann", last text "hi" gives "Team\nAnn:
                    // hi" with a null title; with no conversation title and title "Bob", the text
                    // is "Ann: hi" and "Bob" stays.
                    if (conversationHasTitle) {
                        text.append(conversationTitle)
                        text.append('\n')
                    }
                    if (!sender.isNullOrEmpty()) {
                        text.append(sender)
                        text.append(": ")
                    }
                    text.append(last.text)
                    title = keptTitle
                }
            }
        } else if (template == Notification.InboxStyle::class.java.name) {
            appendText(extras, text)
            // Collapsed inbox notifications show only the main text; when expanded, the joined
            // lines follow the newline that appendText wrote.
            if (expanded) {
                val lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
                if (lines != null) {
                    val linesText = lines.joinLines()
                    // A null result from joinLines appends nothing.
                    if (linesText != null) {
                        text.append(linesText)
                    }
                }
            }
        } else if (expanded) {
            appendText(extras, text)
        }
        // The text is never null, but it may be an empty string.
        return title to text.toString()
    }

    init {
        val extras = notification.extras
        val context = notification.context
        val time = notification.postTime
        appName = resolveAppName(extras, context)
        val (extractedTitle, extractedText) = extractTitleAndText(notification, appName)
        title = extractedTitle
        text = extractedText
        // A time is built only when the extras ask for it and the post time is nonzero; otherwise
        // `when` stays null.
        `when` = if (extras.getBoolean(Notification.EXTRA_SHOW_WHEN) && time != 0L) {
            RelativeTimeText(notification.context, time)
        } else {
            null
        }
    }
}
