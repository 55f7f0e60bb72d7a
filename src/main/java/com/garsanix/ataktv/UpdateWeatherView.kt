/*
 * Fills the main menu's temperature, city and icon labels from a WeatherInfo, choosing an emoji by
 * the icon code.
 */
package com.garsanix.ataktv

import com.garsanix.ataktv.MainMenuActivity.WeatherInfo

suspend fun updateWeatherView(weather: WeatherInfo, activity: MainMenuActivity) {
    // -999 is the failure sentinel from fetchWeather; on failure, every label keeps its
    // previous text.
    if (weather.temperature != -999) {
        // The temperature is already a whole number; for example, 21 is shown as 21°C.
        activity.tvWeatherTemp.text = "${weather.temperature}°C"
        activity.tvWeatherCity.text = weather.city
        
        // Day and night codes share a symbol; unknown codes get the last fallback.
        val weatherEmoji = when(weather.icon) {
            "01d", "01n" -> "\u2600\ufe0f"
            "02d", "02n" -> "\u26c5"
            "03d", "03n", "04d", "04n" -> "\u2601\ufe0f"
            "09d", "09n", "10d", "10n" -> "\ud83c\udf27\ufe0f"
            "11d", "11n" -> "\u26c8\ufe0f"
            "13d", "13n" -> "\u2744\ufe0f"
            "50d", "50n" -> "\ud83c\udf2b\ufe0f"
            else -> "\ud83c\udf21\ufe0f"
        }
        activity.tvWeatherIcon.text = weatherEmoji
    }
}
