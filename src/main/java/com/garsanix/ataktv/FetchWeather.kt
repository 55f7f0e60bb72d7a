/*
 * Fetches the current weather for a city name in metric units with Turkish text, and returns a
 * WeatherInfo holding the whole-degree temperature, the icon code and the city name the service
 * reports. On failure it returns a WeatherInfo carrying -999, "error" and the city that was asked
 * for.
 */
package com.garsanix.ataktv

import com.garsanix.ataktv.MainMenuActivity.WeatherInfo

// Helper fonksiyon: Hava durumu API çağrısı
suspend fun fetchWeather(city: String): WeatherInfo {
    return try {
        val apiKey = "YOUR_OPENWEATHERMAP_API_KEY"
        // Encoding keeps spaces and non-ASCII letters in the city name from breaking the query
        // string.
        val encodedCity = java.net.URLEncoder.encode(city, "UTF-8")
        val urlStr = "https://api.openweathermap.org/data/2.5/weather?q=$encodedCity&appid=$apiKey&units=metric&lang=tr"
        val url = java.net.URL(urlStr)
        val conn = url.openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "GET"
        // The connect limit is 10 s, double the limit of the two location lookups.
        conn.connectTimeout = 10000

        // Any status other than 200, or any exception, yields the -999 sentinel that
        // updateWeatherView treats as failure.
        if (conn.responseCode == 200) {
            val response = conn.inputStream.bufferedReader().use { it.readText() }
            val json = org.json.JSONObject(response)
            val temperature = json.getJSONObject("main").getDouble("temp")
            // Only the icon of the first weather entry is used.
            val icon = json.getJSONArray("weather").getJSONObject(0).getString("icon")
            // The name comes from the response, so it can differ from the requested spelling.
            val responseCity = json.getString("name")
            
            // toInt truncates toward zero: 21.7 becomes 21, -3.6 becomes -3.
            WeatherInfo(
                temperature = temperature.toInt(),
                icon = icon,
                city = responseCity
            )
        } else {
            conn.disconnect()
            WeatherInfo(-999, "error", city) // Hata durumu
        }
    } catch (e: Exception) {
        WeatherInfo(-999, "error", city) // Hata durumu
    }
}
