/*
 * Downloads a JSON channel list through an OkHttp client whose interceptor stamps each outgoing
 * request with a User-Agent, a seconds timestamp and a SHA-256 signature of that timestamp joined
 * with SECRET_KEY. getChannels runs the request on the IO dispatcher and parses the body with Gson
 * into generic maps. It turns each usable entry into a PanelChannel while collecting the distinct
 * category names. HTTP errors, empty bodies and exceptions all end in a pair of empty lists rather
 * than a thrown error, so callers only need to check for emptiness.
 */
package com.garsanix.ataktv.data

import android.content.Context
import android.util.Log
import app.browse.PanelChannel
import com.garsanix.ataktv.utils.NetworkClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * UcretsizTVSource - Worker üzerinden ucretsiztv.json çeker
 */
class UcretsizTVSource(private val context: Context) {

    private val UCRETSIZ_JSON_URL = "https://playlist-worker.example/?file=ucretsiztv.json"
    private val SECRET_KEY = "YOUR_SECRET_KEY"

    /**
     * Built lazily on first use from NetworkClient.safeClient, so that client's settings carry
     * over while the timeouts and the signing interceptor are added here.
     */
    private val client: OkHttpClient by lazy {
        NetworkClient.safeClient.newBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val original = chain.request()
                    // The token is generated inside intercept, so each request passing through
                    // gets a current timestamp rather than one fixed when the client was built.
                    val (token, timestamp) = generateAuthToken()
                    val request = original.newBuilder()
                        .header("User-Agent", "okhttp/4.12.0")
                        .header("X-Auth-Token", token)
                        .header("X-Timestamp", timestamp)
                        .build()
                    Log.d("UcretsizTVSource", "📤 Token gönderiliyor")
                    return chain.proceed(request)
                }
            })
            .build()
    }

    private fun generateAuthToken(): Pair<String, String> {
        // Seconds, not milliseconds: 1234567 ms becomes "1234" by integer division, and this same
        // string is both hashed and sent as X-Timestamp, so the header carries exactly the text
        // that was signed.
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val signature = sha256(timestamp + ":" + SECRET_KEY)
        return Pair(signature, timestamp)
    }

    private fun sha256(input: String): String {
        val bytes = input.toByteArray()
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each byte becomes two lowercase, zero-padded hex digits, and a negative Byte formats as
        // its unsigned value (-1 gives "ff"), so the 32-byte digest always yields 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns the kept channels in feed order plus the sorted distinct categories; execute()
     * blocks, which is why the whole body runs under Dispatchers.IO.
     */
    suspend fun getChannels(): Pair<List<PanelChannel>, List<String>> = withContext(Dispatchers.IO) {
        try {
            Log.d("UcretsizTVSource", "🚀 Worker'dan çekiliyor: $UCRETSIZ_JSON_URL")

            val request = Request.Builder().url(UCRETSIZ_JSON_URL).build()
            val response = client.newCall(request).execute()

            if (!response.isSuccessful) {
                Log.e("UcretsizTVSource", "HTTP Hatası: ${response.code}")
                response.close()
                return@withContext Pair(emptyList(), emptyList())
            }

            val json = response.body?.string()
            if (json.isNullOrEmpty()) {
                Log.e("UcretsizTVSource", "JSON boş")
                return@withContext Pair(emptyList(), emptyList())
            }

            Log.d("UcretsizTVSource", "📄 JSON uzunluğu: ${json.length}")

            // The TypeToken keeps the generic List<Map<String, Any>> type at runtime so Gson
            // builds maps; a top level that is not an array throws and lands in the outer catch.
            val type = object : TypeToken<List<Map<String, Any>>>() {}.type
            val rawItems: List<Map<String, Any>> = Gson().fromJson(json, type)

            Log.d("UcretsizTVSource", "📊 ${rawItems.size} öğe bulundu")

            val channels = mutableListOf<PanelChannel>()
            val categories = mutableSetOf<String>()

            // A missing or empty name skips an item silently, a missing URL skips it with a
            // warning, and a missing category becomes "Diğer".
            for (item in rawItems) {
                try {
                    // as? String yields null for numbers or nested objects, so a non-string name
                    // is treated the same as an absent one.
                    val name = (item["n"] as? String)?.takeIf { it.isNotEmpty() } ?: continue
                    val logo = item["l"] as? String ?: ""
                    val url = item["u"] as? String ?: ""
                    val cat = item["cat"] as? String ?: "Diğer"

                    if (url.isEmpty()) {
                        Log.w("UcretsizTVSource", "⚠️ '$name' için stream URL yok")
                        continue
                    }

                    // The set collapses duplicates, so ten channels in one category add it once,
                    // and it only holds categories of channels that are actually kept.
                    categories.add(cat)

                    channels.add(PanelChannel(
                        name = name,
                        logoUrl = logo,
                        streamUrl = url,
                        category = cat,
                        userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64)",
                        null,
                        referrer = null
                    ))
                } catch (e: Exception) {
                    // A failure in one item is logged and the loop continues, so one bad entry
                    // cannot drop the rest of the list.
                    Log.e("UcretsizTVSource", "❌ Öğe işlenirken hata: ${e.message}")
                }
            }

            Log.d("UcretsizTVSource", "✅ ${channels.size} kanal yüklendi, ${categories.size} kategori")
            Log.d("UcretsizTVSource", "📂 Kategoriler: $categories")

            // Sorting uses plain String order, which is case-sensitive and not locale-aware.
            Pair(channels, categories.toList().sorted())

        } catch (e: Exception) {
            Log.e("UcretsizTVSource", "❌ Hata: ${e.message}", e)
            Pair(emptyList(), emptyList())
        }
    }
}
