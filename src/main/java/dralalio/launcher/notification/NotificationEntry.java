/*
 * Holds one package's notifications for SmartActionCache and reports each change to the cache's
 * entry listener: true for a removal or clear, false for an add or update. MediaSessionTracker
 * reads this list to find media notifications.
 */
package dralalio.launcher.notification;

import java.util.ArrayList;
import java.util.List;

import app.purchase.PackageUserKey;

/**
 * The notifications of one package and user, newest last. Tells its listener when one is added or
 * removed, so the app's dot and quick actions follow.
 */
public class NotificationEntry {
    private final List<NotificationInfo> notifications = new ArrayList<>();
    private final PackageUserKey key;
    private SmartActionCache.EntryListener listener;

    /**
     * The listener is copied from the owner, and the first notification is added at once, so the
     * listener hears of the entry as it is made.
     */
    public NotificationEntry(NotificationInfo first, PackageUserKey key, SmartActionCache owner) {
        this.key = key;
        this.listener = owner.getListener();
        add(first);
    }

    /** An update of a notification already here replaces it in place. */
    public void add(NotificationInfo info) {
        // indexOf and remove match through NotificationInfo.equals; a matched notification keeps
        // its place in the list.
        int index = notifications.indexOf(info);
        if (index >= 0) {
            notifications.set(index, info);
        } else {
            notifications.add(info);
        }
        if (listener != null) listener.onEntryChanged(key, false);
    }

    public boolean removeNotification(NotificationInfo info) {
        boolean removed = notifications.remove(info);
        if (removed && listener != null) listener.onEntryChanged(key, true);
        return removed;
    }

    /**
     * Returns the live list, not a copy, so callers see later adds and removals.
     */
    public List<NotificationInfo> getNotifications() { return notifications; }

    /** Reads each notification's content (title, text) now, so the popup's rows bind from it. */
    public void load() {
        // Iterating a copy keeps the loop clear of ConcurrentModificationException if the list
        // changes while content is read.
        for (NotificationInfo info : new ArrayList<>(notifications)) info.getContent();
    }

    public void setListener(SmartActionCache.EntryListener listener) { this.listener = listener; }

    /** Drops every notification, as when dots are turned off or the listener is disconnected. */
    public void reload() {
        notifications.clear();
        if (listener != null) listener.onEntryChanged(key, true);
    }
}
