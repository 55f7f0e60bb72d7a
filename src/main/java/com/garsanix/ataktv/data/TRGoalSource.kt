/*
 * Downloads a JSON channel list over HTTP and turns each usable item into a PanelChannel.
 * getChannels runs the blocking call on the IO dispatcher, and the lazily built client's
 * interceptor stamps each request with a seconds timestamp and a SHA-256 token made from that
 * timestamp and SECRET_KEY. The body then goes to parseJsonContent. A failed status, an empty body
 * or a thrown exception yields an empty list, while a parse failure keeps whatever channels were
 * built before it.
 */
package com.garsanix.ataktv.data

import android.content.Context
import app.browse.PanelChannel
import com.garsanix.ataktv.utils.NetworkClient
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class TRGoalSource(private val context: Context) {

    private val TRGOAL_JSON_URL = "https://channels.example/?file=trgoals_data.json"
    private val SECRET_KEY = "YOUR_SECRET_KEY"

    // Lazy client - her isteğe token başlıklarını ekleyen interceptor ile
    private val client: OkHttpClient by lazy {
        // Built from safeClient's builder so its configuration carries over, with 30 s timeouts
        // and the token interceptor added; it is created on the first getChannels call.
        NetworkClient.safeClient
            .newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val original = chain.request()

                // Computed inside the interceptor, so every request gets a timestamp from when it
                // is sent rather than from when the client was built.
                val (token, timestampSeconds) = generateAuthToken()

                // header() replaces any existing value of the same name, so these three always
                // override what the caller set.
                val request = original.newBuilder()
                    .header("User-Agent", "okhttp/4.12.0")
                    .header("X-Auth-Token", token)
                    .header("X-Timestamp", timestampSeconds)
                    .build()

                android.util.Log.d("TRGoalSource", "📤 Token gönderiliyor")
                chain.proceed(request)
            }
            .build()
    }

    // Token üretici: "zaman:anahtar" metninin SHA-256 özeti ve saniye cinsinden zaman
    private fun generateAuthToken(): Pair<String, String> {
        // Whole seconds since the epoch as a decimal string; for example 1234567 ms becomes
        // "1234".
        val timestampSeconds = (System.currentTimeMillis() / 1000).toString()
        // The same timestamp string is both hashed here and sent as X-Timestamp, so the two
        // headers always describe the same instant.
        val input = "$timestampSeconds:$SECRET_KEY"
        val hash = input.sha256()
        return Pair(hash, timestampSeconds)
    }

    private fun String.sha256(): String {
        val bytes = toByteArray(Charsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(bytes)
        // Each byte becomes two lowercase hex digits, with negative bytes formatted as unsigned
        // (-1 gives "ff"), so the token is always 64 characters.
        return hash.joinToString("") { "%02x".format(it) }
    }

    /**
     * Expects the shape {"list":{"item":[...]}}; a missing "list" or "item" returns an empty list
     * instead of throwing.
     */
    private fun parseJsonContent(content: String): MutableList<PanelChannel> {
        val channels = mutableListOf<PanelChannel>()

        try {
            val rootJson = JSONObject(content)
            val listObj = rootJson.optJSONObject("list")

            if (listObj == null) {
                android.util.Log.e("TRGoalSource", "❌ 'list' anahtarı bulunamadı")
                return channels
            }

            val itemsArray = listObj.optJSONArray("item")
            if (itemsArray == null) {
                android.util.Log.e("TRGoalSource", "❌ 'item' dizisi bulunamadı")
                return channels
            }

            android.util.Log.d("TRGoalSource", "📊 Toplam ${itemsArray.length()} kanal bulundu")

            for (i in 0 until itemsArray.length()) {
                val obj = itemsArray.getJSONObject(i)

                // "title" wins when non-empty, else "name"; the URL uses the same fallback from
                // "media_url" to "url", and an item lacking either is skipped.
                val name = obj.optString("title", "").takeIf { it.isNotEmpty() }
                    ?: obj.optString("name", "")

                val mediaUrl = obj.optString("media_url", "").takeIf { it.isNotEmpty() }
                    ?: obj.optString("url", "")

                if (name.isEmpty() || mediaUrl.isEmpty()) {
                    android.util.Log.d("TRGoalSource", "⏭ Kanal atlandı: ad veya URL boş")
                    continue
                }

                // Header'ları al
                val headers = mutableMapOf<String, String>()
                // Header pairs are numbered h1Key/h1Val, h2Key/h2Val and so on; scanning stops at
                // the first index missing either field.
                var index = 1
                while (true) {
                    val keyKey = "h${index}Key"
                    val valKey = "h${index}Val"

                    if (obj.has(keyKey) && obj.has(valKey)) {
                        val key = obj.optString(keyKey, "")
                        val value = obj.optString(valKey, "")

                        // Empty or "0" pairs are dropped but scanning continues; for example, if
                        // h2Key is "0" and h4 is absent, only h1 and h3 are kept.
                        if (key.isNotEmpty() && value.isNotEmpty() && key != "0" && value != "0") {
                            headers[key] = value
                            android.util.Log.d("TRGoalSource", "📋 Header: $key")
                        }
                        index++
                    } else {
                        break
                    }
                }

                // Lookups are case-sensitive, so only these exact spellings are found; without
                // one, a desktop browser user agent is used.
                val userAgent = headers["User-Agent"] ?: headers["user-agent"]
                ?: "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36"
                val referer = headers["referer"] ?: headers["Referer"]
                val authorization = headers["Authorization"] ?: headers["authorization"]

                // The strings "null" and "[]" count as no group, falling back to "TRGoal".
                val category = obj.optString("group", "").takeIf { it.isNotEmpty() && it != "null" && it != "[]" } ?: "TRGoal"
                val logoUrl = obj.optString("thumb_square", "").takeIf { it.isNotEmpty() && it != "null" } ?: ""

                // Diğer header'ları customHeaders olarak ekle (Authorization, User-Agent ve Referer hariç)
                val filteredHeaders = headers.filterKeys {
                    // Compared in lowercase, so these three headers are left out of extraHeaders
                    // in any casing.
                    it.lowercase() !in listOf("authorization", "user-agent", "referer")
                }

                android.util.Log.d("TRGoalSource", "📺 Kanal: $name, URL: $mediaUrl, Kategori: $category")

                channels.add(
                    PanelChannel(
                        name = name,
                        logoUrl = logoUrl,
                        streamUrl = mediaUrl,
                        category = category,
                        userAgent = userAgent,
                        authorization = authorization,
                        referrer = referer,
                        extraHeaders = filteredHeaders.toMutableMap()
                    )
                )
            }

        } catch (e: Exception) {
            // A malformed item, such as a non-object entry in "item", lands here and the loop
            // stops, returning the channels added so far.
            android.util.Log.e("TRGoalSource", "JSON ayrıştırma hatası: ${e.message}", e)
        }

        return channels
    }

    /**
     * execute() blocks the thread, which is why the call runs on Dispatchers.IO.
     */
    suspend fun getChannels(): List<PanelChannel> = withContext(Dispatchers.IO) {
        try {
            android.util.Log.d("TRGoalSource", "🚀 Worker'dan JSON çekiliyor: $TRGOAL_JSON_URL")

            val request = Request.Builder().url(TRGOAL_JSON_URL).build()
            val response = client.newCall(request).execute()

            if (!response.isSuccessful) {
                android.util.Log.e("TRGoalSource", "HTTP Hatası: ${response.code}")
                // Closed explicitly because the body is not read on this path.
                response.close()
                return@withContext emptyList()
            }

            // A null or empty body is treated the same as a failed request.
            val jsonContent = response.body?.string()
            if (jsonContent.isNullOrEmpty()) {
                android.util.Log.e("TRGoalSource", "JSON içeriği boş")
                return@withContext emptyList()
            }

            val channels = parseJsonContent(jsonContent)
            android.util.Log.d("TRGoalSource", "✅ ${channels.size} kanal yüklendi")
            channels

        } catch (e: Exception) {
            android.util.Log.e("TRGoalSource", "❌ Hata: ${e.message}", e)
            emptyList()
        }
    }
}
