package app.purchase

import dralalio.launcher.weather.DailyWeatherDataPoint
import dralalio.launcher.weather.HourlyWeatherDataPoint

/**
 * What the agenda shows: the coming events in order, the hourly and daily forecast (empty without
 * weather) and the formatter of times and dates.
 */
class WeatherManagerData(
    val events: List<CalendarManagerEvent>,
    val hourly: List<HourlyWeatherDataPoint>,
    val daily: List<DailyWeatherDataPoint>,
    val formatter: ClockWidget,
)
