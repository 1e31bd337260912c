/*
 * Batches snoozable notifications into a daily window when the batching preference is on and
 * FeatureFlags allows it. trySnooze snoozes an incoming notification until snoozeUntil once
 * windowStart has been reached. scheduleWindow computes that window and posts refreshSnoozes on
 * the main looper at windowStart, and a change to the preference also calls refreshSnoozes. When
 * batching is off, refreshSnoozes re-snoozes every snoozed notification for 100 ms so they come
 * back almost at once. release drops the preference listener registered at construction.
 */
package dralalio.launcher.notification

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import dralalio.launcher.util.FeatureFlags
import app.purchase.ErrorHandler
import app.purchase.MediaSupport
import common.startOfDay
import java.util.Calendar
import java.util.Calendar.DAY_OF_YEAR
import java.util.Calendar.HOUR_OF_DAY

class SnoozeController(private val notificationService: NotificationListener) : SharedPreferences.OnSharedPreferenceChangeListener {

    private var snoozeUntil = 0L
    private var windowStart = 0L
    /**
     * Reads through the prefs getter, which has no backing field, so using it before its
     * declaration works.
     */
    private var batchEnabled = MediaSupport.isSupported && prefs.getBoolean(KEY_BATCH_LOW_PRIORITY_NOTIFICATIONS, false)
    private val prefs get() = notificationService.preferences

    init {
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    private fun refreshSnoozes() {
        batchEnabled = MediaSupport.isSupported && prefs.getBoolean(KEY_BATCH_LOW_PRIORITY_NOTIFICATIONS, false)
        if (!FeatureFlags.enabled) return

        if (batchEnabled) {
            val now = System.currentTimeMillis()
            scheduleWindow(now)

            // The same duration is applied to every snoozable entry in smartActionCache, so all of
            // them end at the same snoozeUntil.
            val snoozeDuration = snoozeUntil - now
            if (snoozeDuration > 0) {
                for (entry in notificationService.smartActionCache.entries) {
                    for (info in entry.notifications) {
                        if (info.snoozable)
                            notificationService.snoozeNotification(info.key, snoozeDuration)
                    }
                }
            }
        } else {
            // batching is off: end all existing snoozes shortly
            for (notification in notificationService.snoozedNotifications) {
                notificationService.snoozeNotification(notification.key, 100)
            }
        }
    }

    private fun scheduleWindow(now: Long) {
        // quickly do nothing (fast path)
        if (snoozeUntil > now) return

        val calendar = Calendar.getInstance()
        if (MediaSupport.usesShortWindow) {
            calendar.add(Calendar.SECOND, 5)
            windowStart = calendar.timeInMillis
            calendar.add(Calendar.SECOND, 10)
            snoozeUntil = calendar.timeInMillis
        } else {
            // From 19:00 on, the window moves to the next day. At 21:00 it becomes 10:00 to 19:00
            // tomorrow, while at 08:00 or 15:00 it is today's 10:00 to 19:00.
            if (calendar[HOUR_OF_DAY] >= 19) {
                // move to tomorrow, wait for the morning
                calendar.add(DAY_OF_YEAR, 1)
            }
            calendar.startOfDay()
            calendar[HOUR_OF_DAY] = 10

            // wait till 10am before new notifications
            windowStart = calendar.timeInMillis
            calendar[HOUR_OF_DAY] = 19
            snoozeUntil = calendar.timeInMillis
        }

        // When now is already past windowStart, as at 15:00, the delay is negative and the handler
        // runs refreshSnoozes as soon as possible.
        Handler(Looper.getMainLooper()).postDelayed(::refreshSnoozes, windowStart - now)
    }

    fun release() {
        prefs.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        when (key) {
            KEY_BATCH_LOW_PRIORITY_NOTIFICATIONS -> refreshSnoozes()
        }
    }

    fun trySnooze(n: NotificationInfo): Boolean {
        if (!batchEnabled || !FeatureFlags.enabled || !n.snoozable) return false
        val now = System.currentTimeMillis()
        scheduleWindow(now)
        // Before the window opens, the notification is not snoozed and false is returned.
        if (now < windowStart) return false
        try {
            notificationService.snoozeNotification(n.key, snoozeUntil - now)
        } catch (e: Exception) {
            ErrorHandler.logError(e)
        }
        return true
    }

    companion object {
        const val KEY_BATCH_LOW_PRIORITY_NOTIFICATIONS = "dralalio.launcher.key.BATCH_LOW_PRIORITY_NOTIFICATIONS"
    }
}
