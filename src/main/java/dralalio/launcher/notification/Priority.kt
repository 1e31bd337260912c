/*
 * Converts one NotificationInfo into the fields a notification view shows: an action list, a reply
 * action, title, text, icons, a big picture and a tint. All the work happens once in init, in a
 * fixed order. Actions are built first, then searched for a reply action that is moved to the
 * front, then title and text are resolved. MessagingStyle content is preferred for title, text and
 * large icon, and the styled-text helpers are used only when there is none. The helpers write into
 * a SpannableStringBuilder, using bold spans for sender names and half-size newlines for short
 * gaps between blocks.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.MetricAffectingSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TextAppearanceSpan

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import common.ColorUtils

import dralalio.launcher.R
import dralalio.launcher.util.LauncherUtil

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Every val is set in init from the given info. Of the vars, only smallIcon is set there, so
 * color, showWhen and overrideTint keep their defaults until a caller changes them.
 */
class Priority(info: NotificationInfo) {
    /**
     * Created on first access, so no AtomicBoolean exists until something reads this property;
     * nothing in this class reads or sets it.
     */
    val updating: AtomicBoolean by lazy { AtomicBoolean() }

    val replyAction: NotificationReply?
    val actions: MutableList<NotificationAction>
    /**
     * Init never assigns this, so it stays 0 unless set from outside; tint is derived from
     * info.color, not from this field.
     */
    var color: Int = 0
    val contentTitle: CharSequence?
    val contentText: CharSequence?
    var smallIcon: Drawable?
    val largeIcon: Drawable?
    val bigPicture: Drawable?

    var showWhen: Boolean? = null
    val tint: ColorStateList
    var overrideTint : ColorStateList? = null

    init {
        val extras = info.extras
        val style = info.style
        // Starts from the big-content title. The branches below may replace it with the messaging
        // title, clear it when it equals the app name, or fall back to appInfo.title when it is
        // empty.
        var title = extras.getCharSequence(NotificationCompat.EXTRA_TITLE_BIG)

        val context: Context = info.context
        val sbn = info.notification
        val appInfo = info.content

        // Must run before findReplyAction, which scans this same list, and before the reordering
        // below, which mutates it in place.
        val rr = buildActions(info)
        replyAction = findReplyAction(info, rr)

        if (replyAction != null) {
            // Moves the reply's action to index 0 when it is not already there; for example [A, R,
            // B] becomes [R, A, B].
            val v = replyAction.user
            // Put reply action to first position.
            if (rr.isNotEmpty() && rr.first() !== v) {
                rr.remove(v)
                rr.add(0, v)
            }
        }

        actions = rr

        // Only API 26+ notifications whose style name is exactly the platform MessagingStyle class
        // get messaging content; every other notification gets null here and its text comes from
        // buildText.
        val messagingContent: NotificationBody? =
            if (LauncherUtil.isAtLeastO && style == "android.app.Notification\$MessagingStyle")
                buildMessagingContent(info)
            else
                null
        var text: CharSequence?

        val fty = messagingContent?.title
        // The messaging title has top priority. Otherwise a big title equal to the app name is
        // cleared, and an empty big title is replaced by appInfo.title.
        if (!fty.isNullOrEmpty()) {
            title = fty
        } else if (!title.isNullOrEmpty()) {
            if (appInfo.appName == title) {
                title = null
            }
        } else {
            title = appInfo.title
        }

        val subText = extras.getCharSequence(NotificationCompat.EXTRA_SUB_TEXT)
        // With both a title and sub text, the two are joined through the concatenation_dot format
        // string; with no title, the sub text alone becomes the title.
        if (!subText.isNullOrEmpty()) {
            if (title.isNullOrEmpty()) {
                title = subText
            } else {
                title = context.getString(R.string.concatenation_dot, title, subText)
            }
        }

        // A non-null messagingContent always carries non-null text, even if empty, so buildText
        // runs only when there is no messaging content.
        text = messagingContent?.text

        if (text == null) {
            text = buildText(info)
        }

        contentTitle = title
        contentText = text

        // Below API 23 there is no small icon at all, because it is loaded from the platform Icon
        // object, which is only read on 23+.
        if (LauncherUtil.isAtLeastM) {
            smallIcon = sbn.getSmallIcon()?.loadDrawable(context)
        } else {
            smallIcon = null
        }

        val mc = messagingContent?.image

        // The messaging avatar, when one was built, wins over the notification's own large icon.
        largeIcon = if (mc != null) {
            mc
        } else if (LauncherUtil.isAtLeastM) {
            sbn.getLargeIcon()?.loadDrawable(context)
        } else {
            null
        }

        // The big picture is read only for BigPictureStyle; every other style leaves it null.
        bigPicture = if (style == "android.app.Notification\$BigPictureStyle") {
            buildBigPicture(extras, context)
        } else {
            null
        }

        tint = ColorStateList.valueOf(ColorUtils.resolveColor(info.color))

    }

