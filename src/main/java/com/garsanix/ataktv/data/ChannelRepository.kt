/*
 * Downloads M3U playlists for live TV, radio, movies and series, parses them into Channel lists
 * with their sorted distinct category names, and keeps the results in process-wide caches held in
 * the companion object. Every playlist request goes through one lazily built OkHttp client whose
 * interceptor adds a SHA-256 token and the Unix timestamp it was computed from. loadMedia handles
 * live TV and, for type 1, appends radio; loadVodMedia handles movies and series. Both answer from
 * cache when it is filled and return two empty lists on an exception. The clear functions empty
 * the caches so the next load fetches again.
 */
package com.garsanix.ataktv.data

import android.content.Context
import android.util.Log
import app.channels.Channel
import com.garsanix.ataktv.utils.NetworkClient
import com.garsanix.ataktv.utils.PreferencesManager
import com.garsanix.ataktv.utils.TmdbApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.security.MessageDigest

class ChannelRepository(private val context: Context) {
    private val LIVE_URL = "https://m3u.example/?file=live.m3u"
    private val MOVIES_URL = "https://m3u.example/?file=movies.m3u"
    private val SERIES_URL = "https://m3u.example/?file=series.m3u"
    private val RADIO_URL = "https://m3u.example/?file=radio.m3u"
    
    // Sunucudaki anahtarla aynı olmalı
    private val SECRET_KEY = "YOUR_SECRET_KEY"
    
    /**
     * Created on first use; it is only touched when a live list gets cached.
     */
    private val prefsManager by lazy { PreferencesManager(context) }
    private val tmdbApi by lazy { TmdbApiService(context) }

    // ==========================================================
    // GÜVENLİK TOKEN ÜRETME
    // ==========================================================
    private fun generateAuthToken(): Pair<String, String> {
        // The timestamp is in whole seconds, so 12345678 ms becomes "12345".
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val hash = sha256("$timestamp:$SECRET_KEY")
        
        // The hash comes first and the timestamp second, the order the interceptor destructures.
        return Pair(hash, timestamp)
    }
    
    // ==========================================================
    // OKHTTP CLIENT - Token ekleme
    // ==========================================================
    private val client: OkHttpClient by lazy {
        // Built from the shared NetworkClient client, so its settings are kept and only this
        // interceptor is added.
        NetworkClient.safeClient.newBuilder()
            .addInterceptor { chain ->
                val original = chain.request()
                // A new token is computed for each request, so every call carries the current
                // second rather than the time the client was built.
                val (token, timestamp) = generateAuthToken()
                val request = original.newBuilder()
                    .header("User-Agent", "okhttp/4.12.0")
                    .header("X-Auth-Token", token)
                    .header("X-Timestamp", timestamp)
                    .build()
                chain.proceed(request)
            }
            .build()
    }

    /**
     * Works as a small state machine: an #EXTINF line stores pending metadata, and the next line
     * starting with "http" turns it into a Channel. Any other line is ignored.
     */
    private fun parseM3uContent(content: String, mediaType: Int): List<Channel> {
        val channels = mutableListOf<Channel>()
        var currentName = ""
        var currentLogo = ""
        var currentId = ""
        var currentCategory = "Genel"

        content.lines().forEach { line ->
            if (line.startsWith("#EXTINF:")) {
                // Category, logo and id are not cleared after a channel is emitted, but each
                // #EXTINF line overwrites all three. A missing group-title falls back to "Genel".
                currentCategory = Regex("group-title=\"([^\"]*)\"").find(line)?.groupValues?.get(1) ?: "Genel"
                currentLogo = Regex("tvg-logo=\"([^\"]*)\"").find(line)?.groupValues?.get(1) ?: ""
                currentId = Regex("tvg-id=\"([^\"]*)\"").find(line)?.groupValues?.get(1) ?: ""
                
                // The name is everything after the first comma that has text behind it. For
                // `#EXTINF:-1 tvg-id="a",News HD` this gives "News HD". A comma inside an
                // attribute value shifts the start of the name. A name made only of spaces trims
                // to empty, and that entry is skipped.
                currentName = Regex(",\\s*(.+)$").find(line)?.groupValues?.get(1)?.trim() ?: ""
            } else if (line.startsWith("http") && currentName.isNotEmpty()) {
                // Eğer içinde tmdb= varsa, sadece ismi al, o kısmı temizleyelim
                val displayName = if (currentName.contains("tmdb=")) {
                    // For "Film Adı - tmdb=123" the split keeps "Film Adı - ", trim gives "Film
                    // Adı -", and the regex strips the trailing " -", leaving "Film Adı".
                    currentName.split("tmdb=")[0].trim().replace(Regex("[-_ ]+$"), "")
                } else {
                    currentName
                }
                
                channels.add(Channel(
                    name = displayName,
                    url = line.trim(),
                    category = currentCategory,
                    logoUrl = currentLogo,
                    epgId = currentId,
                    streamType = mediaType
                ))
                // Clearing the name means a second URL line without a new #EXTINF produces no
                // channel.
                currentName = ""
            }
        }
        return channels
    }

