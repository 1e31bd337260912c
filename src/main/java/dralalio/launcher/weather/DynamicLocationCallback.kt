/*
 * Fills in the confirm dialog for automatic weather location. Called with the builder, it sets the
 * title, message, cancelable flag and buttons. Its positive button turns dynamic location on in
 * the WeatherManager, then asks it for the current location with the held activity.
 */
package dralalio.launcher.weather

import android.app.Activity
import dralalio.launcher.R
import dralalio.launcher.dialog.ConfirmDialog

/**
 * The automatic-location prompt: agreed to, the forecast follows where the device is (the current
 * location is asked for now and when the device has travelled).
 */
class DynamicLocationCallback(
    private val manager: WeatherManager,
    private val activity: Activity,
) : (ConfirmDialog.DialogBuilder) -> Unit {
    override fun invoke(builder: ConfirmDialog.DialogBuilder) {
        builder.setTitleRes(R.string.weather_location_automatic)
        builder.setMessageRes(R.string.dialog_permission_required_location_weather)
        builder.setCancelable()
        // The setting is turned on before the location is requested, so the request runs with
        // dynamic location already enabled.
        builder.setButtonsRes(R.string.button_okay, R.string.button_cancel) { _, _ ->
            manager.setDynamicLocation(true)
            manager.requestCurrentLocation(activity)
        }
    }
}
