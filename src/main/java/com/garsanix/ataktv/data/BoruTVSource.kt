/*
 * Fetches a channel list from a cloud endpoint, caches it in SharedPreferences for up to 48 hours,
 * and tags each channel with a category. Categories come from a name-to-group map, filled either
 * from a downloaded M3U reference file (also cached) or through updateCategoryMap, with keyword
 * fallbacks when no entry matches. Categories are fixed at parse time and stored with the cached
 * channels, so the reference map should be loaded before getChannels. A list parsed earlier keeps
 * its keyword categories until the cache expires or a forced refresh. Both suspend entry points do
 * their network and preference work on the IO dispatcher.
 */
package com.garsanix.ataktv.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.browse.PanelChannel
import com.garsanix.ataktv.utils.NetworkClient
import com.garsanix.ataktv.utils.SecurityHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

class BoruTVSource(private val context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Keys are trimmed, lower-cased channel names and values are group titles; parseReferenceM3U
     * and updateCategoryMap each replace the whole map.
     */
    private val channelCategoryMap = mutableMapOf<String, String>()
    private var referenceLoaded = false

    private val cloudEndpointUrl by lazy {
        SecurityHelper.getBoruEndpointFromNative()
    }

    private val secureAuthKey by lazy {
        SecurityHelper.getBoruTokenFromNative()
    }

    private val client by lazy {
        NetworkClient.safeClient.newBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    companion object {
        private const val TAG = "BoruTVSource"
        private const val CACHE_DURATION_HOURS = 48L
        private const val PREF_NAME = "borutv_cache"
        private const val KEY_CHANNELS_DATA = "borutv_channels_data"
        private const val KEY_CHANNELS_TIME = "borutv_channels_time"
        private const val KEY_REFERENCE_DATA = "borutv_reference_data"
        private const val KEY_REFERENCE_TIME = "borutv_reference_time"
        private const val REFERENCE_FILE_URL = "https://reference.example/?file=kanallar.txt"
    }

    /**
     * Tries an exact match first, then the first key in map iteration order that contains the name
     * or is contained in it, and finally a keyword check. Example: with key "trt spor", the name
     * "TRT Spor HD" lower-cases to "trt spor hd", which contains the key, so that key's group is
     * returned.
     */
    private fun findCategoryForChannel(channelName: String): String {
        val lowerName = channelName.trim().lowercase()
        channelCategoryMap[lowerName]?.let { return it }
        
        for ((key, category) in channelCategoryMap) {
            if (lowerName.contains(key) || key.contains(lowerName)) {
                return category
            }
        }
        
        // Keywords are tested in this order, so a name containing both "haber" and "spor" gets
        // "Ulusal Haber", and an unmatched name gets "Ulusal".
        return when {
            lowerName.contains("haber") -> "Ulusal Haber"
            lowerName.contains("spor") -> "Spor"
            lowerName.contains("dizi") || lowerName.contains("film") -> "Sinema ve Dizi"
            lowerName.contains("çocuk") -> "Çocuk & Eğitim"
            lowerName.contains("belgesel") -> "Belgesel"
            lowerName.contains("müzik") -> "Müzik"
            lowerName.contains("yabancı") -> "Yabancı"
            else -> "Ulusal"
        }
    }

    /**
     * Integer division truncates the age to whole hours, so an entry written 47 h 59 min ago
     * counts as 47 and is still valid. A missing timestamp reads as 0 and counts as invalid.
     */
    private fun isCacheValid(keyTime: String): Boolean {
        val cacheTime = prefs.getLong(keyTime, 0L)
        if (cacheTime == 0L) return false
        val ageHours = (System.currentTimeMillis() - cacheTime) / (1000 * 60 * 60)
        return ageHours < CACHE_DURATION_HOURS
    }

    private fun loadChannelsFromCache(): List<PanelChannel>? {
        val data = prefs.getString(KEY_CHANNELS_DATA, null)
        val cacheTime = prefs.getLong(KEY_CHANNELS_TIME, 0L)
        // Returns null when the data is missing or older than the cache window, and getChannels
        // treats null as a cache miss.
        if (data != null && cacheTime > 0 && isCacheValid(KEY_CHANNELS_TIME)) {
            val type = object : TypeToken<List<PanelChannel>>() {}.type
            return gson.fromJson(data, type)
        }
        return null
    }

    /**
     * Returns the stored text whatever its age; loadReferenceFile checks freshness itself and uses
     * this stale text in its fallbacks.
     */
    private fun loadReferenceFromCache(): String? {
        return prefs.getString(KEY_REFERENCE_DATA, null)
    }

    private fun saveChannelsToCache(channels: List<PanelChannel>) {
        val data = gson.toJson(channels)
        prefs.edit().apply {
            putString(KEY_CHANNELS_DATA, data)
            putLong(KEY_CHANNELS_TIME, System.currentTimeMillis())
            apply()
        }
    }

    private fun saveReferenceToCache(content: String) {
        prefs.edit().apply {
            putString(KEY_REFERENCE_DATA, content)
            putLong(KEY_REFERENCE_TIME, System.currentTimeMillis())
            apply()
        }
    }

    /**
     * Reads Data.AllChannels, uses the primary logo or else the secondary one, and keeps only
     * entries that have a non-empty StreamData.HlsStreamUrl. A parse error is logged and the
     * entries collected so far are returned, so a malformed entry partway through yields a partial
     * list.
     */
    private fun parseChannels(jsonString: String): List<PanelChannel> {
        val channelList = mutableListOf<PanelChannel>()
        try {
            val rootJson = JSONObject(jsonString)
            val dataObj = rootJson.optJSONObject("Data") ?: return channelList
            val channelsArray = dataObj.optJSONArray("AllChannels") ?: return channelList

            for (i in 0 until channelsArray.length()) {
                val chanObj = channelsArray.getJSONObject(i)
                val channelName = chanObj.optString("Name", "Kanal")
                val category = findCategoryForChannel(channelName)

                var logoUrl = chanObj.optString("PrimaryLogoImageUrl", "")
                if (logoUrl.isEmpty()) {
                    logoUrl = chanObj.optString("SecondaryLogoImageUrl", "")
                }

                var streamUrl = ""
                val streamDataObj = chanObj.optJSONObject("StreamData")
                if (streamDataObj != null) {
                    streamUrl = streamDataObj.optString("HlsStreamUrl", "")
                }

                if (streamUrl.isNotEmpty()) {
                    channelList.add(
                        PanelChannel(
                            name = channelName,
                            logoUrl = logoUrl,
                            streamUrl = streamUrl,
                            category = category,
                            userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64)",
                            referrer = secureAuthKey
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "JSON ayrıştırma hatası: ${e.message}", e)
        }
        return channelList
    }

    // Maps each lower-cased channel name to the group-title of its preceding #EXTINF line
    private fun parseReferenceM3U(content: String) {
        // An #EXTINF line sets the pending name and group. The next line not starting with "#"
        // commits the entry, and a blank line also counts. A missing group-title becomes "Diğer".
        // The name is the text after the last comma, so a line ending in a comma gives an empty
        // name and the entry is skipped.
        val lines = content.lines()
        channelCategoryMap.clear()
        var currentChannelName = ""
        var currentGroup = ""

        for (line in lines) {
            if (line.startsWith("#EXTINF:")) {
                val groupMatch = Regex("group-title=\"([^\"]*)\"").find(line)
                currentGroup = groupMatch?.groupValues?.get(1) ?: "Diğer"
                val nameMatch = Regex(",([^,]+)$").find(line)
                currentChannelName = nameMatch?.groupValues?.get(1)?.trim() ?: ""
            } else if (currentChannelName.isNotEmpty() && !line.startsWith("#")) {
                val cleanName = currentChannelName.trim().lowercase()
                channelCategoryMap[cleanName] = currentGroup
                currentChannelName = ""
            }
        }
    }

    /**
     * Serves the fresh cache first unless forceRefresh is set, then tries the network. On an HTTP
     * error, an empty body or an exception, it falls back to the cache, which must still be within
     * 48 hours, or else to an empty list. A response that parses to nothing returns an empty list
     * and leaves the old cache in place.
     */
    suspend fun getChannels(forceRefresh: Boolean = false): List<PanelChannel> = withContext(Dispatchers.IO) {
        try {
            if (!forceRefresh) {
                val cached = loadChannelsFromCache()
                if (cached != null && cached.isNotEmpty()) return@withContext cached
            }

            val request = Request.Builder()
                .url(cloudEndpointUrl)
                .header("Authorization", secureAuthKey)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
                .build()

            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                Log.e(TAG, "HTTP Hatası: ${response.code}")
                response.close()
                return@withContext loadChannelsFromCache() ?: emptyList()
            }

            val body = response.body?.string() ?: ""
            if (body.isEmpty()) return@withContext loadChannelsFromCache() ?: emptyList()

            val parsed = parseChannels(body)
            if (parsed.isNotEmpty()) saveChannelsToCache(parsed)
            return@withContext parsed
        } catch (e: Exception) {
            Log.e(TAG, "Kanal yükleme hatası: ${e.message}", e)
            return@withContext loadChannelsFromCache() ?: emptyList()
        }
    }

    /**
     * Returns true when the map was filled from any source. It tries the fresh cache first, then
     * the network (saving the body), then cached text of any age. It returns false only when all
     * three fail.
     */
    suspend fun loadReferenceFile(): Boolean = withContext(Dispatchers.IO) {
        try {
            if (isCacheValid(KEY_REFERENCE_TIME)) {
                val cached = loadReferenceFromCache()
                if (!cached.isNullOrEmpty()) {
                    parseReferenceM3U(cached)
                    referenceLoaded = true
                    return@withContext true
                }
            }

            val request = Request.Builder()
                .url(REFERENCE_FILE_URL)
                .header("User-Agent", "AtakTV-Android/1.0")
                .build()

            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val body = response.body?.string()
                if (!body.isNullOrEmpty()) {
                    saveReferenceToCache(body)
                    parseReferenceM3U(body)
                    referenceLoaded = true
                    return@withContext true
                }
            }
            response.close()
            val fallback = loadReferenceFromCache()
            if (!fallback.isNullOrEmpty()) {
                parseReferenceM3U(fallback)
                referenceLoaded = true
                return@withContext true
            }
        } catch (e: Exception) {
            Log.e(TAG, "Referans dosyası yüklenemedi: ${e.message}")
            val fallback = loadReferenceFromCache()
            if (!fallback.isNullOrEmpty()) {
                parseReferenceM3U(fallback)
                referenceLoaded = true
                return@withContext true
            }
        }
        return@withContext false
    }

    /**
     * Channels that were already parsed or cached keep the categories they were given.
     */
    fun updateCategoryMap(categoryMap: Map<String, String>) {
        channelCategoryMap.clear()
        channelCategoryMap.putAll(categoryMap)
        referenceLoaded = true
    }
}
