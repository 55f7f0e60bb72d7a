/*
 * Downloads an M3U playlist through an OkHttp client that signs each request with a seconds
 * timestamp and a SHA-256 hex token in the X-Timestamp and X-Auth-Token headers, then parses the
 * text line by line into PanelChannel objects. Metadata from an #EXTINF line is held in three
 * variables until the next non-comment line supplies the stream URL, and the variables reset after
 * that line. Errors are logged rather than thrown, and the function returns the list built so far.
 */
package com.garsanix.ataktv.data

import android.content.Context
import android.util.Log
import app.browse.PanelChannel
import com.garsanix.ataktv.utils.NetworkClient
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class VavooSource(private val context: Context) {

    private val VAVOO_M3U_URL = "https://playlist-worker.example/?file=rokatak.m3u"
    private val SECRET_KEY = "YOUR_SECRET_KEY"

    /**
     * Uses 30-second connect and read timeouts; the client is created once, on the first request.
     */
    private val client: OkHttpClient by lazy {
        NetworkClient.safeClient.newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val original = chain.request()
                    // Generated inside intercept so each request gets a current timestamp and a
                    // matching signature.
                    val (token, timestamp) = generateAuthToken()
                    val request = original.newBuilder()
                        .header("User-Agent", "okhttp/4.12.0")
                        .header("X-Auth-Token", token)
                        .header("X-Timestamp", timestamp)
                        .build()
                    Log.d("VavooSource", "📤 Token gönderiliyor")
                    return chain.proceed(request)
                }
            })
            .build()
    }

    private fun generateAuthToken(): Pair<String, String> {
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        // At 1234567 ms the timestamp is "1234", and the hashed input is "1234:" followed by
        // SECRET_KEY.
        val signature = sha256(timestamp + ":" + SECRET_KEY)
        return Pair(signature, timestamp)
    }

    private fun sha256(input: String): String {
        val bytes = input.toByteArray()
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * The list is declared outside the try so that whatever was added before an exception is still
     * returned.
     */
    suspend fun getChannels(): List<PanelChannel> = withContext(Dispatchers.IO) {
        val list = mutableListOf<PanelChannel>()
        try {
            Log.d("VavooSource", "🚀 Worker'dan çekiliyor: $VAVOO_M3U_URL")

            val request = Request.Builder()
                .url(VAVOO_M3U_URL)
                .build()

            val response = client.newCall(request).execute()

            if (response.isSuccessful) {
                val body = response.body?.string() ?: ""
                if (body.isNotEmpty()) {
                    val lines = body.lines()
                    var currentName = ""
                    var currentLogo = ""
                    var currentCategory = "Diğer"

                    for (line in lines) {
                        val trimmed = line.trim()

                        // A second #EXTINF before any URL line simply overwrites the pending name,
                        // logo and category.
                        if (trimmed.startsWith("#EXTINF:")) {
                            // These regexes are compiled on every #EXTINF line; a missing
                            // attribute falls back to "" for the logo and "Diğer" for the group.
                            val logoMatch = Regex("tvg-logo=\"([^\"]*)\"").find(trimmed)
                            currentLogo = logoMatch?.groupValues?.get(1) ?: ""

                            val catMatch = Regex("group-title=\"([^\"]*)\"").find(trimmed)
                            currentCategory = catMatch?.groupValues?.get(1) ?: "Diğer"

                            // Takes the text after the last comma up to the end of the line, so in
                            // `#EXTINF:-1 group-title="Spor",Kanal, HD` the name becomes "HD".
                            val nameMatch = Regex(",([^,]+)$").find(trimmed)
                            currentName = nameMatch?.groupValues?.get(1)?.trim() ?: ""

                        } else if (trimmed.isNotEmpty() && !trimmed.startsWith("#")) {
                            // A URL line with no named #EXTINF before it, or one not starting with
                            // "http", adds no channel; the prefix check also accepts "https".
                            if (currentName.isNotEmpty() && trimmed.startsWith("http")) {
                                list.add(
                                    PanelChannel(
                                        name = currentName,
                                        logoUrl = currentLogo,
                                        streamUrl = trimmed,
                                        category = currentCategory,
                                        userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36",
                                        "",
                                        referrer = "https://vavoo.to/"
                                    )
                                )
                            }
                            // The reset runs after every URL-slot line, kept or not, so metadata
                            // cannot carry over to a later URL that lacks its own #EXTINF.
                            currentName = ""
                            currentLogo = ""
                            currentCategory = "Diğer"
                        }
                    }
                    Log.d("VavooSource", "✅ ${list.size} kanal yüklendi")
                }
            } else {
                Log.e("VavooSource", "HTTP Error: ${response.code}")
                response.close()
            }
        } catch (e: Exception) {
            Log.e("VavooSource", "❌ Exception: ${e.message}", e)
        }
        return@withContext list
    }
}
