/*
 * Keeps the launcher's current weather preview up to date and notifies the UI through the update
 * notifier whenever it changes. At start it loads the cached forecast and registers its listeners;
 * after that, time ticks from onScrolled reach onTimeChanged, which recomputes the preview every
 * 15 minutes and starts a network refresh once lastCheckTime has passed. A refresh runs
 * calculateNewWeather in a coroutine; this may swap the saved point for the device's position,
 * then downloads on the IO dispatcher, writes the cache and parses it. Assigning weatherData
 * derives a new preview. Preference changes reload or clear the cache, and in preview mode the
 * preview cycles through sample forecasts instead.
 */
package dralalio.launcher.weather

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.location.Location
import android.text.format.DateUtils
import app.purchase.ActivityResults.ActivityResultListener
import app.purchase.ChannelKind
import androidx.core.content.ContextCompat
import app.purchase.ErrorHandler
import app.purchase.Fingerprint
import app.purchase.HomeCommandDispatcher
import app.purchase.LauncherUtils
import app.purchase.MediaSupport
import app.purchase.ModelObserver
import app.purchase.TintedDrawable
import app.purchase.UpdateNotifier
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.util.Connectivity
import dralalio.launcher.util.IntentLauncher
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.LocationUtil
import com.google.android.gms.location.LocationServices
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Provider class for weather data
 */
