/*
 * Keeps the launcher's weather settings in shared preferences and drives the dialogs that change
 * them: the enabled flag, metric or imperial units, and a saved point with an optional place name.
 * A location comes from one of two flows. The automatic flow asks for fine-location permission,
 * checks device location settings and fetches the current fix. The fixed flow searches for a place
 * name through the platform Geocoder. Both end in storeLocation, which writes name, latitude and
 * longitude in one batch. Readers such as savedLocation, locationSummary and isMetric recompute
 * from preferences on each access, while the companion object holds stateless formatting and icon
 * helpers.
 */
package dralalio.launcher.weather

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.content.SharedPreferences
import android.location.Address
import android.location.Geocoder
import android.location.Location
import androidx.annotation.DrawableRes
import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.dialog.SelectionDialog
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.LocationUtil
import dralalio.launcher.util.SwitchCaseException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import app.purchase.ErrorHandler
import app.purchase.PermissionState
import app.purchase.ThemeController
import app.purchase.addressName
import app.purchase.LauncherUtils
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import dralalio.launcher.dialog.ConfirmDialog
import dralalio.launcher.dialog.SimpleSheetDialog

/**
 * Launcher UI logic for weather forecasting.
 */
/**
 * Manages weather settings and the weather location.
 */
class WeatherManager internal constructor(private val app: LauncherContext) {

    /**
     * Resolved through app on every access rather than stored, so each read goes to the current
     * preferences object.
     */
    private val preferences: SharedPreferences get() = app.prefs
    private val context: Context get() = app.context

    /**
     * Checks if the weather feature is enabled and available.
     */
    val isWeatherEnabled: Boolean
        get() = preferences.getBoolean(Keys.WEATHER_ENABLED, false)
                && app.storage.getWeatherSettings().isAvailable

    /**
     * Imperial is the default only when the default locale's country is US, LR or MM; every other
     * country defaults to metric.
     */
    private val isMetricByLocale: Boolean
        get() =
            !arrayOf("US", "LR", "MM").contains(Locale.getDefault().country)

    /**
     * Reads the mode flag only; it does not check that a point is saved or that location
     * permission is still held.
     */
    fun isDynamicLocation(): Boolean =
        preferences.getBoolean(Keys.WEATHER_LOCATION_IS_DYNAMIC, false)

    /**
     * True when weather is on but no coordinates are stored; a saved point with a null name still
     * counts as saved.
     */
    fun shouldPromptForLocation(): Boolean =
        isWeatherEnabled && !hasSavedLocation

    /**
     * An explicit choice stored by setMetric wins; until one exists the locale default from
     * isMetricByLocale is used.
     */
    val isMetric: Boolean
        get() = preferences.getBoolean(Keys.USE_METRIC_UNITS, isMetricByLocale)

    fun showLocationDialog() {
        app.dialogManager.showDialog(builder = createSettingsDialogBuilder())
    }

    /**
     * Geocoding runs on the IO dispatcher because reverseGeocode asserts it is off the main
     * thread; if the lookup yields nothing the coordinates are still saved, with a null name.
     */
    internal suspend fun applyLocation(lat: Double, lon: Double) {
        val name = withContext(Dispatchers.IO) { reverseGeocode(lat, lon)?.addressName }
        saveLocation(lat, lon, name)
    }

    /**
     * Each time the platform reports an activity that is still reachable through its weak
     * reference, the location chooser runs for it; a cleared reference is skipped.
     */
    fun observeActivityChanges() {
        app.platform.observe { ref -> ref.get()?.let { chooseLocation(it) } }
    }

    private fun chooseLocation(activity: Activity) {
        // The location is a Pro feature (the Pro page lists weather): without Pro it is not offered.
        if (!app.storage.proStatus.isPro) {
            app.dialogManager.showDialog(builder = FeatureUnavailableDialog)
            return
        }
        // A finishing activity cannot host the dialog or the permission flow, so the call ends
        // without showing anything.
        if (activity.isFinishing) {
            return
        }
        // Fixed locations rely on Geocoder name search, so without a Geocoder the automatic path
        // starts directly instead of offering a choice.
        if (!Geocoder.isPresent()) {
            chooseDynamicLocation(activity)
            return
        }
        // Passed as the preselect flag: with a saved point the dialog highlights the stored mode,
        // without one nothing is preselected.
        val hasLocation = savedLocation != null
        app.dialogManager.replaceDialog(SelectionDialog(app, LocationChoiceDialog(hasLocation, activity)))
    }

