/*
 * Groups posted NotificationInfos by package and user into NotificationEntry objects kept in a
 * HashMap. A post adds to the key's entry or creates it, and a removal asks the entry to drop the
 * notification. An entry stays in the map after its last notification goes, so getEntry can return
 * an entry with no notifications; NotificationManager.findNotification filters those out.
 */
package dralalio.launcher.notification

import app.purchase.PackageUserKey

/**
 * Keeps one entry per package/user key, created when that key's first notification is posted.
 */
class SmartActionCache
{
    private val entryMap = HashMap<PackageUserKey, NotificationEntry>()

    private var listener: EntryListener? = null

    private fun removeFromEntry(key: PackageUserKey, notification: NotificationInfo)
    {
        // A removal for a key with no entry does nothing.
        entryMap[key]?.let { entry ->
            if (entry.removeNotification(notification)) {
                entry.notifications.isEmpty()
            }
        }
    }

    private fun addToEntry(key: PackageUserKey, notification: NotificationInfo)
    {
        // An existing entry takes the new notification. Otherwise a new entry starts with it as
        // the only notification.
        entryMap[key]?.also { it.add(notification) } ?: run {
            // The new entry receives this cache along with its first notification and key.
            entryMap[key] = NotificationEntry(notification, key, this)
        }
    }

    fun getEntry(key: PackageUserKey): NotificationEntry? = entryMap[key]

    fun onNotificationPosted(notification: NotificationInfo)
    {
        addToEntry(notification.packageUserKey, notification)
    }

    fun onNotificationRemoved(notification: NotificationInfo)
    {
        removeFromEntry(notification.packageUserKey, notification)
    }

    fun setListener(listener: EntryListener?)
    {
        this.listener = listener

        // Passing null only clears this field. Existing entries keep whatever listener they were
        // last given.
        if (listener != null) {
            // Each existing entry is handed the listener directly.
            entryMap.values.forEach { it.setListener(listener) }
        }
    }

    fun getListener(): EntryListener? = listener

    // Both properties are live views of the map, so they change as notifications are posted.
    val entries: Collection<NotificationEntry> get() = entryMap.values

    val keys: Set<PackageUserKey> get() = entryMap.keys

    fun refresh()
    {
        // Calls reload on every entry in the map's hash order; the lookup uses keys read from the
        // same map.
        for (key in entryMap.keys) {
            entryMap[key]?.reload()
        }
    }

    interface EntryListener
    {
        fun onEntryChanged(key: PackageUserKey, removed: Boolean)
    }
}