class WeatherProvider(
        private val updateNotifier: UpdateNotifier,
        val container: LauncherContext
) : HomeCommandDispatcher.HomeListener, ActivityResultListener,
        SharedPreferences.OnSharedPreferenceChangeListener, ModelObserver {

    /**
     * A temperature to show plus an icon resource; an iconRes of null or 0 means there is no icon,
     * and both loaders then return null.
     */
    data class WeatherPreview(val displayTemperature: CharSequence?, val iconRes: Int?) {
        /**
         * Wraps the loaded icon in a TintedDrawable, tints it for the given context and sets its
         * opacity to 0.7.
         */
        fun createTintedIcon(context: Context): Drawable? {
            return loadIcon(context)?.let {
                TintedDrawable(it).apply {
                    applyTint(context)
                    setOpacity(0.7f)
                }
            }
        }

        fun loadIcon(context: Context): Drawable? {
            return if (iconRes != null && iconRes != 0) {
                ContextCompat.getDrawable(context, iconRes)
            } else null
        }
    }

    private val repository = container.weatherService

    private val context: Context = container.context

    /**
     * The time after which onTimeChanged recomputes the preview from weatherData; setPreview moves
     * it 15 minutes ahead of the current time.
     */
    private var nextRefreshTime: Long = 0
    /**
     * The time after which a network refresh is tried; init sets it to the cache's creation time
     * plus two hours, or to 0 when there is no cache.
     */
    private var lastCheckTime: Long = 0
    /**
     * The point last used for a download, recorded even when the download fails; the preference
     * listener compares the saved location with it.
     */
    private var location: GeoPoint? = null
    /**
     * The running refresh, if any: onTimeChanged starts no new one while it is active, and
     * refreshWeather cancels it before launching another.
     */
    private var refreshJob: Job? = null
    /**
     * Index into the sample forecasts in preview mode, raised by reload.
     */
    private var reloadCount = 0

    private var storedPreview: WeatherPreview? = null
    val preview: WeatherPreview?
        get() = if (MediaSupport.preview.isActive) loadPreview() else storedPreview

    /**
     * Each assignment also derives the preview for the current moment; assigning null clears the
     * preview as well.
     */
    var weatherData: WeatherData? = null
        set(value) {
            field = value
            setPreview(value?.weatherAt(System.currentTimeMillis()))
        }

    init {
        // Listeners are registered only after the cache read has finished, so the first tick
        // already sees any cached data.
        container.launch {
            // Load cached weather data if any and app is not in preview mode
            if (!MediaSupport.preview.isActive) {
                withContext(Dispatchers.IO) {
                    readCachedWeather()
                }?.let {
                    weatherData = it
                }
            }
            // With a cache created at time T, the first refresh waits until T plus two hours;
            // without one the value is 0, so the onTimeChanged call below refreshes at once.
            lastCheckTime = weatherData?.let { it.createdTimestamp + DateUtils.HOUR_IN_MILLIS * 2 } ?: 0L
            container.platform.resultHolder.addListener(this@WeatherProvider)
            container.platform.addListener(this@WeatherProvider)
            container.prefs.registerOnSharedPreferenceChangeListener(this@WeatherProvider)
            onTimeChanged(System.currentTimeMillis())
        }
    }

    private fun loadPreview(): WeatherPreview? {
        // reloadCount grows with each reload call and wraps around the sample list.
        val samples = repository.sampleForecasts
        // With 3 samples and reloadCount 4, sample index 1 is shown.
        return samples[reloadCount % samples.size]
    }

    /**
     * Overwrites the single "weather" file in cacheDir; errors are only logged, so a download
     * still returns its parsed data.
     */
    private fun writeCache(string: String) {
        val cacheFile = File(context.cacheDir, "weather")
        try {
            cacheFile.writer().buffered().use {
                it.write(string)
            }
        } catch (e: Exception) {
            ErrorHandler.logError(e)
        }
    }

    /**
     * The file's modification time serves as the data's creation time; a file older than 12 hours
     * is deleted and null is returned, and read errors are logged and also give null.
     */
    private fun readCachedWeather(): WeatherData? {
        val cacheFile = File(context.cacheDir, "weather")
        if (cacheFile.exists()) {
            val timestamp = cacheFile.lastModified()
            if (System.currentTimeMillis() > timestamp + DateUtils.HOUR_IN_MILLIS * 12) {
                // erase cache file that's older than 12 hours
                cacheFile.delete()
            } else {
                try {
                    val contents = cacheFile.reader().buffered().use { it.readText() }
                    return parseWeather(contents, timestamp)
                } catch (e: Exception) {
                    ErrorHandler.logError(e)
                }
            }
        }
        return null
    }

    private fun parseWeather(contents: String, timestamp: Long): WeatherData? {
        try {
            // Decodes with the container's JSON setup and stamps the result with the metric
            // setting and the timestamp; any exception gives null.
            return container.storage.json.decodeFromString(WeatherData.serializer(), contents).apply {
                setCreatedTimestamp(repository.isMetric, timestamp)
            }
        } catch (e: Exception) {
            LauncherUtils.logException(e)
        }
        return null
    }

    private fun onTimeChanged(time: Long) {
        // Once the timer has passed, the preview is rebuilt from the stored data for this moment,
        // for example moving to a later hour of the forecast.
        if (time > nextRefreshTime) {
            nextRefreshTime = time + DateUtils.MINUTE_IN_MILLIS * 15
            // In this case time elapsed, refresh preview
            setPreview(weatherData?.weatherAt(time))
        }
        // A new refresh starts only after lastCheckTime and when no refresh job is running.
        if (time > lastCheckTime &&
                (refreshJob == null || refreshJob?.isActive != true)) {
            refreshWeather()
        }
    }

    /**
     * Resetting the 15-minute timer here means any data update also postpones the next timed
     * recompute.
     */
    private fun setPreview(f: WeatherPreview?) {
        storedPreview = f
        nextRefreshTime = System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS * 15
        updateNotifier.notifyUpdated()
    }

    /**
     * Clearing weatherData empties the preview at once; the file is deleted before refreshing so
     * the old location's cache cannot be read again.
     */
    private fun clearCache() {
        weatherData = null
        container.launch {
            withContext(Dispatchers.IO) { File(context.cacheDir, "weather").delete() }
            refreshWeather()
        }
    }

    private fun reloadCache() {
        container.launch {
            // reload weather data from cache
            withContext(Dispatchers.IO) {
                readCachedWeather()
            }?.let {
                weatherData = it
            }
        }
    }

    private fun refreshWeather() {
        // Offline ticks do nothing and are retried on later ticks; without a saved location the
        // user is asked to enter one instead.
        if (Connectivity.isOffline(context)) {
            return
        }
        val location = repository.savedLocation
        if (location == null) {
            promptForLocation()
            return
        }
        refreshJob?.cancel()
        refreshJob = container.launch {
            // A null result, meaning the download failed, keeps the previous data.
            calculateNewWeather(location)?.let {
                weatherData = it
            }
        }
    }

    private fun promptForLocation() {
        // Ask the user to enter a location
        container.channelManager.sendTutorial(ChannelKind.ENTER_LOCATION, this@WeatherProvider)
    }

    // Returns a location at most two hours old, if location access is allowed
    private suspend fun requestCurrentLocationSilently(ctx: Context): Location? {
        // Location lookups must run off the main thread; calculateNewWeather calls this on the IO
        // dispatcher.
        LauncherUtil.assertNotOnMainThread()
        if (!container.permissionManager.hasLocationPermission()) {
            return null
        }
        val client = LocationServices.getFusedLocationProviderClient(ctx)
        // Try to get the location from cache first
        var location = LocationUtil.getLastLocation(client)
        // A cached fix older than two hours is discarded; for example, a 3-hour-old fix triggers a
        // fresh request.
        if (location == null || location.time <
                System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS * 2) {
            location = null
        }
        if (location == null) {
            // Nothing cached, request a new location update
            val locationRequest = LocationUtil.createLocationRequest()
            // A fresh fix must also be at most two hours old, otherwise the result is null.
            location = LocationUtil.getCurrentLocation(client, locationRequest)
                ?.takeIf { it.time >=
                        System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS * 2 }
        }
        return location
    }

    // Returns the current location if it is at least 100 km away from the given point
    private suspend fun getLocationIfTravelled(point: GeoPoint): Location? {
        requestCurrentLocationSilently(context)?.let { location ->
            val distanceResults = FloatArray(1)
            // The distance in metres lands in distanceResults[0]; 100_000 m is 100 km, so a move
            // of 40 km returns null and the saved point is kept.
            Location.distanceBetween(point.latitude.toDouble(), point.longitude.toDouble(),
                    location.latitude, location.longitude, distanceResults)
            if (distanceResults[0] >= 100_000) {
                return location
            }
        }
        return null
    }

    private suspend fun calculateNewWeather(point: GeoPoint): WeatherData? {
        // Waits for the container to be ready before any lookup or download.
        container.readiness.await()
        // Check if we have permission to access current location
        // and if we have already travelled outside a 'comfort zone'
        val travelledLocation =
                // Finding the device's location must not block the main thread (its calls assert so).
                if (repository.isDynamicLocation()) withContext(Dispatchers.IO) { getLocationIfTravelled(point) } else null
        // A travelled location becomes a float GeoPoint; otherwise the saved point is used.
        val location = travelledLocation?.let {
            GeoPoint(it.latitude.toFloat(), it.longitude.toFloat())
        } ?: point

        val forecast = withContext(Dispatchers.IO) {
            downloadWeather(location)
        }

        this.location = location

        // The repository learns of the new location only when both the move and the download
        // succeeded.
        if (forecast != null && travelledLocation != null) {
            // Update last location if a new forecast has been stored successfully
            repository.onLocationReceived(travelledLocation)
        }
        return forecast
    }

    /**
     * Downloads the forecast for [point] from the weather server (its address is the setting
     * [KEY_SERVER_URL]), keeps the answer as the cache file and parses it; null when the download
     * fails. Runs off the main thread.
     */
    private fun downloadWeather(point: GeoPoint): WeatherData? {
        // The server address comes from the preference, with the bundled string as the fallback;
        // the request has the form <base>/52.5,13.4?units=si&lang=de.
        val base = container.prefs.getString(KEY_SERVER_URL, null) ?: context.getString(R.string.weather_server_url)
        val url = URL("$base/${point.latitude},${point.longitude}?units=si&lang=${Locale.getDefault().language}")
        return try {
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            try {
                // A status other than 200 returns null without touching the cache; the finally
                // block still disconnects.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    return null
                }
                val contents = connection.inputStream.bufferedReader().use { it.readText() }
                // The raw server text is cached before parsing, and the data is stamped with the
                // current time.
                writeCache(contents)
                parseWeather(contents, System.currentTimeMillis())
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            ErrorHandler.logError(e)
            null
        }
    }

    /**
     * Handles only the ENTER_LOCATION channel; any other kind makes require throw
     * IllegalArgumentException.
     */
    override fun shouldShowTutorial(kind: ChannelKind): Boolean {
        require(kind == ChannelKind.ENTER_LOCATION)
        return container.weatherService.shouldPromptForLocation()
    }

    /**
     * Confirming the card calls observeActivityChanges on the weather service.
     */
    override fun createTutorialCard(builder: Fingerprint.Data): Fingerprint {
        require(builder.model().kind() == ChannelKind.ENTER_LOCATION)
        return Fingerprint(builder, R.string.weather_enter_location,
                iconRes = R.drawable.ic_location_on_24dp,
                onConfirm = { _, _ ->
                    container.weatherService.observeActivityChanges()
                }
        )
    }

    override fun onTouchBlockedChanged() {}

    /**
     * Scroll events drive the refresh timer with the time they carry.
     */
    override fun onScrolled(time: Long) {
        onTimeChanged(time)
    }

    /**
     * Permission results are not handled here; returning false leaves them to other listeners.
     */
    override fun onPermissionResult(
            activity: Activity,
            id: Int,
            permission: String,
            isGranted: Boolean
    ) = false

    override fun onActivityResult(
            activity: Activity,
            id: Int,
            resultCode: Int,
            data: Intent?
    ): Boolean {
        // Request id 5403 is the only one handled: it asks the repository for the current
        // location, passing false, and returns true to claim the result.
        return when (id) {
            5403 -> {
                repository.requestCurrentLocation(activity, false)
                true
            }
            else -> false
        }
    }

    /**
     * Cancels any refresh, sends the location prompt and unregisters the three listeners that init
     * registered.
     */
    fun dispose() {
        refreshJob?.cancel()
        promptForLocation()
        container.platform.resultHolder.removeListener(this)
        container.platform.removeListener(this)
        container.prefs.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Only affects preview mode, where the next preview read shows the next sample.
     */
    fun reload() {
        reloadCount++
        updateNotifier.notifyUpdated()
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        // Changes with a null key are ignored.
        key ?: return
        when (key) {
            "dralalio.launcher.key.USE_METRIC_UNITS" -> {
                // value changed, reload cache
                reloadCache()
            }
            "dralalio.launcher.key.WEATHER_LOCATION_LONG" -> {
                // No change if the saved location equals the point last used for a download.
                if (repository.savedLocation == location) {
                    return
                }
                // Location changed, clear the cache
                clearCache()
                promptForLocation()
            }
        }
    }

    /**
     * Opens the forecast page for the saved location, with the unit code following isMetric; with
     * no saved location it shows an unknown error.
     */
    fun openForecast() {
        val location = repository.savedLocation
        if (location != null) {
            val unit = if (repository.isMetric) "ca12" else "us12"
            val language = Locale.getDefault().language
            val url = "https://darksky.net/forecast/${location.latitude}," +
                    "${location.longitude}/$unit/$language"
            IntentLauncher.openUrl(context, url)
        } else {
            ErrorHandler.showUnknownError(context)
        }
    }

    companion object {
        /** The address of the weather server (forecasts are asked for at <address>/<lat>,<lon>). */
        const val KEY_SERVER_URL = "dralalio.launcher.key.WEATHER_SERVER_URL"
    }
}
