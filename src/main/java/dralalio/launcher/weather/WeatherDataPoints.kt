package dralalio.launcher.weather

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/*
 * The forecast as the weather server sends it: "currently", "hourly" and "daily" blocks, each
 * point stamped with its "time" in seconds; temperatures in degrees Celsius, chances from 0 to 1.
 */

/** One hour of the forecast (also the current reading). */
@Serializable
class HourlyWeatherDataPoint(
    @SerialName("time")
    val time: Long,
    val icon: String? = null,
    var temperature: Float = 0f,
    val humidity: Float = 0f,
    @SerialName("precipProbability")
    val precipitation: Float = 0f,
) {
    /** The point's time in milliseconds. */
    val timestamp: Long get() = time * 1000L
}

/** One day of the forecast: its highest and lowest temperature. */
@Serializable
class DailyWeatherDataPoint(
    @SerialName("time")
    val time: Long,
    val icon: String? = null,
    @SerialName("temperatureHigh")
    var high: Float = 0f,
    @SerialName("temperatureLow")
    var low: Float = 0f,
    @SerialName("precipProbability")
    val precipitation: Float = 0f,
) {
    /** The day's time in milliseconds. */
    val timestamp: Long get() = time * 1000L
}

/** A block of points ("data") with its summary text and icon. */
@Serializable
class WeatherDataPointCollection<T>(
    val summary: String? = null,
    val icon: String? = null,
    @SerialName("data")
    val points: List<T> = emptyList(),
)
