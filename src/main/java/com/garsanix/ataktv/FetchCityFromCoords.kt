/*
 * Reverse-geocodes a coordinate pair to a Turkish-language place name through a public geocoding
 * service, and returns Ankara on any failure or when no city or town is found.
 */
package com.garsanix.ataktv

// GPS Konum ipucu: Koordinattan Şehir İsmini çekme (Nominatim OpenStreetMap üzerinden)
suspend fun fetchCityFromCoords(lat: Double, lon: Double): String {
    return try {
        // The coordinates go in as Kotlin formats the Doubles; for example, 39.9 and 32.85 give
        // lat=39.9&lon=32.85.
        val urlStr = "https://nominatim.openstreetmap.org/reverse?format=json&lat=$lat&lon=$lon&accept-language=tr"
        val url = java.net.URL(urlStr)
        val conn = url.openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "GET"
        // This limit applies to connecting only, allowing 5 s.
        conn.connectTimeout = 5000
        // Nominatim's usage policy asks for an identifying User-Agent, and requests without one
        // may be refused.
        conn.setRequestProperty("User-Agent", "AtakTV/1.0")
        val json = org.json.JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        // A missing address object throws and falls back to Ankara, as do an empty city and an
        // empty town.
        val address = json.getJSONObject("address")
        // Önce city, boşsa town denenir
        val city = address.optString("city")
        if (city.isNotEmpty()) return city
        val town = address.optString("town")
        if (town.isNotEmpty()) return town
        "Ankara"
    } catch (e: Exception) {
        "Ankara"
    }
}
