/*
 * Wraps one StatusBarNotification and its ranking. It reads the notification's extras, flags and
 * intents, and binds a popup row. Plain infos come from the public constructor. The ranking copy
 * and the custom copy from getCustomAction both go through the private constructor. Equality and
 * hashCode use getKey alone, so ranking, actions and the custom flag never split two infos. Two
 * models are built lazily on first use and cached: the content model and the display model.
 */
package dralalio.launcher.notification;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.View;

import java.util.Collections;
import java.util.List;

import app.purchase.ActionsAdapter;
import app.purchase.PackageUserKey;
import dralalio.launcher.core.LauncherContext;

/**
 * One posted notification as the launcher keeps it: the status bar notification, its ranking and,
 * for a custom copy, the smart actions found in its text. Two infos are equal when they stand for
 * the same posted notification (the same key), so a custom copy replaces its original.
 */
public class NotificationInfo {
    private final Context context;
    private final StatusBarNotification sbn;
    private final NotificationRanking ranking;
    private final PackageUserKey packageUserKey;
    private final List<NotificationAction> extraActions;
    /**
     * True only for copies made by getCustomAction; such a copy returns null from getCustomAction,
     * so classifier actions are never layered twice.
     */
    private final boolean custom;
    /**
     * Built by getContent on first call and set back to null by setExpanded.
     */
    private NotificationContent content;
    /**
     * Built on the first bind or isSelectable and shared by both. Nothing here ever clears it, so
     * expanding does not rebuild it.
     */
    private Priority display;
    private boolean expanded;
    /**
     * NotificationManager.packInfo prints this in parentheses at the end of a log line.
     */
    private int position;
    /**
     * Zero until setTimestamp is called; packInfo formats it as the date and time of a log line.
     */
    private long timestamp;

    public NotificationInfo(Context context, StatusBarNotification sbn, NotificationRanking ranking) {
        // Collections.emptyList is immutable, so adding to getExtraActions of a plain info throws.
        this(context, sbn, ranking, Collections.emptyList(), false);
    }

    /** A copy of info with a new ranking. */
    public NotificationInfo(NotificationInfo info, NotificationRanking ranking) {
        // Keeps the same sbn, actions and custom flag, so a copy of a custom info stays custom.
        // Its cached content and display start null and are built anew.
        this(info.context, info.sbn, ranking, info.extraActions, info.custom);
    }

    private NotificationInfo(Context context, StatusBarNotification sbn, NotificationRanking ranking,
                             List<NotificationAction> extraActions, boolean custom) {
        this.context = context;
        this.sbn = sbn;
        this.ranking = ranking;
        // Built once from the package name and user of sbn. SmartActionCache groups notifications
        // into entries by this key.
        this.packageUserKey = new PackageUserKey(sbn.getPackageName(), sbn.getUser());
        this.extraActions = extraActions;
        this.custom = custom;
    }

    public Context getContext() { return context; }

    public StatusBarNotification getStatusBarNotification() { return sbn; }

    public Notification getNotification() { return sbn.getNotification(); }

    public Bundle getExtras() { return sbn.getNotification().extras; }

    /** The class name of the notification's style, such as android.app.Notification$InboxStyle. */
    public String getStyle() { return getExtras().getString(Notification.EXTRA_TEMPLATE); }

    public String getTemplate() { return getStyle(); }

    public long getPostTime() { return sbn.getPostTime(); }

    public int getColor() { return sbn.getNotification().color; }

    /** The key the system knows this notification by, as used to cancel or snooze it. */
    public String getKey() { return sbn.getKey(); }

    public PackageUserKey getPackageUserKey() { return packageUserKey; }

    public NotificationRanking getRanking() { return ranking; }

    public NotificationContent getContent() {
        if (content == null) content = new NotificationContent(this);
        return content;
    }

