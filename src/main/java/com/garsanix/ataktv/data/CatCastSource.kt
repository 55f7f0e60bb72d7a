/*
 * Downloads an M3U playlist over HTTP and turns it into a list of PanelChannel entries.
 * getChannels runs the request on the IO dispatcher through a lazily built client. That client's
 * interceptor stamps each request with a fresh timestamp and a hash of the timestamp joined with
 * the key. The response body then goes to parseM3uContent, which keeps the title, logo and group
 * from the latest #EXTINF line and emits a channel on the next non-comment line. An HTTP error, an
 * empty body or any exception yields an empty list instead of throwing.
 */
package com.garsanix.ataktv.data

import android.content.Context
import app.browse.PanelChannel
import com.garsanix.ataktv.utils.NetworkClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class CatCastSource(private val context: Context) {

    private val CATCAST_M3U_URL = "https://m3u-worker.example/?file=catcast.m3u"
    private val SECRET_KEY = "YOUR_SECRET_KEY"

    // Every request carries a timestamp and a SHA-256 token derived from it
    private val client: OkHttpClient by lazy {
        NetworkClient.safeClient.newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val original = chain.request()

                // Computed inside the interceptor, so every call gets a current timestamp rather
                // than one fixed when the client was first built.
                val (token, timestamp) = generateAuthToken()

                val newRequest = original.newBuilder()
                    .header("User-Agent", "okhttp/4.12.0")
                    .header("X-Auth-Token", token)
                    .header("X-Timestamp", timestamp)
                    .build()

                android.util.Log.d("CatCastSource", "📤 Token gönderiliyor")
                chain.proceed(newRequest)
            }
            .build()
    }

    private fun generateAuthToken(): Pair<String, String> {
        // Seconds since the epoch, e.g. 1700000000123 ms becomes "1700000000". The same string is
        // hashed and sent, so the two headers always match.
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val data = "$timestamp:$SECRET_KEY"
        val token = sha256(data)
        return Pair(token, timestamp)
    }

    private fun sha256(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        // Each byte becomes two lowercase hex digits, so the 32-byte digest turns into a
        // 64-character string.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    suspend fun getChannels(): List<PanelChannel> = withContext(Dispatchers.IO) {
        try {
            android.util.Log.d("CatCastSource", "🚀 Worker'dan çekiliyor: $CATCAST_M3U_URL")

            val request = Request.Builder().url(CATCAST_M3U_URL).build()

            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                android.util.Log.e("CatCastSource", "HTTP Hatası: ${response.code}")
                // The body is closed explicitly only here, because the success path reads it with
                // string().
                response.close()
                return@withContext emptyList()
            }

            val content = response.body?.string()
            if (content.isNullOrEmpty()) {
                android.util.Log.e("CatCastSource", "M3U içeriği boş")
                return@withContext emptyList()
            }

            val channels = parseM3uContent(content)
            android.util.Log.d("CatCastSource", "✅ ${channels.size} kanal yüklendi")
            channels

        } catch (e: Exception) {
            android.util.Log.e("CatCastSource", "❌ Hata: ${e.message}", e)
            emptyList()
        }
    }

    private fun parseM3uContent(content: String): List<PanelChannel> {
        val channels = mutableListOf<PanelChannel>()
        val lines = content.lines()

        var currentTitle = ""
        var currentLogo = ""
        var currentCategory = "CatCast"

        // Group 2 lazily captures the attributes up to the first comma. For '#EXTINF:-1
        // tvg-logo="a.png" group-title="News",One' it holds 'tvg-logo="a.png" group-title="News"'.
        val extinfPattern = Pattern.compile("""#EXTINF:(-?\d+)\s*(.*?)(?:,|$)(.*)""")
        val logoPattern = Pattern.compile("""tvg-logo="([^"]*)"""")
        val groupPattern = Pattern.compile("""group-title="([^"]*)"""")

        for (line in lines) {
            val trimmed = line.trim()

            if (trimmed.startsWith("#EXTINF:")) {
                val matcher = extinfPattern.matcher(trimmed)
                if (matcher.find()) {
                    val attributes = matcher.group(2) ?: ""

                    val logoMatcher = logoPattern.matcher(attributes)
                    currentLogo = if (logoMatcher.find()) logoMatcher.group(1) ?: "" else ""

                    val groupMatcher = groupPattern.matcher(attributes)
                    // Falls back to "CatCast" when the line has no group-title attribute.
                    currentCategory = if (groupMatcher.find()) groupMatcher.group(1) ?: "CatCast" else "CatCast"

                    val parts = trimmed.split(",")
                    // The title is the text after the last comma, so "News, Live" yields "Live". A
                    // line without a comma gets the default name.
                    currentTitle = if (parts.size > 1) parts.last().trim() else "CatCast Kanalı"
                }
            } else if (trimmed.isNotEmpty() && !trimmed.startsWith("#")) {
                // A URL line with no preceding #EXTINF has an empty title and is skipped.
                if (currentTitle.isNotEmpty() && trimmed.isNotEmpty()) {
                    channels.add(
                        PanelChannel(
                            name = currentTitle,
                            logoUrl = currentLogo,
                            streamUrl = trimmed,
                            category = currentCategory,
                            userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36",
                            null,
                            null
                        )
                    )
                }

                // Resetting after each URL line means one #EXTINF applies to at most one stream,
                // so its logo and group never carry over to the next entry.
                currentTitle = ""
                currentLogo = ""
                currentCategory = "CatCast"
            }
        }

        return channels
    }
}
