/*
 * Looks up the city of the device's public IP address through a JSON geolocation service and
 * returns only its name. Any other outcome gives Ankara.
 */
package com.garsanix.ataktv

// Helper: IP konumu için URL fetch (Sadece şehir adını döner)
suspend fun fetchIpCity(): String {
    return try {
        val url = java.net.URL("http://ip-api.com/json/")
        val conn = url.openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "GET"
        // This limit applies to connecting only, allowing 5 s.
        conn.connectTimeout = 5000
        val json = org.json.JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        // A failed status, a missing city key or any exception gives Ankara; an empty city string
        // passes through.
        if (json.optString("status") == "success") {
            json.optString("city", "Ankara")
        } else "Ankara"
    } catch (e: Exception) {
        "Ankara"
    }
}
