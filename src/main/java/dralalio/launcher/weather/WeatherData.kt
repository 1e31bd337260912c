/*
 * Holds a forecast made of one current reading plus hourly and daily point collections. At
 * construction, the current reading and the hourly points are merged into one list sorted by
 * timestamp. hourlyAt walks that list to find the points on either side of a time and blends them,
 * and weatherAt turns the result into a preview. setCreatedTimestamp with unitsConverted false
 * converts every temperature from Celsius to Fahrenheit in place.
 */
package dralalio.launcher.weather

import dralalio.launcher.util.MathUtils
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class WeatherData(
    @SerialName("currently")
    private val currentWeather: HourlyWeatherDataPoint,
    val hourly: WeatherDataPointCollection<HourlyWeatherDataPoint> =
        WeatherDataPointCollection(null, null, emptyList()),
    val daily: WeatherDataPointCollection<DailyWeatherDataPoint> =
        WeatherDataPointCollection(null, null, emptyList())
) {

    /**
     * When there is no earlier point, or both points share a timestamp, b is returned as is.
     * Otherwise a must precede b and now must lie between them. For example, a quarter of the way
     * gives a.temperature + 0.25 × (b − a) and a's icon.
     */
    private fun interpolate(
            a: HourlyWeatherDataPoint?,
            b: HourlyWeatherDataPoint, now: Long
    ): HourlyWeatherDataPoint {
        if (a == null) return b

        if (a.timestamp == b.timestamp) {
            return b
        }

        if (a.timestamp >= b.timestamp) {
            throw IllegalArgumentException("${a.timestamp} > ${b.timestamp}")
        }

        if (a.timestamp > now || b.timestamp < now) {
            throw IllegalArgumentException("now ($now) not in between ${a.timestamp} and ${b.timestamp}")
        }

        val interval = MathUtils.inverseLerp(a.timestamp, b.timestamp, now)

        val temp = MathUtils.lerp(a.temperature, b.temperature, interval)
        val icon = if (interval < 0.5f) a.icon else b.icon
        val humidity = MathUtils.lerp(a.humidity, b.humidity, interval)
        return HourlyWeatherDataPoint(now/1000, icon, temp, humidity)
    }

    // JVM-transient only; still part of the serialized form
    @Transient
    var createdTimestamp: Long = 0L
        private set

    /**
     * Sorting here lets hourlyAt stop at the first entry later than the requested time.
     */
    private val currentAndHourlyWeather = ArrayList<HourlyWeatherDataPoint>(hourly.points.size + 1).apply {
        add(currentWeather)
        addAll(hourly.points)
        sortBy { it.timestamp }
    }

    private fun toSnapshot(point: HourlyWeatherDataPoint): WeatherProvider.WeatherPreview {
        return WeatherProvider.WeatherPreview(
            WeatherManager.formatTemperature(point.temperature),
            point.icon?.let { WeatherManager.iconForCondition(it) },
        )
    }

    /**
     * Changes the points themselves, so each run converts the values again.
     */
    private fun convertAllUnits() {
        // Convert every temperature
        currentWeather.temperature = WeatherManager.celsiusToFahrenheit(currentWeather.temperature)

        for (it in hourly.points) {
            it.temperature = WeatherManager.celsiusToFahrenheit(it.temperature)
        }

        for (it in daily.points) {
            it.high = WeatherManager.celsiusToFahrenheit(it.high)
            it.low = WeatherManager.celsiusToFahrenheit(it.low)
        }
    }

    fun weatherAt(time: Long): WeatherProvider.WeatherPreview? {
        return hourlyAt(time)?.let { toSnapshot(it) }
    }

    fun setCreatedTimestamp(unitsConverted: Boolean, timestamp: Long  ) {
        if (!unitsConverted) convertAllUnits()
        this.createdTimestamp = timestamp
    }

    fun hourlyAt(time: Long): HourlyWeatherDataPoint? {

        // Current weather always valid for twelve hours
        if (time > currentWeather.timestamp + (60 * 60 * 12 * 1000)
            || currentAndHourlyWeather.isEmpty()
            || time > currentAndHourlyWeather.last().timestamp + (60 * 60 * 1000)
        )
            return null

        var latestHourly: HourlyWeatherDataPoint? = null
        for (hourly in currentAndHourlyWeather) {
            // A time before the first entry leaves latestHourly null, so that entry is returned
            // unchanged.
            if (time < hourly.timestamp) {
                return interpolate(latestHourly, hourly, time)
            }
            latestHourly = hourly
        }

        // walk off the end, run out the clock on the last known hour
        return interpolate(null, currentAndHourlyWeather.last(), time)
    }
}
