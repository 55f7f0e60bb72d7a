/*
 * Downloads a JSON channel list over HTTP and turns it into PanelChannel objects plus a sorted
 * list of the category names they use. Every request made through the lazily built client passes
 * an interceptor that adds a SHA-256 token, derived from the current Unix second and a key held by
 * the class, together with that second as a timestamp header. getChannels runs the blocking call
 * on the IO dispatcher and skips malformed entries one at a time. Any HTTP error, empty body or
 * parsing failure falls back to a pair of empty lists.
 */
package com.garsanix.ataktv.data

import android.content.Context
import android.util.Log
import app.browse.PanelChannel
import com.garsanix.ataktv.utils.NetworkClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

class KapakTVSource(private val context: Context) {

    private val KAPAK_JSON_URL = "https://channels.example/?file=kapaktv.json"
    private val SECRET_KEY = "YOUR_SECRET_KEY"

    /**
     * Built on first use from NetworkClient.safeClient through newBuilder, so it keeps that
     * client's configuration while adding its own timeouts and the signing interceptor.
     */
    private val client: OkHttpClient by lazy {
        NetworkClient.safeClient.newBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val original = chain.request()
                // The token is computed again for each request, so it carries the time of that
                // attempt rather than the time the client was built.
                val (token, timestamp) = generateAuthToken()
                val request = original.newBuilder()
                    .header("User-Agent", "okhttp/4.12.0")
                    .header("X-Auth-Token", token)
                    .header("X-Timestamp", timestamp)
                    .build()
                Log.d("KapakTVSource", "📤 Token gönderiliyor")
                chain.proceed(request)
            }
            .build()
    }

    /**
     * Returns (token, timestamp), where the token is the SHA-256 hex of "timestamp:key"; a
     * receiver can only check it with the same key and the X-Timestamp value sent alongside it.
     */
    private fun generateAuthToken(): Pair<String, String> {
        // Whole seconds since the epoch, truncated by integer division; for example, 12345678 ms
        // becomes "12345".
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val tokenData = "$timestamp:$SECRET_KEY"
        val token = sha256(tokenData)
        return Pair(token, timestamp)
    }

    /**
     * Java's formatter turns each signed digest byte into two lowercase hex digits, so the 32-byte
     * digest always yields a 64-character string.
     */
    private fun sha256(input: String): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    suspend fun getChannels(): Pair<List<PanelChannel>, List<String>> = withContext(Dispatchers.IO) {
        return@withContext try {
            Log.d("KapakTVSource", "🚀 Worker'dan çekiliyor: $KAPAK_JSON_URL")

            val request = Request.Builder()
                .url(KAPAK_JSON_URL)
                .build()

            // execute() blocks the calling thread, which is why the whole method runs inside
            // withContext(Dispatchers.IO).
            val response = client.newCall(request).execute()

            if (!response.isSuccessful) {
                Log.e("KapakTVSource", "HTTP Hatası: ${response.code}")
                response.close()
                return@withContext Pair(emptyList(), emptyList())
            }

            val jsonString = response.body?.string()

            if (jsonString.isNullOrEmpty()) {
                Log.e("KapakTVSource", "JSON boş")
                return@withContext Pair(emptyList(), emptyList())
            }

            Log.d("KapakTVSource", "📄 JSON uzunluğu: ${jsonString.length}")

            // JSON'u parse et
            val gson = Gson()
            // The TypeToken keeps the generic list-of-maps type at runtime; if the top-level JSON
            // is not an array, fromJson throws and the outer catch returns the empty pair.
            val type = object : TypeToken<List<Map<String, Any>>>() {}.type
            val items: List<Map<String, Any>> = gson.fromJson(jsonString, type)

            Log.d("KapakTVSource", "📊 ${items.size} öğe bulundu")

            val channels = mutableListOf<PanelChannel>()
            val categories = mutableSetOf<String>()

            for (item in items) {
                try {
                    // Reads the short keys "n", "l", "u" and "cat". The as? casts turn missing or
                    // non-string values into null, so an entry without a string name is skipped
                    // and the other fields fall back to their defaults.
                    val name = item["n"] as? String ?: continue
                    if (name.isEmpty()) continue

                    val logo = item["l"] as? String ?: ""
                    val streamUrl = item["u"] as? String ?: ""
                    val category = item["cat"] as? String ?: "Diğer"

                    if (streamUrl.isEmpty()) {
                        Log.w("KapakTVSource", "⚠️ '$name' için stream URL yok")
                        continue
                    }

                    // The set keeps each category name once, and only entries that reach this
                    // point with a stream URL add to it.
                    categories.add(category)

                    channels.add(PanelChannel(
                        name = name,
                        logoUrl = logo,
                        streamUrl = streamUrl,
                        category = category,
                        userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64)",
                        referrer = null
                    ))

                } catch (e: Exception) {
                    // Catching per item lets one bad entry be logged and skipped without losing
                    // the rest of the list.
                    Log.e("KapakTVSource", "❌ Öğe işlenirken hata: ${e.message}")
                }
            }

            Log.d("KapakTVSource", "✅ ${channels.size} kanal yüklendi, ${categories.size} kategori")
            Log.d("KapakTVSource", "📂 Kategoriler: $categories")

            // Categories are sorted in String natural order, which compares by character code, so
            // the order is case-sensitive.
            Pair(channels, categories.sorted())

        } catch (e: Exception) {
            // Network, HTTP-level and JSON syntax errors all end here, so callers get the same
            // empty pair for a failure as for an empty list.
            Log.e("KapakTVSource", "❌ Hata: ${e.message}", e)
            Pair(emptyList(), emptyList())
        }
    }
}