    private fun chooseDynamicLocation(activity: Activity) {
        // Held weakly because the coroutine may wait on the permission prompt; if the activity is
        // gone by then, the location request is skipped while the mode flag is still written.
        val activityRef = WeakReference(activity)
        app.launch {
            val result = app.permissionManager.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            // Written before branching, so any result other than GRANTED leaves the mode fixed,
            // including a plain denial that shows nothing further.
            setDynamicLocation(result == PermissionState.GRANTED)
            when (result) {
                PermissionState.GRANTED -> activityRef.get()?.let { requestCurrentLocation(it) }
                PermissionState.DENIED_FOREVER -> app.permissionManager.showPermissionDeniedDialog(
                    app,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    R.string.dialog_permission_required_location_weather
                )
                else -> {
                }
            }
        }
    }

    /**
     * Requests current location using Google Play Services.
     */
    fun requestCurrentLocation(activity: Activity, canPrompt: Boolean = true) {
        val client = LocationServices.getFusedLocationProviderClient(activity)
        val request = LocationUtil.createLocationRequest()
        // Device location settings are checked first; a fix is fetched only when they satisfy the
        // request.
        val locationSettings = LocationServices.getSettingsClient(activity).checkLocationSettings(
            LocationSettingsRequest.Builder().addLocationRequest(request).build()
        )
        locationSettings.addOnSuccessListener {
            // The fix is awaited in a coroutine; a null result shows the generic error and leaves
            // the saved point unchanged, while a real fix is reverse-geocoded and stored through
            // onLocationReceived.
            app.launch {
                val location = LocationUtil.getCurrentLocation(client, request)
                if (location == null) {
                    ErrorHandler.showUnknownError(context)
                } else {
                    onLocationReceived(location)
                }
            }
        }
        // Registered with the activity, so the listener is dropped when that activity stops; the
        // success listener above has no such scope.
        locationSettings.addOnFailureListener(activity) { e ->
            clearSavedLocation()
            // The saved point is cleared for every kind of failure; only a resolvable failure can
            // offer the system settings prompt, any other shows the generic error.
            if (e !is ResolvableApiException) {
                ErrorHandler.showUnknownError(context)
                return@addOnFailureListener
            }
            // With canPrompt false a resolvable failure ends silently; 5403 is the request code
            // the activity receives with the resolution result, and a failed send is ignored.
            if (canPrompt) {
                try {
                    e.startResolutionForResult(activity, 5403)
                } catch (sendEx: IntentSender.SendIntentException) {
                    // Ignore
                }
            }
        }
    }

    private fun promptDynamicLocation(activity: Activity) {
        app.dialogManager.showDialog(builder = DynamicLocationCallback(this, activity))
    }

    val locationSummary: String
        get() {
            // The name alone decides the text: coordinates saved with a null name still read as
            // none, and in automatic mode the name follows the automatic label through the
            // concatenation_dot format.
            val name = preferences.getString(Keys.WEATHER_LOCATION_NAME, null)
            if (name != null) {
                if (preferences.getBoolean(Keys.WEATHER_LOCATION_IS_DYNAMIC, false)) {
                    return context.getString(
                        R.string.concatenation_dot,
                        context.getText(R.string.weather_location_automatic),
                        name
                    )
                }
                return name
            }
            return context.getString(R.string.pref_weather_location_summary_none)
        }

    val savedLocation: GeoPoint?
        get() {
            // -1 is the unset marker written by clearSavedLocation, so -1 stored in either field
            // makes the whole point null.
            val lat = preferences.getFloat(Keys.WEATHER_LOCATION_LAT, -1f)
            val long = preferences.getFloat(Keys.WEATHER_LOCATION_LONG, -1f)
            return if (lat != -1f && long != -1f) GeoPoint(lat, long) else null
        }

    private val hasSavedLocation: Boolean
        get() = savedLocation != null

    private fun reverseGeocode(lat: Double, lon: Double): Address? {
        // Must run off the main thread because Geocoder lookups block; an absent Geocoder, an
        // exception or no match all return null.
        LauncherUtil.assertNotOnMainThread()
        if (!Geocoder.isPresent()) {
            return null
        }
        val geocoder = Geocoder(context, Locale.getDefault())
        return try {
            // Asks for a single result and takes it if present.
            geocoder.getFromLocation(lat, lon, 1).firstOrNull()
        } catch (e: Exception) {
            null
        }
    }