    /**
     * Removes only TextAppearanceSpan instances. Other spans stay in the text, such as bold,
     * relative size and any other spans carried over from the extras.
     */
    private fun removeAppearanceSpans(text: SpannableStringBuilder) {
        val appearanceSpans = text.getSpans(0, text.length, TextAppearanceSpan::class.java)
        for (ap in appearanceSpans) {
            text.removeSpan(ap)
        }
    }

    private fun appendStyledText(info: NotificationInfo, builder: SpannableStringBuilder) {
        val extras = info.extras

        // Reached only on API 23 to 25 when car extensions exist. If a conversation was written,
        // the style-based text is skipped entirely; otherwise it falls through to the style
        // branches.
        if (!LauncherUtil.isAtLeastO && extras.containsKey("android.car.EXTENSIONS") && LauncherUtil.isAtLeastM) {
            val appended = appendCarConversation(info, builder)
            if (appended) {
                return
            }
        }

        val style = info.style

        when (style) {
            "android.app.Notification\$InboxStyle" -> {
                val summaries = extras.getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES)
                if (summaries != null && summaries.isNotEmpty()) {
                    for ((index, summary) in summaries.withIndex()) {
                        if (!TextUtils.isEmpty(summary)) {
                            builder.append(summary)
                            if (index < summaries.size - 1) {
                                builder.append("\n").append("\n", createSmallSizeSpan(), 0)
                            }
                        }
                    }
                }
                appendSummaryText(extras, builder)
                return
            }
            "android.app.Notification\$BigTextStyle" -> {
                val bigText = extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT)
                if (!TextUtils.isEmpty(bigText)) {
                    builder.append(bigText)
                }
                appendSummaryText(extras, builder)
                return
            }
            "android.app.Notification\$BigPictureStyle" -> {
                // Big picture text prefers EXTRA_BIG_TEXT and falls back to the plain EXTRA_TEXT
                // only when that is empty.
                val bigText = extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT)
                if (!TextUtils.isEmpty(bigText)) {
                    builder.append(bigText)
                } else {
                    val text = extras.getCharSequence(NotificationCompat.EXTRA_TEXT)
                    if (!TextUtils.isEmpty(text)) {
                        builder.append(text)
                    }
                }
                appendSummaryText(extras, builder)
                return
            }
            else -> {
                // Unknown or absent styles get just EXTRA_TEXT, with no summary line.
                appendDefaultText(extras, builder)
                return
            }
        }
    }

    /**
     * Returns true only when the car conversation has at least one participant and one message. It
     * then writes the participants as a bold comma-separated header followed by the messages.
     */
    private fun appendCarConversation(info: NotificationInfo, builder: SpannableStringBuilder): Boolean {
        val sbn = info.notification
        val extender = Notification.CarExtender(sbn)
        val conversation = extender.unreadConversation
        var appended = false

        if (conversation != null) {
            val participants = conversation.participants
            val messages = conversation.messages

            if (participants != null && participants.isNotEmpty() && messages != null && messages.isNotEmpty()) {
                val participant = StringBuilder()

                // Participants ["Ann", "Bob"] produce "Ann, Bob"; empty or null names are skipped.
                for ((index, person) in participants.withIndex()) {
                    if (person != null && person.isNotEmpty()) {
                        participant.append(person)
                        if (index < conversation.participants.size - 1) {
                            participant.append(", ")
                        }
                    }
                }

                if (participant.isNotEmpty()) {
                    builder.append(participant, createBoldSpan(), 0).append('\n')
                }

                // Every message except the last is wrapped in "\n" before it and a half-size "\n"
                // after it. So [m1, m2] appends "\nm1\n" with the last newline small, then "m2".
                for ((index, msg) in messages.withIndex()) {
                    if (msg != null && msg.isNotEmpty()) {
                        if (index < messages.size - 1) {
                            builder.append('\n')
                        }
                        builder.append(msg)

                        if (index < messages.size - 1) {
                            builder.append("\n", createSmallSizeSpan(), 0)
                        }
                    }
                }

                // Set even if every message string was empty, so the style-based fallback is still
                // skipped then.
                appended = true
                appendSummaryText(info.extras, builder)
            }
        }

        return appended
    }

    /**
     * Builds the styled text first and only then strips appearance spans, so spans copied from the
     * extras are removed too.
     */
    private fun buildText(info: NotificationInfo): CharSequence {
        val builder = SpannableStringBuilder()
        appendStyledText(info, builder)
        removeAppearanceSpans(builder)
        return builder
    }

    private fun createSmallSizeSpan(): MetricAffectingSpan {
        // Half the surrounding text size; it is applied to one newline so a separator adds half a
        // blank line instead of a full one.
        return RelativeSizeSpan(0.5f)
    }

    private fun appendDefaultText(extras: Bundle, builder: SpannableStringBuilder) {
        val text = extras.getCharSequence(NotificationCompat.EXTRA_TEXT)
        if (!TextUtils.isEmpty(text)) {
            builder.append(text)
        }
    }

    /**
     * The summary line is added only below API 26. It is separated by a full newline plus a
     * half-size newline only when text already exists, so it never starts with a gap.
     */
    private fun appendSummaryText(extras: Bundle, builder: SpannableStringBuilder) {
        if (!LauncherUtil.isAtLeastO) {
            var summary = extras.getCharSequence(NotificationCompat.EXTRA_SUMMARY_TEXT)

            if (summary != null && summary.isNotEmpty()) {
                if (builder.isNotEmpty()) {
                    builder.append("\n").append("\n", createSmallSizeSpan(), 0)
                }
                builder.append(summary)
            }
        }
    }

    /**
     * Zero or one message are returned directly. Otherwise consecutive messages with equal sender
     * names, where two null names also count as equal, share a group. For example, senders A, A,
     * B, A give three groups: A (2 messages), B (1) and A (1).
     */
    private fun groupMessages(msgs: List<NotificationMessage>): List<MessageGroup> {
        if (msgs.size < 2) {
            // Not group single message.
            return if (msgs.isNotEmpty()) {
                val firstMsg = msgs.first()
                listOf(MessageGroup(firstMsg.getSenderName(), firstMsg))
            } else {
                emptyList()
            }
        }

        val grouped = ArrayList<MessageGroup>(6)
        var current: MessageGroup? = null
        var last: CharSequence? = null

        // Consecutive messages of the same sender share one group.
        for (msg in msgs) {
            val current_sender: CharSequence? = msg.getSenderName()
            // Current is null only for the first message, so the first message always opens a
            // group.
            if (current == null || !TextUtils.equals(current_sender, last)) {
                val n = MessageGroup(current_sender, msg)
                current = n
                last = current_sender
                grouped.add(n)
            } else {
                current?.addMessage(msg)
            }
        }

        return grouped
    }

    private fun createBoldSpan(): MetricAffectingSpan {
        return StyleSpan(Typeface.BOLD)
    }

    /**
     * Returns null when the extras hold no EXTRA_MESSAGES array. Otherwise it returns a body whose
     * text is never null, though it may be empty.
     */
    private fun buildMessagingContent(n: NotificationInfo): NotificationBody? {
        val bundle = n.extras
        val context = n.context
        val isSummary = n.isSummary
        val n_color = n.color

        val messages = bundle.getParcelableArray(NotificationCompat.EXTRA_MESSAGES)
        if (messages != null) {
            var title = bundle.getCharSequence(NotificationCompat.EXTRA_CONVERSATION_TITLE)
            val text = StringBuilder()
            var icon: Drawable? = null
            // Sender used for messages that carry no sender of their own.
            val currentSender = LauncherUtil.lazyOf {
                if (LauncherUtil.isAtLeastP) {
                    val person = bundle.getParcelable<android.app.Person>(Notification.EXTRA_MESSAGING_PERSON)
                    if (person != null) {
                        Person.fromAndroidPerson(person)
                    } else {
                        null
                    }
                } else {
                    val selfName: CharSequence? = bundle.getCharSequence(NotificationCompat.EXTRA_SELF_DISPLAY_NAME)
                    if (selfName != null) {
                        val p = Person.Builder()
                        p.setName(selfName)
                        p.build()
                    } else {
                        null
                    }
                }
            }

            val messageList = NotificationMessage.fromBundleArray(messages)
            val messageGroup = groupMessages(messageList)
            val mMaximumShowed = 10

            // Takes the single-sender path only when there is exactly one group and the
            // notification is not a group summary. An empty message list yields zero groups and
            // goes to the multiple branch, which appends nothing, so single() below never sees an
            // empty list.
            val multiple = messageGroup.size != 1 || isSummary
            val startIdx: Int
            val endIdx = messageGroup.lastIndex

            if (!multiple) {
                val single = messageGroup.single()
                val mc = if (LauncherUtil.isAtLeastP) single.makeIcon(context, n_color) else null
                if (mc != null) {
                    icon = mc
                }
                var index = 0
                val sz = single.messages.lastIndex

                for (message in single.messages) {
                    // A null or empty message still counts as a line, so its line break is kept:
                    // texts ["hi", null, "yo"] give "hi\n\nyo".
                    var k: CharSequence = message.text ?: ""
                    if (k.isNullOrEmpty()) {
                        k = ""
                    }
                    text.append(k)
                    if (index != sz) {
                        text.append('\n')
                    }
                    index++
                }
                // With no conversation title, the title falls back to the group's sender name,
                // then to the current sender's name, and may stay null.
                if (title.isNullOrEmpty()) {
                    title = single.sender.let { it2 ->
                        if (it2 != null) {
                            it2
                        } else {
                            currentSender.value
                        }
                    }?.name
                }
            } else {
                // Only the last 10 groups are shown; for example, 13 groups give startIdx 3, so
                // groups 3 through 12 are written.
                val numMsgs2 = Math.max(messageGroup.size - mMaximumShowed, 0)
                val all = SpannableStringBuilder()
                startIdx = numMsgs2

                for (index in startIdx until messageGroup.size) {
                    val msg = messageGroup[index]
                    var sender = msg.sender
                    if (sender == null) {
                        sender = currentSender.value
                    }
                    // A separator follows a group only if that group wrote text and is not the
                    // last group.
                    if (appendSenderMessages(all, sender, msg) && index != endIdx) {
                        appendLineBreak(all)
                    }
                }
                // Summaries get the combined text but never an icon.
                if (isSummary) {
                    text.append(all)
                } else {
                    // Choose the first group with a sender for the icon.
                    if (LauncherUtil.isAtLeastP) {
                        // Searches all groups, including ones skipped by the 10-group window, and
                        // uses the first with a sender. The icon is built only on API 28+.
                        val mainMessageGroup = messageGroup.find { nx -> nx.sender != null }
                        if (mainMessageGroup != null) {
                            val mc = mainMessageGroup.makeIcon(context, n_color)
                            if (mc != null) {
                                icon = mc
                            }
                        }
                    }
                    text.append(all)
                }
            }

            return NotificationBody(title, text, icon)
        }

        return null
    }


    /**
     * Returns the first action whose platform action has a free-form remote input and a non-null
     * intent. Ranking smart replies are preferred over the input's own choices, and at most 3 are
     * kept; for example, 5 choices give the first 3.
     */
    private fun findReplyAction(info: NotificationInfo, actions: List<NotificationAction>): NotificationReply? {
        if (actions.isEmpty()) {
            return null
        }

        for (entry in actions) {
            val action = entry.platformAction
            if (action != null) {
                val remotes = action.remoteInputs
                if (remotes != null) {
                    val in_r = remotes.find { it.allowFreeFormInput }
                    if (in_r != null && action.actionIntent != null) {
                        var choices: List<CharSequence> = info.ranking.smartReplies

                        if (choices.isNullOrEmpty()) {
                            choices = in_r.choices?.toList() ?: emptyList()
                        }

                        val choicesShowed = if (choices.size > 3)
                            choices.subList(0, 3)
                        else
                            choices

                        return NotificationReply(info, entry, action, action.actionIntent, in_r, choicesShowed)
                    }
                }
            }
        }

        return null
    }

    private fun appendLineBreak(all: SpannableStringBuilder) {
        // Gives a half-height blank line between sender groups, the same gap used between inbox
        // lines.
        all.append('\n').append("\n", createSmallSizeSpan(), 0)
    }


    /**
     * Writes the bold sender name once, just before the group's first non-empty message. It
     * returns true only if at least one message had text, which tells the caller whether a
     * separator is needed.
     */
    private fun appendSenderMessages(all: SpannableStringBuilder, person: Person?, messages: MessageGroup): Boolean {
        var sender_style = false
        val last = messages.messages.lastIndex

        for ((index, message) in messages.messages.withIndex()) {
            var k: CharSequence? = message.text
            if (k.isNullOrEmpty()) {
                k = null
            }
            if (k != null) {
                if (!sender_style) {
                    var pn: CharSequence? = person?.name
                    if (pn.isNullOrEmpty()) {
                        pn = null
                    }
                    if (pn != null) {
                        val boldColor = createBoldSpan()
                        all.append(pn, boldColor, 0).append('\n')
                    }
                    sender_style = true
                }

                all.append(k)

                if (index != last) {
                    all.append('\n')
                }
            }
        }

        return sender_style
    }

    /**
     * Plain holder passed from buildMessagingContent to init; any of its three values may be null.
     */
    class NotificationBody(val title: CharSequence?, val text: CharSequence?, val image: Drawable?)

    /**
     * Up to 3 wearable actions are taken below API 26, and up to 3 notification actions only if
     * that gave none. On API 29+ smart actions fill free slots, and extra actions are appended
     * last with no limit.
     */
    private fun buildActions(info: NotificationInfo): MutableList<NotificationAction> {
        val sbn = info.notification
        val actions = info.ranking.smartActions
        val preactions = info.extraActions
        val context = info.context

        val rr = ArrayList<NotificationAction>()

        val wearExtras = sbn.extras
        if (!LauncherUtil.isAtLeastO && wearExtras.containsKey("android.wearable.EXTENSIONS")) {
            val ww = Notification.WearableExtender(sbn)
            if (ww.actions != null && ww.actions.isNotEmpty()) {
                for (g in 0 until minOf(ww.actions.size, 3)) {
                    val ac = NotificationAction.fromPlatformAction(ww.actions[g])
                    if (ac != null) {
                        rr.add(ac)
                    }
                }
            }
        }

        if (rr.isEmpty() && sbn.actions != null && sbn.actions.isNotEmpty()) {
            for (i in 0 until minOf(sbn.actions.size, 3)) {
                val v = NotificationAction.fromPlatformAction(sbn.actions[i])
                if (v != null) {
                    rr.add(v)
                }
            }
        }

        /**
         * Free slots are capped at 2 and shrink as the list fills: 0 or 1 existing actions give 2,
         * 2 give 2, and 3 give 1.
         */
        val freeSlots = Math.min(4 - rr.size, 2)

        if (freeSlots > 0 && actions.isNotEmpty()) {
            if (LauncherUtil.isAtLeastQ) {
                for (o in 0 until minOf(actions.size, freeSlots)) {
                    rr.add(
                        NotificationAction.fromPlatformActionWithIcon(
                            actions[o],
                            context
                        )
                    )
                }
            }
        }

        if (preactions.isNotEmpty()) {
            // Extra actions bypass every cap above, so the final list can exceed four entries.
            rr.addAll(preactions)
        }

        return rr
    }

    /**
     * Returns a rounded drawable using the large corner radius when a bitmap is stored under
     * EXTRA_PICTURE; a missing key or null bitmap gives null.
     */
    private fun buildBigPicture(extras: Bundle, context: Context): Drawable? {
        if (extras.containsKey(NotificationCompat.EXTRA_PICTURE)) {
            val bigPic = extras.getParcelable<Bitmap>(NotificationCompat.EXTRA_PICTURE)
            if (bigPic != null) {
                val f = RoundedBitmapDrawableFactory.create(context.getResources(), bigPic)
                f.setCornerRadius(context.getResources().getDimension(R.dimen.corner_radius_large))
                return f
            }
        }

        return null
    }
}
