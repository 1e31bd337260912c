/*
 * Gathers stateless helpers for logging, crash reporting, launch intents, billing messages and
 * calendar day arithmetic. Apart from the Log and Crashlytics calls, each function works only on
 * its arguments.
 */
package app.purchase

import android.content.Context
import android.content.Intent
import android.os.StrictMode
import android.util.Log
import com.android.billingclient.api.BillingResult
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Helpers shared by the app's services.
 */
object LauncherUtils {
    private const val TAG = "Launcher"

    /** Julian day number of 1970-01-01, the epoch of [Calendar.getTimeInMillis]. */
    private const val EPOCH_JULIAN_DAY = 2440588L

    /**
     * Debug builds watch for every VM policy violation (leaked closeables, cursors, activities...).
     */
    fun applyStrictPolicy(builder: StrictMode.VmPolicy.Builder) {
        builder.detectAll()
    }

    /**
     * Logs a caught exception and records it as a non-fatal report; a message, when given, goes
     * with the report (the exception stays its cause). Reporting never throws.
     */
    @JvmStatic
    @JvmOverloads
    fun logException(e: Throwable, message: String? = null) {
        // Without a message, the log line uses the exception's own text.
        Log.w(TAG, message ?: e.toString(), e)
        try {
            FirebaseCrashlytics.getInstance()
                .recordException(if (message != null) RuntimeException(message, e) else e)
        } catch (ex: Exception) {
            // No Firebase app in this process: the log line above is all there is.
            Log.w(TAG, "logging exception failed: ${ex.message}")
        }
    }

    /** As [logException], naming the component (activity, service...) where it happened. */
    @JvmStatic
    fun logExceptionWithContext(e: Throwable, context: Context) {
        // The message names the runtime class of context, so a subclass shows its own name.
        logException(e, "in ${context.javaClass.name}")
    }

    /**
     * Flags for an activity started from the launcher: it opens in its own task (the launcher
     * context may not be an activity), and with [allFlags] an existing task of that app is brought
     * forward as the home screen does.
     */
    @JvmStatic
    @JvmOverloads
    fun setLaunchFlags(intent: Intent, allFlags: Boolean = true) {
        // addFlags ORs these into the existing flags, so flags the caller has already set stay.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (allFlags) {
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        }
    }

    /** The flattened component names of the apps among [items] (a contextual profile's apps). */
    fun collectComponentNames(items: List<Item>): ArrayList<String> =
        items.filterIsInstance<AppItem>().mapTo(ArrayList()) { it.componentName().flattenToString() }

    /** A billing result as text for messages and logs. */
    fun formatBillingResult(result: BillingResult): String =
        "response code: ${result.responseCode}, debug message: ${result.debugMessage}"

    /** Moves the calendar back to the start (midnight, 0 ms) of its day. */
    fun startOfDay(calendar: Calendar) {
        // Only the time fields change; the date and time zone stay, and Calendar recomputes the
        // instant on the next read.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
    }

    /**
     * The Julian day (as CalendarContract's START_DAY / END_DAY use it) of the calendar's local date.
     */
    fun toJulianDay(calendar: Calendar): Int {
        // The zone and DST offsets turn the UTC instant into local wall-clock milliseconds, so the
        // day counted is the local date: 23:00 UTC on 1 January 1970 at UTC+2 gives 90,000,000 ms,
        // which is day 1, so Julian day 2440589.
        val offset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)
        val localMillis = calendar.timeInMillis + offset
        // 1970-01-01 12:00 local is 43,200,000 ms, which divides to 0 and gives 2440588; floorDiv
        // rounds down before 1970, so one millisecond before the epoch gives 2440587.
        return (Math.floorDiv(localMillis, TimeUnit.DAYS.toMillis(1)) + EPOCH_JULIAN_DAY).toInt()
    }
}
