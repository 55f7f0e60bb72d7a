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

// -------- ATOM TV Worker Bağlantısı --------

class AtomSource(private val context: Context) {

    // Cloudflare Worker M3U URL'i
    private val ATOM_M3U_URL = "https://playlist-worker.example/?file=atomtv.m3u"

    // Ortak gizli anahtar
    private val SECRET_KEY = "YOUR_SECRET_KEY"

    // OkHttpClient - Interceptor ile birlikte özelleştirilmiş
    private val client by lazy {
        NetworkClient.safeClient.newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(AuthHeaderInterceptor(this))
            .build()
    }

    /**
     * Güvenlik anahtarı üretir (Timestamp + Secret Key hash)
     */
    fun generateAuthToken(): Pair<String, String> {
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val payload = "$timestamp:$SECRET_KEY"
        val token = sha256(payload)
        return Pair(token, timestamp)
    }

    /**
     * M3U içeriğini satır satır parse eder
     */
    private fun parseM3uContent(content: String): List<PanelChannel> {
        val channels = mutableListOf<PanelChannel>()
        val lines = content.lines()

        var currentName = ""
        var currentLogo = ""
        var currentGroup = "Atom"

        val extinfRegex = Pattern.compile("""#EXTINF:(-?\d+)\s*(.*?)(?:,|$)(.*)""")
        val logoRegex = Pattern.compile("""tvg-logo="([^"]*)"""")
        val groupRegex = Pattern.compile("""group-title="([^"]*)"""")

        for (line in lines) {
            val trimmed = line.trim()

            when {
                trimmed.startsWith("#EXTINF:") -> {
                    val matcher = extinfRegex.matcher(trimmed)
                    if (matcher.find()) {
                        val attributes = matcher.group(2) ?: ""
                        currentLogo = logoRegex.matcher(attributes).let { if (it.find()) it.group(1) else "" } ?: ""
                        currentGroup = groupRegex.matcher(attributes).let { if (it.find()) it.group(1) else "Atom" } ?: "Atom"
                        currentName = trimmed.split(",").let { if (it.size > 1) matcher.group(3).trim() else "Atom Kanalı" }
                    }
                }

                trimmed.isNotEmpty() && !trimmed.startsWith("#") -> {
                    if (currentName.isNotEmpty() && trimmed.isNotEmpty()) {
                        channels.add(
                            PanelChannel(
                                name = currentName,
                                logoUrl = currentLogo,
                                streamUrl = trimmed,
                                category = currentGroup,
                                userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36",
                                null,
                                null
                            )
                        )
                    }
                    currentName = ""
                    currentLogo = ""
                    currentGroup = "Atom"
                }
            }
        }
        return channels
    }

    /**
     * SHA-256 hash üretir
     */
    private fun sha256(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Worker'dan M3U dosyasını çeker ve parse eder
     */
    suspend fun getChannels(): List<PanelChannel> = withContext(Dispatchers.IO) {
        try {
            android.util.Log.d("AtomSource", "🚀 Worker'dan çekiliyor: $ATOM_M3U_URL")

            val request = Request.Builder().url(ATOM_M3U_URL).build()
            val response = client.newCall(request).execute()

            if (!response.isSuccessful) {
                android.util.Log.e("AtomSource", "HTTP Hatası: ${response.code}")
                response.close()
                return@withContext emptyList()
            }

            val body = response.body?.string() ?: ""
            if (body.isEmpty()) {
                android.util.Log.e("AtomSource", "M3U içeriği boş")
                return@withContext emptyList()
            }

            val channels = parseM3uContent(body)
            android.util.Log.d("AtomSource", "✅ ${channels.size} kanal yüklendi")
            return@withContext channels

        } catch (e: Exception) {
            android.util.Log.e("AtomSource", "❌ Hata: ${e.message}", e)
            return@withContext emptyList()
        }
    }

}
