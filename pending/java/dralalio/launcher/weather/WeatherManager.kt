package dralalio.launcher.weather

import android.app.Activity
import android.location.Address
import android.view.View
import android.webkit.WebView
import dralalio.launcher.R
import dralalio.launcher.dialog.ConfirmDialog
import dralalio.launcher.dialog.SelectionDialog
import dralalio.launcher.dialog.SimpleSheetDialog
import kotlinx.android.synthetic.main.weather_dialog_content.view.*

/**
 * Launcher UI logic for weather forecasting.
 */
class WeatherManager {

    /**
     * Creates a new dialog builder for showing the weather settings dialog.
     */
    fun createSettingsDialogBuilder() : (ConfirmDialog.DialogBuilder) -> Unit {
        return inline@{ builder ->
            builder.setTitleRes(R.string.pref_weather)
            builder.setCancelable()
            builder.setSummaryRes(R.string.weather_forecast_hint)
            // Read once here so the checkable state and the content handler are both built from
            // the same location mode.
            val isDynamicLocation = isDynamicLocationEnabled()
            builder.setupCheckable(getApp().updateUnits(), isDynamicLocation,
                    object : (Boolean) -> Unit {
                        override fun invoke(isTriggered: Boolean) {
                            // The checkbox state is not read here; toggling only triggers a units
                            // refresh.
                            getApp().updateUnits()
                        }
                    })
            builder.setTheme(R.layout.weather_dialog_content, SettingsContentHandler(isDynamicLocation))
        }
    }

    /**
     * @see setupContent
     */
    inner class SettingsContentHandler(private val isDynamicLocation: Boolean) : (View, SimpleSheetDialog) -> Unit {

        override fun invoke(view: View, dialog: SimpleSheetDialog) {
            val content = view.dialog_weather_forecast_content as WebView
            // The WebView is set up before a location's content is loaded into it.
            setupContent(content)
            // The location is resolved each time the sheet content is shown, using the mode
            // captured when the builder ran.
            val location = getCurrentLocation(isDynamicLocation)
            loadContentFor(content, location)
        }

    }

    /**
     * @see saveAddressLocation
     */
    inner class LocationPickHandler(private val location: Address) : (SimpleSheetDialog, View) -> Unit {

        override fun invoke(dialog: SimpleSheetDialog, view: View) {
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
            if (preselectDynamic) {
                // Only when preselectDynamic is true is the current stored mode preselected;
                // otherwise no radio button starts selected.
                builder.setSelected(isDynamicLocation())
            }
            builder.setupSelection(true, AutoLocationToggle())
        }

        /**
         * Runs with the value picked in the selection dialog; the mode is stored before the
         * follow-up location choice opens.
         */
        private inner class AutoLocationToggle : (Boolean) -> Unit {
            override fun invoke(isDynamic: Boolean) {
                setDynamicLocation(isDynamic)
                if (isDynamic) {
                    chooseDynamicLocation(activity)
                } else {
                    chooseFixedLocation(activity)
                }

            }
        }
    }

    // Returns null or a list as searchLocations does; callers must handle both.
    private suspend fun addressLookup(query: String) : List<Address>? {
        return searchLocations(query)
    }

    /**
     * @see chooseFixedLocation
     */
    inner class AddressPickHandler(private val activity: Activity) : (SimpleSheetDialog, View) -> Unit {

        /**
         * Tapping the picked address reopens the fixed-location chooser rather than closing with a
         * result.
         */
        override fun invoke(dialog: SimpleSheetDialog, view: View) {
            chooseFixedLocation(activity)
        }
    }

}
