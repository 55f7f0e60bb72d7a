/*
 * Downloads an M3U playlist and parses it line by line into PanelChannel entries, signing each
 * request with the same time-and-key SHA-256 headers. The parser works as a small state machine.
 * An #EXTINF line sets the pending name, logo and group, and #EXTVLCOPT lines set the referrer and
 * user-agent. The next non-comment line is taken as the stream URL: it emits a channel when a name
 * is pending and then resets all pending state. getChannels returns an empty list on an HTTP
 * error, an empty body or any exception.
 */
package com.garsanix.ataktv.data

import android.content.Context
import android.util.Log
import app.browse.PanelChannel
import com.garsanix.ataktv.utils.NetworkClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class SelcukSource(private val context: Context) {

    private val SELCUK_M3U_URL = "https://channels.example/?file=selcukk.m3u"
    private val SECRET_KEY = "YOUR_SECRET_KEY"

    // Fetch işlemi için güvenli Client
    private val client: OkHttpClient by lazy {
        NetworkClient.safeClient.newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val original = chain.request()
                // A new timestamp and token are produced for every request rather than once per
                // client.
                val (token, timestamp) = generateAuthToken()
                val request = original.newBuilder()
                    .header("User-Agent", "okhttp/4.12.0")
                    .header("X-Auth-Token", token)
                    .header("X-Timestamp", timestamp)
                    .build()
                Log.d("SelcukSource", "📤 Token gönderiliyor")
                chain.proceed(request)
            }
            .build()
    }

    /**
     * Returns (token, timestamp), where the token is the SHA-256 hex of "timestamp:key" and the
     * timestamp is whole Unix seconds as a string.
     */
    private fun generateAuthToken(): Pair<String, String> {
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val tokenData = "$timestamp:$SECRET_KEY"
        val token = sha256(tokenData)
        return Pair(token, timestamp)
    }

    private fun parseM3uContent(content: String): List<PanelChannel> {
        val channelList = ArrayList<PanelChannel>()
        val lines = content.lines()

        // Group 2 lazily captures the attributes up to the first comma or end of line. For
        // example, '#EXTINF:-1 tvg-logo="a.png" group-title="Spor",Kanal 1' gives the attributes
        // 'tvg-logo="a.png" group-title="Spor"', so the logo is a.png and the category is Spor.
        val extinfPattern = Pattern.compile("""#EXTINF:(-?\d+)\s*(.*?)(?:,|$)(.*)""")
        val logoPattern = Pattern.compile("""tvg-logo="([^"]*)"""")
        val groupPattern = Pattern.compile("""group-title="([^"]*)"""")
        val referrerPattern = Pattern.compile("""#EXTVLCOPT:http-referrer=(.*)""")
        val userAgentPattern = Pattern.compile("""#EXTVLCOPT:http-user-agent=(.*)""")

        // These values carry over from the directive lines to the URL line that follows them;
        // "Selçuk" is the category whenever no group-title is found.
        var currentName = ""
        var currentReferrer = ""
        var currentUserAgent = ""
        var currentLogo = ""
        var currentCategory = "Selçuk"

        for (i in lines.indices) {
            val line = lines[i].trim()

            // Only the listed prefixes are handled. Any other line starting with "#", including
            // other #EXTVLCOPT options, matches no branch and is ignored without touching the
            // pending state.
            when {
                line.startsWith("#EXTINF:") -> {
                    val match = extinfPattern.matcher(line)
                    if (match.find()) {
                        val attributes = match.group(2) ?: ""
                        val logoMatch = logoPattern.matcher(attributes)
                        currentLogo = if (logoMatch.find()) logoMatch.group(1) ?: "" else ""
                        val groupMatch = groupPattern.matcher(attributes)
                        currentCategory = if (groupMatch.find()) groupMatch.group(1) ?: "Selçuk" else "Selçuk"
                        val parts = line.split(",")
                        // The name is the text after the last comma, so a trailing comma leaves it
                        // empty and the following URL line emits nothing; a line with no comma
                        // gets "Selçuk Kanalı". If the EXTINF regex fails, the previous pending
                        // values stay as they were.
                        currentName = if (parts.size > 1) parts.last().trim() else "Selçuk Kanalı"
                    }
                }

                line.startsWith("#EXTVLCOPT:http-referrer=") -> {
                    val referrerMatch = referrerPattern.matcher(line)
                    if (referrerMatch.find()) {
                        currentReferrer = referrerMatch.group(1)?.trim() ?: ""
                    }
                }

                line.startsWith("#EXTVLCOPT:http-user-agent=") -> {
                    val uaMatch = userAgentPattern.matcher(line)
                    if (uaMatch.find()) {
                        currentUserAgent = uaMatch.group(1)?.trim() ?: ""
                    }
                }

                // Any non-blank line that is not a directive counts as the stream URL for the
                // pending entry.
                line.isNotEmpty() && !line.startsWith("#") -> {
                    if (currentName.isNotEmpty() && line.isNotEmpty()) {
                        // An absent referrer is stored as null rather than an empty string.
                        val finalReferrer: String? = if (currentReferrer.isEmpty()) null else currentReferrer
                        // When the playlist gives no user-agent, a fixed desktop Chrome string is
                        // used.
                        val finalUserAgent = if (currentUserAgent.isEmpty()) {
                            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
                        } else {
                            currentUserAgent
                        }

                        Log.d("SelcukSource", "📺 Kanal: $currentName, Referrer: $finalReferrer, User-Agent: ${finalUserAgent.take(30)}...")

                        channelList.add(
                            PanelChannel(
                                name = currentName,
                                logoUrl = currentLogo,
                                streamUrl = line,
                                category = currentCategory,
                                userAgent = finalUserAgent,
                                referrer = finalReferrer
                            )
                        )
                    }
                    // State is reset even when nothing was emitted, so options seen before a URL
                    // apply to that one URL only and never leak into the next entry.
                    currentName = ""
                    currentReferrer = ""
                    currentUserAgent = ""
                    currentLogo = ""
                    currentCategory = "Selçuk"
                }
            }
        }

        // Channels come out in the order their URL lines appear in the playlist.
        return channelList
    }

    private fun sha256(input: String): String {
        // Each byte is formatted as two lowercase hex digits, giving a 64-character hex string.
        return MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Unlike the JSON source, this returns only the list, and the categories stay inside each
     * PanelChannel.
     */
    suspend fun getChannels(): List<PanelChannel> = withContext(Dispatchers.IO) {
        return@withContext try {
            Log.d("SelcukSource", "🚀 Worker'dan çekiliyor: $SELCUK_M3U_URL")

            // GÜVENLİ CLIENT KULLANILIYOR
            val request = Request.Builder()
                .url(SELCUK_M3U_URL)
                .build()

            // The call blocks, which is why it runs on the IO dispatcher.
            val response = client.newCall(request).execute()

            if (!response.isSuccessful) {
                Log.e("SelcukSource", "HTTP Hatası: ${response.code}")
                response.close()
                return@withContext emptyList()
            }

            val m3uContent = response.body?.string()

            // A null or empty body returns an empty list, and a body with no usable entries also
            // ends up empty, through the parser.
            if (!m3uContent.isNullOrEmpty()) {
                val channels = parseM3uContent(m3uContent)
                Log.d("SelcukSource", "✅ ${channels.size} kanal yüklendi")
                return@withContext channels
            } else {
                Log.e("SelcukSource", "M3U içeriği boş")
                return@withContext emptyList()
            }

        } catch (e: Exception) {
            // Network and parsing exceptions are logged with their stack trace and reported to the
            // caller as an empty list.
            Log.e("SelcukSource", "❌ Hata: ${e.message}", e)
            return@withContext emptyList()
        }
    }
}
