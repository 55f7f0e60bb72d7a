/*
 * Fetches a JSON channel list from a fixed URL and converts it into PanelChannel objects plus the
 * sorted category names. Every request goes through a lazily built OkHttp client whose interceptor
 * adds the current Unix-seconds timestamp and a SHA-256 hex token over that timestamp and the key.
 * getChannels runs on the IO dispatcher and drops entries without a name or any stream address. It
 * fills each channel's user agent, referer and extra agent header from an optional nested h
 * object. An unsuccessful response, empty body or caught exception yields a pair of empty lists.
 */
package com.garsanix.ataktv.data

import android.content.Context
import app.browse.PanelChannel
import com.garsanix.ataktv.utils.NetworkClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Giniko JSON Kaynağı
 * 
 * Worker dosya adını query param olarak alıyor: ?file=giniko2.json
 * X-Auth-Token HEADER olarak gönderiliyor (SHA256(timestamp:SECRET))
 */
class GinikoSource(private val context: Context) {

    // Worker base URL — dosya adı query param: ?file=giniko2.json
    private val GINIKO_JSON_URL = "https://channels.example/?file=giniko2.json"
    private val SECRET_KEY = "YOUR_SECRET_KEY"

    // 🔒 Auth interceptor — X-Auth-Token ve X-Timestamp HEADER olarak ekleniyor
    private val client: OkHttpClient by lazy {
        // newBuilder copies the shared NetworkClient configuration, then overrides the timeouts
        // and adds the auth interceptor; the client is built on first use.
        NetworkClient.safeClient.newBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val originalRequest = chain.request()
                // Computed per request, so the timestamp reflects when the request is sent, not
                // when the client was created.
                val (authToken, timestamp) = generateAuthToken()
                // header() replaces any existing value, so these three override whatever the
                // original request carried, User-Agent included.
                val newRequest = originalRequest.newBuilder()
                    .header("User-Agent", "okhttp/4.12.0")
                    .header("X-Auth-Token", authToken)
                    .header("X-Timestamp", timestamp)
                    .build()
                android.util.Log.d("GinikoSource", "📤 Token gönderiliyor")
                chain.proceed(newRequest)
            }
            .build()
    }

    /**
     * Auth token generate et
     * Token: SHA256(timestamp + ":" + SECRET)
     */
    private fun generateAuthToken(): Pair<String, String> {
        // Whole seconds since the epoch, e.g. 12,345,678 ms becomes "12345"; the same string is
        // hashed and sent as X-Timestamp, so both headers must come from one call.
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val input = "$timestamp:$SECRET_KEY"
        val hash = sha256(input)
        return Pair(hash, timestamp)
    }

    private fun sha256(input: String): String {
        val bytes = input.toByteArray(Charsets.UTF_8)
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters; %02x
        // prints a negative byte as its unsigned value.
        return digest.digest(bytes).joinToString("") { "%02x".format(it) }
    }

    /**
     * JSON'dan kanalları çek ve parse et
     */
    suspend fun getChannels(): Pair<List<PanelChannel>, List<String>> = withContext(Dispatchers.IO) {
        try {
            android.util.Log.d("GinikoSource", "🚀 Worker'dan çekiliyor: $GINIKO_JSON_URL")
            
            val request = Request.Builder()
                .url(GINIKO_JSON_URL)
                .build()
            
            val response = client.newCall(request).execute()
            
            // A non-2xx response is closed here and mapped to empty lists.
            if (!response.isSuccessful) {
                android.util.Log.e("GinikoSource", "HTTP Hatası: ${response.code}")
                response.close()
                return@withContext Pair(emptyList(), emptyList())
            }
            
            val json = response.body?.string()
            // Both a null and an empty body map to empty lists.
            if (json.isNullOrEmpty()) {
                android.util.Log.e("GinikoSource", "JSON boş")
                return@withContext Pair(emptyList(), emptyList())
            }
            
            val listType = object : TypeToken<List<Map<String, Any?>>>() {}.type
            // Each JSON object becomes a generic map, so fields below are read with casts and
            // missing or non-string top-level fields fall back to defaults.
            val items: List<Map<String, Any?>> = Gson().fromJson(json, listType)
            
            val channels = mutableListOf<PanelChannel>()
            val categories = mutableSetOf<String>()
            
            for (item in items) {
                // An item without a string name is skipped before its category is recorded; an
                // item lacking cat is filed under "Diğer".
                val name = item["name"] as? String ?: continue
                val logo = item["logo"] as? String ?: ""
                val xmlUrl = item["xmlUrl"] as? String ?: ""
                val stream = item["stream"] as? String ?: ""
                val cat = item["cat"] as? String ?: "Diğer"
                
                // Recorded before the URL check, so an item later skipped for having no URL still
                // contributes its category.
                categories.add(cat)
                
                // Headers - h objesi altında
                var userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64)"
                var referer: String? = null
                var lhdAgent: String? = null
                
                // UserAgent is tried before User-Agent, and the default desktop string stays when
                // neither is present.
                val h = item["h"] as? Map<String, Any?>
                if (h != null) {
                    userAgent = (h["UserAgent"] as String?) 
                        ?: (h["User-Agent"] as String?) 
                        ?: userAgent
                    referer = h["Referer"] as String?
                    lhdAgent = h["X-LHD-Agent"] as String?
                }
                
                // xmlUrl öncelikli, yoksa stream
                val finalUrl = if (xmlUrl.isNotEmpty()) xmlUrl else stream
                
                // xmlUrl wins whenever it is non-empty, e.g. an item with both keeps xmlUrl and
                // ignores stream; only when both are empty is the item skipped.
                if (finalUrl.isEmpty()) {
                    android.util.Log.w("GinikoSource", "⚠️ '$name' için stream URL yok")
                    continue
                }
                
                // Arguments are positional, so their order must match PanelChannel's constructor.
                val channel = PanelChannel(
                    name,
                    logo,
                    finalUrl,
                    cat,
                    userAgent,
                    lhdAgent,
                    referer
                )
                
                channels.add(channel)
            }
            
            android.util.Log.d("GinikoSource", "✅ ${channels.size} kanal yüklendi, ${categories.size} kategori")
            
            // Categories come from a set, so duplicates collapse, and are returned in natural
            // string order.
            return@withContext Pair(channels, categories.sorted())
            
        } catch (e: Exception) {
            android.util.Log.e("GinikoSource", "❌ Hata: ${e.message}", e)
            // Covers network failures and malformed JSON alike, logging the stack trace before
            // returning empty lists.
            return@withContext Pair(emptyList(), emptyList())
        }
    }
}
