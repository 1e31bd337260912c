/*
 * Keeps a formatted clock string and date current while the home view is shown. A broadcast
 * receiver for time ticks, clock changes and zone changes, together with a content observer on the
 * system 12/24-hour setting, all lead into refresh(). refresh() only runs while visible: it moves
 * the calendar to now, rebuilds currentText and passes the same timestamp to every TimeListener.
 * The HomeListener callbacks start and stop the receiver and switch visibility. init must create
 * the calendar before formatTime dereferences it and set registered before
 * registerSettingObserver, and release() undoes the receiver, home listener and observer.
 */
package app.purchase

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.style.TextAppearanceSpan
import dralalio.launcher.R
import dralalio.launcher.core.DialogHost
import dralalio.launcher.core.Releasable
import dralalio.launcher.util.FeatureFlags
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class ClockWidget(private val host: DialogHost) : Releasable, HomeCommandDispatcher.HomeListener {
    private val context: Context = host.context

    private val listeners = ArrayList<TimeListener>()
    /**
     * Handler() binds to the creating thread's Looper, so the receiver and the observer deliver
     * their callbacks on that thread.
     */
    private val handler = Handler()
    private val settingObserver: ContentObserver = SettingObserver(handler)

    private val timeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only a zone change rebuilds the calendar, using the zone named in the "time-zone"
            // extra, but every received action ends in refresh().
            if (Intent.ACTION_TIMEZONE_CHANGED == intent.action) {
                val tz = intent.getStringExtra("time-zone")
                setTimeZone(tz)
            }
            refresh()
        }
    }

    /**
     * Null shows live time; otherwise formatTime shows this hour at minute 0 of today.
     */
    private var hourOverride: Int? = null

    private var shortTimeFormat: CharSequence? = null
    private var timeFormat: CharSequence? = null
    private var dateFormat: CharSequence? = null
    /**
     * Null until setTimeZone runs; refresh, formatTime and dateText dereference it with !!, so
     * setTimeZone must come first, as it does in init.
     */
    private var calendar: Calendar? = null
    /**
     * Milliseconds from UTC for the zone, computed when setTimeZone last ran.
     */
    private var offset = 0
    private var is24Hour = false
    private var showAmPm = false
    /**
     * Starts false, so refresh does nothing until onScrolled marks the widget visible.
     */
    private var visible = false
    /**
     * Pairs receiver registration with unregistration, since unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private var registered = false

    var currentText: CharSequence? = null
        private set

    val currentOffset: Int
        get() = offset

    /**
     * Uses the calendar's time from the last visible refresh, so it can lag while hidden.
     */
    val dateText: CharSequence
        get() = if (MediaSupport.preview.isShowingDatePlaceholder) {
            "Thu. Aug 30"
        } else {
            DateFormat.format(dateFormat, calendar!!)
        }

    override fun onTouchBlockedChanged() {
        stopTimeUpdates()
        setVisible(false)
    }

    /**
     * position is ignored; setVisible(true) refreshes only if the widget was hidden before.
     */
    override fun onScrolled(position: Long) {
        startTimeUpdates()
        setVisible(true)
    }

    fun addListener(l: TimeListener) {
        if (!listeners.contains(l)) listeners.add(l)
    }

    fun removeListener(l: TimeListener) {
        listeners.remove(l)
    }

    fun loadPreferences() {
        val prefs = host.prefs
        val locale = Locale.getDefault()
        prefs.getBoolean("dralalio.launcher.key.SHOW_CLOCK", true)
        prefs.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false)

        is24Hour = DateFormat.is24HourFormat(context)
        showAmPm = false

        val pattern = if (is24Hour) "HH:mm" else "h:mm"
        // Strips every 'a' and space, e.g. a 12-hour best pattern "h:mm a" becomes "h:mm".
        shortTimeFormat = DateFormat.getBestDateTimePattern(locale, pattern)
            .replace("a", "")
            .replace(" ", "")
        // Unlike the short format, this keeps the AM/PM marker in 12-hour mode; formatTimeMillis
        // uses it.
        timeFormat = if (is24Hour) "HH:mm" else "h:mm a"
        // The skeleton yields a locale-ordered pattern with weekday, month and day.
        dateFormat = DateFormat.getBestDateTimePattern(locale, "EEE, MMMd")
    }

    override fun release() {
        stopTimeUpdates()
        host.platform.resultHolder.removeListener(this)
        unregisterSettingObserver()
    }

    private fun formatTime(): CharSequence {
        if (MediaSupport.preview.isShowingPlaceholder) {
            return "20:27"
        }

        // The override builds a fresh calendar in the default zone with today's date, ignoring the
        // tracked zone.
        val cal = hourOverride?.let { hour ->
            Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, 0)
            }
        } ?: calendar!!

        var text: CharSequence = DateFormat.format(shortTimeFormat, cal)
        if (showAmPm) {
            val builder = SpannableStringBuilder().append(text)
            text = builder
            // If the AM/PM suffix cannot be formatted, the plain time is kept.
            try {
                val suffix = " " + DateFormat.format("a", cal)
                builder.append(suffix, TextAppearanceSpan(context, R.style.ClockAmPmText), 0)
            } catch (_: UnsupportedOperationException) {
                // keep the time without the AM/PM suffix
            }
        }
        return text
    }

    // Toggles a fixed hour shown instead of the current time; the hour depends on the device flags.
    fun cycleHourOverride() {
        // Branches are checked in order and the first matching flag wins; a second call returns to
        // live time.
        hourOverride = if (hourOverride != null) {
            null
        } else if (FeatureFlags.isWatch) {
            10
        } else if (FeatureFlags.isTv) {
            9
        } else if (FeatureFlags.isSmallScreen || FeatureFlags.isLargeScreen) {
            8
        } else if (FeatureFlags.isLandscape || FeatureFlags.isPortrait) {
            7
        } else if (FeatureFlags.isRound) {
            6
        } else {
            5
        }
        // Shows the change at once if visible.
        refresh()
    }

    fun formatTimeMillis(millis: Long): CharSequence {
        // Formats with the default zone, not the calendar's zone.
        return DateFormat.format(timeFormat, millis)
    }

    fun formatDateMillis(millis: Long): CharSequence {
        return DateFormat.format(dateFormat, millis)
    }

    private fun setVisible(v: Boolean) {
        if (visible != v) {
            visible = v
            if (v) refresh()
        }
    }

    private fun setTimeZone(tzName: String?) {
        // Each call replaces the calendar with a new instance set to the current time.
        val tz = if (tzName != null) TimeZone.getTimeZone(tzName) else TimeZone.getDefault()
        calendar = Calendar.getInstance(tz)
        offset = getOffset(zone = tz)
    }

    /**
     * Includes daylight saving at the given time; a zone at UTC+2 returns 7200000.
     */
    fun getOffset(time: Long = System.currentTimeMillis(), zone: TimeZone = TimeZone.getDefault()): Int {
        return zone.getOffset(time)
    }

    fun startTimeUpdates() {
        if (!registered) {
            registered = true
            registerTimeReceiver()
            // Resets the zone to the device default, replacing any zone taken from a broadcast.
            setTimeZone(null)
        }
    }

    fun stopTimeUpdates() {
        if (registered) {
            unregisterTimeReceiver()
            registered = false
        }
    }

    private fun registerTimeReceiver() {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_TIME_TICK)
        filter.addAction(Intent.ACTION_TIME_CHANGED)
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
        // Passing the handler runs onReceive on its thread; null means no sender permission is
        // required.
        context.registerReceiver(timeReceiver, filter, null, handler)
    }

    private fun unregisterTimeReceiver() {
        context.unregisterReceiver(timeReceiver)
    }

    private fun registerSettingObserver() {
        // Proceeds only after startTimeUpdates has set registered; true also matches descendant
        // URIs.
        if (!registered) return
        val resolver = context.contentResolver
        resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.TIME_12_24), true, settingObserver)
    }

    private fun unregisterSettingObserver() {
        val resolver = context.contentResolver
        resolver.unregisterContentObserver(settingObserver)
    }

    private fun refresh() {
        if (visible) {
            val now = System.currentTimeMillis()
            calendar!!.timeInMillis = now
            currentText = formatTime()
            // Each listener gets the same timestamp that was used for currentText.
            for (l in listeners) {
                l.onTick(now)
            }
        }
    }

    /**
     * Both onChange overloads re-read the formats, so a 12/24-hour switch takes effect on the next
     * visible refresh.
     */
    private inner class SettingObserver(handler: Handler) : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            loadPreferences()
            refresh()
        }

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            loadPreferences()
            refresh()
        }
    }

    interface TimeListener {
        fun onTick(millis: Long)
    }

    init {
        // Runs before loadPreferences and formatTime because both rely on a non-null calendar.
        setTimeZone(null)
        loadPreferences()
        startTimeUpdates()
        currentText = formatTime()
        host.registerReleasable(this)
        host.platform.resultHolder.addListener(this)
        registerSettingObserver()
    }

    companion object
}
