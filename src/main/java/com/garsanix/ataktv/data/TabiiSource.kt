/*
 * Downloads an M3U playlist using the same timestamp and SHA-256 token interceptor, then turns
 * each #EXTINF entry and the URL line after it into a PanelChannel. parseM3uContent walks the
 * lines, holding the name, logo and group from the latest #EXTINF as pending state. The next
 * non-comment line uses that state and clears it. Failed requests, empty bodies and exceptions all
 * yield an empty list.
 */
package com.garsanix.ataktv.data

import android.content.Context
import app.browse.PanelChannel
import com.garsanix.ataktv.utils.NetworkClient
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class TabiiSource(private val context: Context) {

    private val TABII_M3U_URL = "https://channels.example/?file=tabii.m3u"
    private val SECRET_KEY = "YOUR_SECRET_KEY"

    // Lazy client - her isteğe token başlıklarını ekleyen interceptor ile
    private val client: OkHttpClient by lazy {
        // Same setup as the JSON source: safeClient's configuration plus 30 s timeouts and a
        // per-request token interceptor, built on first use.
        NetworkClient.safeClient
            .newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val original = chain.request()

                val (token, timestampSeconds) = generateAuthToken()

                val request = original.newBuilder()
                    .header("User-Agent", "okhttp/4.12.0")
                    .header("X-Auth-Token", token)
                    .header("X-Timestamp", timestampSeconds)
                    .build()

                android.util.Log.d("TabiiSource", "📤 Token gönderiliyor")
                chain.proceed(request)
            }
            .build()
    }

    // Token üretici: "zaman:anahtar" metninin SHA-256 özeti ve saniye cinsinden zaman
    private fun generateAuthToken(): Pair<String, String> {
        // For example, 1234567 ms gives "1234"; the same string is hashed and sent as X-Timestamp.
        val timestampSeconds = (System.currentTimeMillis() / 1000).toString()
        val input = "$timestampSeconds:$SECRET_KEY"
        val hash = input.sha256()
        return Pair(hash, timestampSeconds)
    }

    // SHA-256 özetini küçük harfli hex olarak döndürür
    private fun String.sha256(): String {
        val bytes = toByteArray(Charsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(bytes)
        // Negative bytes format as unsigned, so the result is always 64 hex characters.
        return hash.joinToString("") { "%02x".format(it) }
    }

    private fun parseM3uContent(content: String): MutableList<PanelChannel> {
        val channels = mutableListOf<PanelChannel>()
        val lines = content.lines()

        var currentName = ""
        var currentLogo = ""
        var currentCategory = "Tabii"

        // Group 2 is the attribute text between the duration and the first comma; from `#EXTINF:-1
        // tvg-logo="a.png" group-title="Spor",Kanal 1` it captures the tvg-logo and group-title
        // part.
        val extinfPattern = Pattern.compile("""#EXTINF:(-?\d+)\s*(.*?)(?:,|$)(.*)""")
        val logoPattern = Pattern.compile("""tvg-logo="([^"]*)"""")
        val groupPattern = Pattern.compile("""group-title="([^"]*)"""")

        for (line in lines) {
            val trimmed = line.trim()

            // An #EXTINF that the pattern cannot match, such as one without a numeric duration,
            // leaves the pending state unchanged.
            if (trimmed.startsWith("#EXTINF:")) {
                val matcher = extinfPattern.matcher(trimmed)
                if (matcher.find()) {
                    val attributes = matcher.group(2) ?: ""

                    val logoMatcher = logoPattern.matcher(attributes)
                    if (logoMatcher.find()) {
                        // Logo and group are reset on every matched #EXTINF, so values from an
                        // earlier entry never leak into a later one.
                        currentLogo = logoMatcher.group(1) ?: ""
                    } else {
                        currentLogo = ""
                    }

                    val groupMatcher = groupPattern.matcher(attributes)
                    if (groupMatcher.find()) {
                        currentCategory = groupMatcher.group(1) ?: "Tabii"
                    } else {
                        currentCategory = "Tabii"
                    }

                    // The name is the text after the last comma on the whole line, so "...,Kanal,
                    // HD" yields "HD"; a line with no comma gets "Tabii Kanalı".
                    val parts = trimmed.split(",")
                    if (parts.size > 1) {
                        currentName = parts.last().trim()
                    } else {
                        currentName = "Tabii Kanalı"
                    }
                }
            } else if (trimmed.isNotEmpty() && !trimmed.startsWith("#")) {
                // A URL line with no pending name, such as a second URL after one entry, produces
                // no channel. Other # lines like #EXTM3U are skipped without touching the state.
                if (currentName.isNotEmpty() && trimmed.isNotEmpty()) {
                    channels.add(
                        PanelChannel(
                            name = currentName,
                            logoUrl = currentLogo,
                            streamUrl = trimmed,
                            category = currentCategory,
                            userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36",
                            authorization = null,
                            referrer = null
                        )
                    )
                }
                // Cleared after every URL line, so each #EXTINF produces at most one channel.
                currentName = ""
                currentLogo = ""
                currentCategory = "Tabii"
            }
        }

        return channels
    }

    /**
     * Runs the blocking execute() on Dispatchers.IO. On a failed status the response is closed
     * explicitly because its body is never read.
     */
    suspend fun getChannels(): List<PanelChannel> = withContext(Dispatchers.IO) {
        try {
            android.util.Log.d("TabiiSource", "🚀 Worker'dan çekiliyor: $TABII_M3U_URL")

            val request = Request.Builder().url(TABII_M3U_URL).build()
            val response = client.newCall(request).execute()

            if (!response.isSuccessful) {
                android.util.Log.e("TabiiSource", "HTTP Hatası: ${response.code}")
                response.close()
                return@withContext emptyList()
            }

            val m3uContent = response.body?.string()
            if (m3uContent.isNullOrEmpty()) {
                android.util.Log.e("TabiiSource", "M3U içeriği boş")
                return@withContext emptyList()
            }

            val channels = parseM3uContent(m3uContent)
            android.util.Log.d("TabiiSource", "✅ ${channels.size} kanal yüklendi")
            channels

        } catch (e: Exception) {
            android.util.Log.e("TabiiSource", "❌ Hata: ${e.message}", e)
            emptyList()
        }
    }
}