    // ==========================================================
    // SHA-256 YARDIMCI FONKSİYONU
    // ==========================================================
    private fun sha256(input: String): String {
        val bytes = input.toByteArray()
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each digest byte becomes two lowercase hex digits, giving a 64-character string.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * TEK FİLM DETAYINI TMDB'DEN TEKRAR ÇEK
     */
    suspend fun fetchSingleMovieDetails(movieName: String): Channel? {
        return withContext(Dispatchers.IO) {
            try {
                // Passes 2, the same code loadVodMedia uses for movies. Errors are logged and
                // turned into null, so callers see a failure the same way as no result.
                tmdbApi.fetchMovieDetails(movieName, 2)
            } catch (e: Exception) {
                Log.e("ChannelRepository", "Film detay hatası: ${e.message}")
                null
            }
        }
    }

    // ==========================================================
    // TEK DİZİ DETAYINI TMDB'DEN TEKRAR ÇEK
    // ==========================================================
    suspend fun fetchSingleTvSeriesDetails(seriesName: String, tmdbId: String?): Channel? {
        return withContext(Dispatchers.IO) {
            try {
                // The id may be null and is passed through unchanged.
                tmdbApi.fetchTvSeriesDetails(seriesName, tmdbId)
            } catch (e: Exception) {
                Log.e("ChannelRepository", "Dizi detay hatası: ${e.message}")
                null
            }
        }
    }

    /**
     * The live playlist is fetched for any mediaType and its entries are tagged with that type.
     * However, radio is appended, and the cache is read and written, only when the type is 1.
     */
    suspend fun loadMedia(mediaType: Int): Pair<List<Channel>, List<String>> {
        return withContext(Dispatchers.IO) {
            if (mediaType == 1 && cachedLiveChannels != null) {
                Log.d("ChannelRepository", "📦 Canlı TV önbellekten")
                // The categories are recomputed from the cached list on every cache hit.
                val categories = cachedLiveChannels!!.map { it.category }.distinct().sorted()
                return@withContext Pair(cachedLiveChannels!!, categories)
            }
            val allChannels = mutableListOf<Channel>()

            try {
                Log.d("ChannelRepository", "🚀 CANLI TV çekiliyor")
                val request = Request.Builder().url(LIVE_URL).get().build()
                // This is a blocking call, which is why the whole body runs on Dispatchers.IO.
                val response = client.newCall(request).execute()

                // A failed live request does not stop the radio request, so the result can hold
                // radio alone.
                if (response.isSuccessful) {
                    val content = response.body?.string() ?: ""
                    if (content.isNotEmpty()) {
                        val parsedList = parseM3uContent(content, mediaType)
                        allChannels.addAll(parsedList)
                        Log.d("ChannelRepository", "✅ ${parsedList.size} canlı TV")
                    }
                } else {
                    Log.e("ChannelRepository", "TV HTTP: ${response.code}")
                    response.close()
                }

                if (mediaType == 1) {
                    Log.d("ChannelRepository", "🚀 RADYO çekiliyor")
                    val radioRequest = Request.Builder().url(RADIO_URL).get().build()
                    val radioResponse = client.newCall(radioRequest).execute()
                    if (radioResponse.isSuccessful) {
                        val radioContent = radioResponse.body?.string() ?: ""
                        if (radioContent.isNotEmpty()) {
                            // Radio entries get stream type 4, and each one is put in the "RADYO"
                            // category whatever its group-title says.
                            val radioChannels = parseM3uContent(radioContent, 4).map { it.copy(category = "RADYO") }
                            allChannels.addAll(radioChannels)
                            Log.d("ChannelRepository", "✅ ${radioChannels.size} radyo")
                        }
                    } else {
                        Log.e("ChannelRepository", "Radyo HTTP: ${radioResponse.code}")
                        radioResponse.close()
                    }
                }

                val categories = allChannels.map { it.category }.distinct().sorted()

                // A list without live channels (failed or empty live playlist) is not cached.
                if (mediaType == 1 && allChannels.any { it.streamType != 4 }) {
                    cachedLiveChannels = allChannels.toList()
                    // The update time is stored only when the list is actually cached.
                    prefsManager.saveLastM3UUpdateTime(System.currentTimeMillis())
                }

                // The caller gets the mutable list, while the cache holds a separate copy made by
                // toList.
                Pair(allChannels, categories)
            } catch (e: Exception) {
                Log.e("ChannelRepository", "❌ Hata: ${e.message}")
                // An exception from either request also discards live channels already parsed.
                Pair(emptyList(), emptyList())
            }
        }
    }

    suspend fun loadVodMedia(mediaType: Int): Pair<List<Channel>, List<String>> {
        return withContext(Dispatchers.IO) {
            // Types other than 2 and 3 never hit the cache.
            val cached = when (mediaType) {
                2 -> cachedMovies
                3 -> cachedSeries
                else -> null
            }
            if (cached != null) {
                Log.d("ChannelRepository", "📦 VOD önbellekten: mediaType=$mediaType")
                val categories = cached.map { it.category }.distinct().sorted()
                return@withContext Pair(cached, categories)
            }

            try {
                // Any type other than 2 fetches the series playlist, including type 1.
                val url = if (mediaType == 2) MOVIES_URL else SERIES_URL
                val request = Request.Builder().url(url).get().build()
                val response = client.newCall(request).execute()

                if (!response.isSuccessful) {
                    Log.e("ChannelRepository", "VOD HTTP: ${response.code}")
                    response.close()
                    // A failed status returns empty lists and leaves the cache untouched.
                    return@withContext Pair(emptyList(), emptyList())
                }

                // A missing or empty body produces an empty list, which is not cached, so the next
                // load asks again.
                val content = response.body?.string() ?: ""
                val vodChannels = parseM3uContent(content, mediaType)
                val categories = vodChannels.map { it.category }.distinct().sorted()

                // Only types 2 and 3 are stored, so other types refetch on every call.
                if (vodChannels.isNotEmpty()) when (mediaType) {
                    2 -> cachedMovies = vodChannels
                    3 -> cachedSeries = vodChannels
                }

                Pair(vodChannels, categories)
            } catch (e: Exception) {
                Log.e("ChannelRepository", "❌ Hata: ${e.message}")
                Pair(emptyList(), emptyList())
            }
        }
    }
    
    companion object {
        @Volatile
        var cachedLiveChannels: List<Channel>? = null

        @Volatile
        var cachedMovies: List<Channel>? = null

        @Volatile
        var cachedSeries: List<Channel>? = null

        /**
         * After this, each load type goes back to the network once.
         */
        fun clearAllCaches() {
            cachedLiveChannels = null
            cachedMovies = null
            cachedSeries = null
            Log.d("ChannelRepository", "✅ Tüm önbellekler temizlendi")
        }

        fun clearLiveCache() {
            cachedLiveChannels = null
            Log.d("ChannelRepository", "✅ Canlı TV önbelleği temizlendi")
        }

        /**
         * Types other than 2 and 3 change nothing but are still logged.
         */
        fun clearVodCache(mediaType: Int) {
            when (mediaType) {
                2 -> cachedMovies = null
                3 -> cachedSeries = null
            }
            Log.d("ChannelRepository", "✅ VOD önbelleği temizlendi: mediaType=$mediaType")
        }
    }
}