    // Returns only results that have coordinates and a non-empty name, or null on failure.
    private fun searchAddresses(query: String): List<Address>? {
        // Null and empty mean different things to callers: null means the lookup threw, an empty
        // list means no usable match among at most three results.
        val geocoder = Geocoder(context, Locale.getDefault())
        return try {
            geocoder.getFromLocationName(query, 3).filter {
                it.hasLatitude() && it.hasLongitude() && !it.addressName.isNullOrEmpty()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun saveAddressLocation(address: Address) {
        saveLocation(address.latitude, address.longitude, address.addressName)
    }

    /**
     * Coordinates are narrowed to Float for storage, so any precision beyond a Float is lost on
     * save.
     */
    private fun saveLocation(lat: Double, lon: Double, name: String?) {
        storeLocation(lat.toFloat(), lon.toFloat(), name)
    }

    private fun storeLocation(lat: Float, lon: Float, name: String?) {
        // One edit batch writes all three values; a null name goes through putString with null,
        // which removes the key.
        preferences.edit {
            putString(Keys.WEATHER_LOCATION_NAME, name)
            putFloat(Keys.WEATHER_LOCATION_LAT, lat)
            putFloat(Keys.WEATHER_LOCATION_LONG, lon)
        }
    }

    /**
     * Uses the -1 marker that savedLocation treats as unset, and removes the name.
     */
    fun clearSavedLocation() {
        storeLocation(-1f, -1f, null)
    }

    val sampleForecasts: List<WeatherProvider.WeatherPreview>
        get() {
            // Read once so all ten previews use the same unit.
            val isMetric = this.isMetric
            return listOf(
                28f to "clear-day",
                16f to "rain",
                12f to "wind",
                22f to "clear-night",
                26f to "partly-cloudy-day",
                -2f to "snow",
                10f to "partly-cloudy-night",
                18f to "cloudy",
                0f to "sleet",
                3f to "fog"
            ).map { (temp, icon) ->
                val actualTemp = if (isMetric) temp else celsiusToFahrenheit(temp)
                // Temperatures are listed in Celsius and converted only for imperial: 28 becomes
                // 82.4 and shows as 82°, and -2 becomes 28.4 and shows as 28°.
                WeatherProvider.WeatherPreview(formatTemperature(actualTemp), iconForCondition(icon))
            }
        }

    fun updateUnits() {
        val isMetric = this.isMetric
        // The current unit is passed in so the units dialog can start from it.
        app.dialogManager.replaceDialog(SelectionDialog(app, UnitsCallback(this, isMetric)))
    }

    /** Stores the units the forecast is shown in (the weather provider reloads on the change). */
    fun setMetric(isMetric: Boolean) {
        preferences.edit {
            putBoolean(Keys.USE_METRIC_UNITS, isMetric)
        }
    }

    /**
     * Delegates to applyLocation, so it suspends while the reverse geocode runs on IO.
     */
    suspend fun onLocationReceived(location: Location) {
        applyLocation(location.latitude, location.longitude)
    }

    fun setDynamicLocation(isDynamic: Boolean) {
        preferences.edit {
            putBoolean(Keys.WEATHER_LOCATION_IS_DYNAMIC, isDynamic)
        }
    }

    /**
     * Preference keys shared by the readers and writers above; changing a string leaves values
     * already stored under the old key unread.
     */
    private object Keys {
        const val WEATHER_ENABLED =
            "dralalio.launcher.key.WEATHER_ENABLED"

        const val WEATHER_LOCATION_IS_DYNAMIC =
            "dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC"

        const val WEATHER_LOCATION_NAME =
            "dralalio.launcher.key.WEATHER_LOCATION_NAME"
        const val WEATHER_LOCATION_LAT =
            "dralalio.launcher.key.WEATHER_LOCATION_LAT"
        const val WEATHER_LOCATION_LONG =
            "dralalio.launcher.key.WEATHER_LOCATION_LONG"

        const val USE_METRIC_UNITS =
            "dralalio.launcher.key.USE_METRIC_UNITS"
    }
    companion object {
        /**
         * Rounds to the nearest whole degree with no unit letter, so 21.5 gives 22° on either
         * scale.
         */
        fun formatTemperature(degrees: Float): String =
            "${degrees.roundToInt()}°"

        fun celsiusToFahrenheit(celsius: Float): Float =
            celsius * 1.8f + 32f

        fun formatPrecipitation(chance: Float): String? {
            // Expects a fraction: 0.26 becomes 2.6, rounds to 3 and gives 30%, while 0.23 rounds
            // to 20 and returns null, so only 30% and above are shown.
            val rounded = (chance * 10).roundToInt() * 10
            return if (rounded < 25) null else "$rounded%"
        }

        fun getThemeStyle(context: Context): Int =
            if (ThemeController.isSystemDarkMode(context)) R.style.weatherLight else R.style.weatherDark

        @DrawableRes
        fun iconForCondition(condition: String): Int = when (condition) {
            "clear-day" -> R.drawable.ic_weather_clear
            "clear-night" -> R.drawable.ic_weather_clear_night
            "rain" -> R.drawable.ic_rain
            "snow" -> R.drawable.ic_weather_snow
            "sleet" -> R.drawable.ic_weather_sleet
            "wind" -> R.drawable.ic_weather_windy
            "fog" -> R.drawable.ic_weather_fog
            "cloudy" -> R.drawable.ic_weather_cloudy
            "partly-cloudy-day" -> R.drawable.ic_weather_partly_cloudy
            "partly-cloudy-night" -> R.drawable.ic_weather_partly_cloudy_night
            else -> {
                // An unknown condition is logged and yields -1 instead of a drawable id.
                LauncherUtils.logException(SwitchCaseException(condition))
                -1
            }
        }

        /**
         * Swaps only partly-cloudy-night for the clear-day icon; every other condition, known or
         * not, goes straight to iconForCondition.
         */
        fun iconForConditionOrDefault(condition: String): Int =
            iconForCondition(if (condition != "partly-cloudy-night") condition else "clear-day")
    }


    /**
     * Creates a new dialog builder for showing the weather settings dialog.
     */
    fun createSettingsDialogBuilder() : (ConfirmDialog.DialogBuilder) -> Unit {
        // The lambda reads the mode each time it runs, and that one value goes to both the
        // checkable row and the content handler, so they agree within one dialog.
        return inline@{ builder ->
            builder.setTitleRes(R.string.pref_weather)
            builder.setCancelable()
            builder.setSummaryRes(R.string.weather_forecast_hint)
            val isDynamicLocation = isDynamicLocation()
            // The checkable's callback ignores its Boolean and always opens the units dialog.
            builder.setupCheckable(app.storage, isDynamicLocation,
                    object : (Boolean) -> Unit {
                        override fun invoke(isTriggered: Boolean) {
                            updateUnits()
                        }
                    })
            builder.setContentLayout(R.layout.weather_dialog_content, SettingsContentHandler(isDynamicLocation))
        }
    }

    /**
     * @see setupContent
     */
    inner class SettingsContentHandler(private val isDynamicLocation: Boolean) : (View, SimpleSheetDialog) -> Unit {

        override fun invoke(view: View, dialog: SimpleSheetDialog) {
            // The WebView is configured before any page is requested, so the load happens under
            // the in-view client with scripts on; a null point hides the view instead.
            val content = view.findViewById<WebView>(R.id.dialog_weather_forecast_content)
            setupContent(content)
            val location = getCurrentLocation(isDynamicLocation)
            loadContentFor(content, location)
        }

    }

    /**
     * @see saveAddressLocation
     */
    inner class LocationPickHandler(private val location: Address) : (SimpleSheetDialog, View) -> Unit {

        override fun invoke(dialog: SimpleSheetDialog, view: View) {
            // Saves the address's coordinates and name as the point; the fixed mode flag was
            // already stored when that option was chosen.
            saveAddressLocation(location)
        }

    }

    /**
     * Shows a dialog to choose between automatic location or a fixed location.
     */
    inner class LocationChoiceDialog(
            /**
             * `true` to preselect the current location mode
             */
            private val preselectDynamic: Boolean,
            private val activity: Activity

    ) : (SelectionDialog<Boolean>.Builder) -> Unit {
        override fun invoke(builder: SelectionDialog<Boolean>.Builder) {
            builder.setTitleRes(R.string.dialog_weather_location_title)
            builder.addRadioButton(true, R.string.weather_location_automatic)
            builder.addRadioButton(false, R.string.weather_location_fixed)
            // The constructor argument says whether a point is saved; only then is the stored mode
            // selected.
            if (preselectDynamic) {
                builder.selectItem(isDynamicLocation())
            }
            // Choosing either option completes the dialog and hands its Boolean to
            // AutoLocationToggle.
            builder.onSingleSelectionComplete(true, listener = AutoLocationToggle())
        }

        private inner class AutoLocationToggle : (Boolean) -> Unit {
            override fun invoke(isDynamic: Boolean) {
                // The flag is stored before either flow starts; the automatic flow rewrites it to
                // false if permission is not granted.
                setDynamicLocation(isDynamic)
                if (isDynamic) {
                    chooseDynamicLocation(activity)
                } else {
                    chooseFixedLocation(activity)
                }

            }
        }
    }

    private suspend fun addressLookup(query: String) : List<Address>? {
        // The suspend modifier adds no switching; the blocking search runs on whichever dispatcher
        // the caller uses, here IO.
        return searchAddresses(query)
    }

    /**
     * @see chooseFixedLocation
     */
    inner class AddressPickHandler(private val activity: Activity) : (SimpleSheetDialog, View) -> Unit {

        override fun invoke(dialog: SimpleSheetDialog, view: View) {
            // Restarts the search dialog from the beginning, discarding the match shown.
            chooseFixedLocation(activity)
        }
    }


    /** Pages open inside the sheet's WebView (not in a browser), with the scripts they draw with. */
    private fun setupContent(content: WebView) {
        content.webViewClient = WebViewClient()
        content.settings.javaScriptEnabled = true
    }

    /**
     * The point the forecast is for. In automatic mode the saved point follows the device (a
     * forecast fetched after travelling saves the new point), so both modes read the saved one.
     */
    private fun getCurrentLocation(isDynamicLocation: Boolean): GeoPoint? = savedLocation

    /** Loads the forecast page of [location]; without a location the WebView is hidden. */
    private fun loadContentFor(content: WebView, location: GeoPoint?) {
        if (location == null) {
            // Without a point there is nothing to load, so the view is removed from the layout.
            content.visibility = View.GONE
            return
        }
        // The same page the weather's forecast link opens, its units following the setting.
        val unit = if (isMetric) "ca12" else "us12"
        // For example, coordinates 52.5 and 13.4 with metric units and a German locale give the
        // path segments 52.5,13.4 then ca12 then de.
        content.loadUrl("https://darksky.net/forecast/${location.latitude},${location.longitude}/$unit/" +
                Locale.getDefault().language)
    }

    /**
     * Asks for a place name and looks it up; the first match is offered: its button ("Tap to
     * change") searches again ([AddressPickHandler]), Okay saves it ([LocationPickHandler]).
     */
    private fun chooseFixedLocation(activity: Activity) {
        // Set when the search layout is inflated and read when the search button is pressed; if it
        // is still null the query is empty.
        var queryView: EditText? = null
        app.dialogManager.showDialog {
            setTitleRes(R.string.dialog_weather_location_title)
            setContentLayout(R.layout.weather_location_search) { view, _ ->
                queryView = view.findViewById(R.id.weather_location_query)
            }
            setButtonsRes(R.string.weather_location_search, 0) { _, _ ->
                val query = queryView?.text?.toString().orEmpty()
                app.launch {
                    // The search blocks, so it runs on IO, and the results are handled back in the
                    // coroutine's own context.
                    val addresses = withContext(Dispatchers.IO) { addressLookup(query) }
                    when {
                        // Null means the lookup threw, empty means no usable match; the not-found
                        // dialog's button reopens the search.
                        addresses == null -> ErrorHandler.showUnknownError(context)
                        addresses.isEmpty() -> app.dialogManager.showDialog {
                            setTitleRes(R.string.weather_location_not_found)
                            setButtonsRes(R.string.weather_location_search, 0, AddressPickHandler(activity))
                        }
                        else -> app.dialogManager.showDialog {
                            // Up to three matches can come back, but only the first is offered.
                            val address = addresses.first()
                            setTitleRes(R.string.dialog_weather_location_title)
                            setButtons(address.addressName, context.getText(R.string.button_tap_to_change),
                                    AddressPickHandler(activity))
                            setPositiveButtonRes(R.string.button_okay, LocationPickHandler(address))
                        }
                    }
                }
            }
        }
    }
}