    public boolean isExpanded() { return expanded; }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // Dropping the cached content makes the next getContent build it again for the new state;
        // display is left as it is.
        content = null;
    }

    /**
     * flags holds several bits, so the summary bit is tested with a mask.
     */
    public boolean isSummary() { return (sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0; }

    public boolean isGroupSummary() { return isSummary(); }

    /** Ongoing notifications and summaries stay; other notifications of low importance may wait. */
    public boolean getSnoozable() {
        // The comparison is strict. A notification that is neither ongoing nor a summary, at
        // IMPORTANCE_LOW, can be snoozed; at IMPORTANCE_DEFAULT or higher it cannot.
        return !sbn.isOngoing() && !isSummary()
                && ranking.getImportance() < android.app.NotificationManager.IMPORTANCE_DEFAULT;
    }

    public boolean isMediaNotification() {
        // style is null when no template extra is set; the class-name checks then give false and
        // the media session extra alone decides.
        String style = getStyle();
        return Notification.MediaStyle.class.getName().equals(style)
                || Notification.DecoratedMediaCustomViewStyle.class.getName().equals(style)
                || getExtras().containsKey(Notification.EXTRA_MEDIA_SESSION);
    }

    /** The key shared by a notification and its custom copy. */
    public String getActionKey() { return sbn.getKey(); }

    public boolean isCustom() { return custom; }

    public List<NotificationAction> getExtraActions() { return extraActions; }

    /**
     * A custom copy carrying the actions that the text classifier finds in the notification's text
     * (an address, a phone number...), or null when it finds none. Runs the classifier, so it is
     * called off the main thread.
     */
    public NotificationInfo getCustomAction() {
        // Returning null for a custom info means copies are never classified again.
        if (custom) return null;
        CharSequence text = getExtras().getCharSequence(Notification.EXTRA_TEXT);
        // Only the main text is classified; a notification without EXTRA_TEXT gets no copy.
        if (text == null) return null;
        List<NotificationAction> actions = BuildFlags.INSTANCE.getSuggestions(text, getPostTime(), context);
        if (actions.isEmpty()) return null;
        // The copy shares sbn and ranking, so it has the same key and equals this info.
        return new NotificationInfo(context, sbn, ranking, actions, true);
    }

    public int getPosition() { return position; }

    /** The removal reason, for a notification that was removed. */
    public void setPosition(int position) { this.position = position; }

    public long getTimestamp() { return timestamp; }

    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    /** hashCode is the key's hash code, computed once by the caller for a run of checks. */
    public boolean matchesKey(String key, int hashCode) {
        // Comparing the precomputed hash first rejects most keys cheaply, since strings with
        // different hashes can never be equal; equals runs only on a hash match.
        return hashCode == sbn.getKey().hashCode() && key.equals(sbn.getKey());
    }

    /** True when other is an update of the same posted notification. */
    public boolean isSameSource(NotificationInfo other) { return getKey().equals(other.getKey()); }

    /**
     * Same test as isSameSource and equals: the key alone.
     */
    public boolean isSameEntry(NotificationInfo other) { return getKey().equals(other.getKey()); }

    /**
     * Shows this notification in its row of the quick-actions popup, from its display model (title,
     * text and small icon); collapsed, the text keeps 3 lines.
     */
    public void bind(LauncherContext launcher, ActionsAdapter.Dialog holder, boolean expanded) {
        // Shared with isSelectable; whichever runs first builds it.
        if (display == null) display = new Priority(this);
        holder.getTitleView().setText(display.getContentTitle());
        holder.getTextView().setText(display.getContentText());
        holder.getTextView().setMaxLines(expanded ? Integer.MAX_VALUE : 3);
        holder.getIconView().setImageDrawable(display.getSmallIcon());
        NotificationReply reply = display.getReplyAction();
        // The reply button shows only for a collapsed row that has a reply action; expanded rows
        // always hide it.
        holder.getReplyActionView().setVisibility(reply != null && !expanded ? View.VISIBLE : View.GONE);
        if (reply != null) holder.getReplyActionView().setText(reply.getAction().title);
    }

    /** A notification can be picked for the popup's reply box when it takes replies and is not the expanded one picked already. */
    public boolean isSelectable(LauncherContext launcher, boolean expanded) {
        if (display == null) display = new Priority(this);
        return !expanded && display.getReplyAction() != null;
    }

    /** A tap opens the notification only when it has something to open. */
    public boolean isClickable(LauncherContext launcher, View view) {
        // launcher and view are not consulted; only the presence of the content intent decides.
        return sbn.getNotification().contentIntent != null;
    }

    /** True when other shows the same title and text. */
    public boolean hasSameContent(NotificationInfo other) {
        // TextUtils.equals treats two nulls as equal, so two infos with neither title nor text
        // count as having the same content.
        return TextUtils.equals(getContent().getTitle(), other.getContent().getTitle())
                && TextUtils.equals(getContent().getText(), other.getContent().getText());
    }

    /** Media apps keep their notification ongoing while they play. */
    public boolean isPlaying() { return sbn.isOngoing(); }

    /** The notification's large icon (a media app's artwork), or null; loads it, so off the main thread. */
    public android.graphics.drawable.Drawable fetchArtwork() {
        // The same icon hasArtwork tests; a null icon returns null without loading anything.
        android.graphics.drawable.Icon icon = sbn.getNotification().getLargeIcon();
        return icon != null ? icon.loadDrawable(context) : null;
    }

    /** Whether the notification has artwork of its own (its large icon). */
    public boolean hasArtwork() { return sbn.getNotification().getLargeIcon() != null; }

    /** A drag of the notification's card: true when the notification takes it ([consume]), so the card's own drag is skipped. */
    public boolean handleDrag(Context context, boolean consume) { return consume; }

    /** Sends the notification's content intent from view; false when it has none or it was cancelled. */
    public boolean openContent(Context context, View view) {
        return dralalio.launcher.util.LauncherUtil.INSTANCE.trySendPendingIntent(context, sbn.getNotification().contentIntent, null, view);
    }

    @Override
    public boolean equals(Object o) {
        // Ranking, extra actions and the custom flag play no part, so this agrees with
        // isSameSource and with hashCode, which hashes the same key.
        return o instanceof NotificationInfo && getKey().equals(((NotificationInfo) o).getKey());
    }

    @Override
    public int hashCode() { return getKey().hashCode(); }
}
