/*
 * Downloads a JSON channel list from a fixed worker URL and turns it into PanelChannel objects
 * plus a sorted list of their category names. An interceptor on the lazily built client adds a
 * freshly computed timestamped SHA-256 token to each request. getChannels runs on the IO
 * dispatcher and answers HTTP, empty-body or parsing failures with two empty lists instead of
 * throwing.
 */
package com.garsanix.ataktv.data

import android.content.Context
import android.util.Log
import app.browse.PanelChannel
import com.garsanix.ataktv.utils.NetworkClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class BoncukSource(private val context: Context) {

    private val BONCUK_JSON_URL = "https://worker.example/?file=boncuktv.json"
    private val SECRET_KEY = "YOUR_SECRET_KEY"

    private val client by lazy {
        // The interceptor runs once per request, so the token and timestamp are rebuilt on every
        // call; header() replaces any existing value rather than adding a duplicate.
        NetworkClient.safeClient.newBuilder().addInterceptor { chain ->
            val original = chain.request()
            val (hash, timestamp) = generateAuthToken()

            val request = original.newBuilder()
                .header("User-Agent", "okhttp/4.12.0")
                .header("X-Auth-Token", hash)
                .header("X-Timestamp", timestamp)
                .build()

            Log.d("BoncukSource", "📤 Token gönderiliyor")
            chain.proceed(request)
        }.build()
    }

    // Token is the SHA-256 hex of "<unix seconds>:<secret>", paired with those seconds
    private fun generateAuthToken(): Pair<String, String> {
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val message = "$timestamp:$SECRET_KEY"
        val hash = sha256(message)
        return Pair(hash, timestamp)
    }

    private fun sha256(input: String): String {
        val bytes = input.toByteArray()
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each byte becomes two lowercase hex digits, giving 64 characters for a 32-byte digest; a
        // negative byte such as -1 formats as ff.
        return digest.joinToString("") { "%02x".format(it) }
    }

    suspend fun getChannels(): Pair<List<PanelChannel>, List<String>> = withContext(Dispatchers.IO) {
        try {
            Log.d("BoncukSource", "🚀 Worker'dan çekiliyor: $BONCUK_JSON_URL")

            val request = Request.Builder()
                .url(BONCUK_JSON_URL)
                .build()

            // execute() blocks, which is why this runs inside withContext(Dispatchers.IO).
            val response = client.newCall(request).execute()

            // The response is closed explicitly here because no body is read on this path.
            if (!response.isSuccessful) {
                Log.e("BoncukSource", "HTTP Hatası: ${response.code}")
                response.close()
                return@withContext Pair(emptyList(), emptyList())
            }

            val jsonString = response.body?.string()
            if (jsonString.isNullOrEmpty()) {
                Log.e("BoncukSource", "JSON boş")
                return@withContext Pair(emptyList(), emptyList())
            }

            val gson = Gson()
            // The TypeToken keeps the generic type so Gson builds a list of maps; JSON numbers in
            // them arrive as Double, so they fail the String casts below.
            val listType = object : TypeToken<List<Map<String, Any>>>() {}.type
            val rawList: List<Map<String, Any>> = gson.fromJson(jsonString, listType)
            val channels = mutableListOf<PanelChannel>()
            val categoriesSet = mutableSetOf<String>()

            // Short keys: n = name, l = logo, u = stream url, cat = category, h = request headers
            for (item in rawList) {
                // Entries without a string name or url are skipped; a missing logo becomes empty
                // and a missing category falls into the default bucket.
                val name = item["n"] as? String ?: continue
                val logo = item["l"] as? String ?: ""
                val url = item["u"] as? String ?: continue
                val category = item["cat"] as? String ?: "Diğer"

                categoriesSet.add(category)

                val headers = item["h"] as? Map<String, Any>
                // A non-string header value, such as a number, makes this cast throw, and the
                // catch below then returns empty lists for the whole load.
                val userAgent = headers?.get("UserAgent") as String?
                    ?: headers?.get("User-Agent") as String?
                    ?: "Mozilla/5.0 (Windows NT 10.0; Win64; x64)"
                // Referer stays null when absent; auth falls back to a token computed during this
                // load.
                val referer = headers?.get("Referer") as String?
                val auth = headers?.get("X-LHD-Agent") as String?
                    ?: generateAuthToken().first

                channels.add(PanelChannel(name, logo, url, category, userAgent, auth, referer))
            }

            Log.d("BoncukSource", "✅ ${channels.size} kanal yüklendi, ${categoriesSet.size} kategori")
            // The set drops repeated categories before sorting, so Spor, Diğer, Spor yields
            // [Diğer, Spor].
            return@withContext Pair(channels, categoriesSet.sorted())
        } catch (e: Exception) {
            Log.e("BoncukSource", "❌ Hata: ${e.message}", e)
            return@withContext Pair(emptyList(), emptyList())
        }
    }
}
