/*
 * Builds the units radio dialog from isMetric, which decides the button that starts checked, and
 * passes the Boolean of the picked button (true for metric) to WeatherManager.setMetric.
 */
package dralalio.launcher.weather

import dralalio.launcher.R
import dralalio.launcher.dialog.SelectionDialog

/**
 * The weather units dialog: metric or imperial, the units now in use selected; the one picked is
 * stored.
 */
class UnitsCallback(
        private val manager: WeatherManager,
        private val isMetric: Boolean
) : (SelectionDialog<Boolean>.Builder) -> Unit {
    override fun invoke(builder: SelectionDialog<Boolean>.Builder) {
        builder.setTitleRes(R.string.weather_units_title)
        // The two checked flags mirror each other, so exactly one button starts checked.
        builder.addRadioButton(true, R.string.weather_units_metric, checked = isMetric)
        builder.addRadioButton(false, R.string.weather_units_imperial, checked = !isMetric)
        builder.onSingleSelectionComplete { metric -> manager.setMetric(metric) }
    }
}
