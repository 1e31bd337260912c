/*
 * Keeps a cached list of calendar events for the next two days and publishes, as nextEntry, a
 * summary of the events whose display window covers the current moment, calling the listener
 * whenever that summary changes. Calendar provider broadcasts, preference changes and permission
 * results reload the cache through updateEventCache, which queries on the IO dispatcher inside a
 * coroutine. Clock ticks either re-evaluate the cached list through updateNextEntry or, once
 * refreshMillis has passed, reload it. Without calendar permission, a tutorial card is sent
 * instead of loading. release undoes the registrations made in init.
 */
package app.purchase

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.util.FeatureFlags
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CalendarEventProvider(
        private val listener: EventsChangedListener,
        private val app: LauncherContext
) : BroadcastReceiver(), ActivityResults.ActivityResultListener, ClockWidget.TimeListener, ModelObserver,
        SharedPreferences.OnSharedPreferenceChangeListener {
    
    private val context: Context
        get() = app.context
    
    private val settings: CalendarManager = app.calendarManager
    private val filter: IntentFilter
    private var events: List<BaseItemInfo> = emptyList()
    private var registered = false
    
    /**
     * Time after which onTick reloads the cache; 0 means no load has finished yet, and onTick
     * never reloads on that value.
     */
    private var refreshMillis = 0L
    
    var nextEntry: PeriodSummary? = null
        private set
    
    init {
        // Matches only PROVIDER_CHANGED broadcasts with a content URI under the calendar
        // authority.
        filter = IntentFilter(Intent.ACTION_PROVIDER_CHANGED).apply {
            addDataScheme(ContentResolver.SCHEME_CONTENT)
            addDataAuthority("com.android.calendar", null)
        }
        
        app.prefs.registerOnSharedPreferenceChangeListener(this)
        app.platform.addListener(this)
        app.clockWidget.addListener(this)
        
        // The filter must be built first, since registerReceiver2 passes it to the context.
        registerReceiver2()
        updateEventCache()
    }
    
    private fun updateNextEntry(now: Long) {
        val current = nextEntry
        val next = findCurrentEntry(events, now)
        // The listener is called only when the new summary is not equal to the old one, so
        // repeated ticks with the same result stay silent.
        if (current != next) {
            nextEntry = next
            listener.onEventsChanged()
        }
    }

    /**
     * Reloads the current list of displayed calendar appointments.
     */
    private fun updateEventCache() {
        if (!app.permissionManager.hasCalendarPermission()) {
            // Posted: the clock row creates this provider while the home list lays out, and the
            // list may not take a new card then (it threw IllegalStateException).
            app.launch { app.channelManager.sendTutorial(ChannelKind.GRANT_CALENDAR_PERMISSION, this@CalendarEventProvider) }
            return
        }
        
        app.launch {
            // Window example: loading at 10:00 on day D gives refreshMillis 10:00 on D+1 and end
            // 10:00 on D+2.
            val now = Calendar.getInstance()
            val start = now.timeInMillis
            now.add(Calendar.DATE, 1)
            refreshMillis = now.timeInMillis
            now.add(Calendar.DATE, 1)
            val end = now.timeInMillis
            
            events = withContext(Dispatchers.IO) {
                settings.getEventsInRange(start, end)
            }
            
            // If any event is all-day, refreshMillis moves to one day after what
            // LauncherUtils.startOfDay makes of the start time.
            if (events.any { event -> event.allDay }) {
                now.timeInMillis = start
                LauncherUtils.startOfDay(now)
                now.add(Calendar.DATE, 1)
                refreshMillis = now.timeInMillis
            }
            
            // Evaluates against the load time start, not the time at which the query returned.
            updateNextEntry(start)
        }
    }
    
    /**
     * Finds the current appointment from a list of appointments.
     */
    private fun findCurrentEntry(list: List<BaseItemInfo>, millis: Long): PeriodSummary? {
        // An empty list yields null, which clears nextEntry.
        if (list.isEmpty()) {
            return null
        }
        
        // Active events have a display window containing millis; next becomes the earliest window
        // start, window end or real begin time at or after millis. Example: at 08:00, a timed
        // event 14:00–15:00 has window 02:00–15:00, so it is active, and next is 14:00.
        val active = ArrayList<BaseItemInfo>()
        var next = Long.MAX_VALUE
        for (e in list.map { event -> Entry(event) }) {
            if (e.startMillis <= millis && e.endMillis > millis) {
                active.add(e.event)
            }
            if (millis <= e.startMillis && next > e.startMillis) {
                next = e.startMillis
            }
            if (millis <= e.endMillis && next > e.endMillis) {
                next = e.endMillis
            }
            if (millis <= e.event.beginTime && next > e.event.beginTime) {
                next = e.event.beginTime
            }
        }
        
        // The next value becomes the summary's timestamp check in onTick, so the summary is
        // rebuilt at the next boundary.
        return if (active.isEmpty()) {
            null
        } else PeriodSummary(context, app.clockWidget, active, next)
    }
    
    /**
     * Pairs an event with the window in which it counts as current; only the start is shifted.
     */
    inner class Entry(val event: BaseItemInfo) {
        val startMillis: Long
        val endMillis: Long
        
        init {
            // Events show up ahead of their start: all-day ones 6 hours, others 12 hours.
            if (event.allDay) {
                startMillis = event.beginTime - 6 * 60L * 60L * 1000L
                endMillis = event.endTime
            } else {
                startMillis = event.beginTime - 12 * 60L * 60L * 1000L
                endMillis = event.endTime
            }
        }
    }
    
    private fun registerReceiver2() {
        // The flag keeps the receiver from being registered twice or unregistered when not
        // registered, which the platform rejects.
        if (!registered) {
            context.registerReceiver(this, filter)
            registered = true
        }
    }
    
    private fun unregisterReceiver2() {
        if (registered) {
            context.unregisterReceiver(this)
            registered = false
        }
    }
    
    override fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean {
        if (permission == Manifest.permission.READ_CALENDAR) {
            app.channelManager.sendTutorial(ChannelKind.GRANT_CALENDAR_PERMISSION, this)
            updateEventCache()
            return true
        }
        return false
    }
    
    override fun shouldShowTutorial(kind: ChannelKind): Boolean {
        // Any other kind throws IllegalArgumentException.
        require(kind == ChannelKind.GRANT_CALENDAR_PERMISSION)
        return FeatureFlags.rationaleEnabled &&
                app.prefs.getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false) &&
                !app.permissionManager.hasCalendarPermission()
    }
    
    override fun createTutorialCard(request: Fingerprint.Data): Fingerprint {
        require(request.model().kind() == ChannelKind.GRANT_CALENDAR_PERMISSION)
        return Fingerprint(
                request,
                R.string.dialog_permission_required_calendar_appointments,
                iconRes = R.drawable.ic_event_24dp,
                action = R.string.button_grant_permission,
                onConfirm = { _, _ ->
                    app.launch {
                        // When the runtime request does not end in GRANTED, the request is handed
                        // to settings.requestCalendarPermission.
                        if (app.permissionManager.requestPermission(Manifest.permission.READ_CALENDAR) != PermissionState.GRANTED) {
                            settings.requestCalendarPermission()
                        }
                    }
                }
        )
    }
    
    override fun onActivityResult(
            activity: Activity,
            requestCode: Int,
            resultCode: Int,
            data: Intent?
    ): Boolean {
        // Activity results are never consumed by this provider.
        return false
    }
    
    /**
     * Removes the listeners and the receiver added in init; nextEntry keeps its last value.
     */
    fun release() {
        app.prefs.unregisterOnSharedPreferenceChangeListener(this)
        app.platform.removeListener(this)
        app.clockWidget.removeListener(this)
        app.channelManager.sendTutorial(ChannelKind.GRANT_CALENDAR_PERMISSION, this)
        unregisterReceiver2()
    }
    
    override fun onTick(millis: Long) {
        // While nextEntry is null, every tick searches the cached events again (or reloads once
        // past refreshMillis), so an upcoming event is picked up when it becomes active.
        val entry = nextEntry
        // While a summary exists, ticks before its timestamp do nothing.
        if (entry != null && millis < entry.timestamp) {
            return
        }
        // True only when 0 < refreshMillis < millis; for example refreshMillis 1000 and millis
        // 1500 reload, while refreshMillis 0 falls through to re-evaluation.
        if (refreshMillis in 1 until millis) {
            updateEventCache()
        } else {
            updateNextEntry(millis)
        }
    }
    
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent is accepted; any other action throws.
        require(intent == null || intent.action == Intent.ACTION_PROVIDER_CHANGED)
        updateEventCache()
    }
    
    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        // A change to the calendar selection or to the events switch reloads events (the switch
        // turned on without the permission asks for it); other preference changes are ignored.
        if (key == "dralalio.launcher.key.CALENDAR_EVENTS_ENABLED") updateEventCache()
        // No other key triggers a reload.
        if (key == "dralalio.launcher.key.CALENDAR_ID_FILTER") {
            updateEventCache()
        }
    }

    companion object
}
