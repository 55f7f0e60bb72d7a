/*
 * Fetches a category index, per-category series lists and per-series details over HTTP with
 * OkHttp, parses them with Gson, and keeps each result in one SharedPreferences file next to a
 * millisecond timestamp that counts as fresh for 24 hours. getCategories is the root: getAllSeries
 * and findSeriesInAllCategories walk its categories, skipping the TÜMÜ entry it prepends, and
 * either call getSeriesList or fetch each detailUrl. The public suspend methods switch to
 * Dispatchers.IO, where the blocking execute() calls run. When a request fails, most paths fall
 * back to stored JSON, and caught exceptions end in an empty list or null instead of propagating.
 */
package com.garsanix.ataktv.data

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Every method shares one preference store, so clearAllCache wipes the categories, the merged
 * list, each list and each detail together.
 */
class SeriesRepository(private val context: Context) {

    /**
     * Returns a JSON array of CategoryIndex entries, which getCategories fetches and parses.
     */
    private val INDEX_URL = "https://series-data.example/index.json"
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; the cache reads accept an entry while its age is below
     * this.
     */
    private val CACHE_DURATION = 24 * 60 * 60 * 1000L // 24 saat

    /**
     * A single private file holds every key: fixed keys for the categories and the merged list,
     * and hash-derived keys for each list and each detail.
     */
    private val prefs = context.getSharedPreferences("series_cache", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * The 30-second connect and read timeouts bound each blocking execute() call, and a timeout
     * exception lands in the caller's catch.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    companion object {
        private const val TAG = "SeriesRepository"
        // Keys for the merged list that getAllSeries builds, kept apart from the per-category list
        // entries.
        private const val KEY_ALL_SERIES = "cached_all_series"
        private const val KEY_ALL_SERIES_TIME = "cached_all_series_time"
    }

    /**
     * Returns null both when nothing is stored and when the entry is stale; a missing time reads
     * as 0, so its age equals the current epoch time, far over the limit.
     */
    private fun getCachedAllSeries(): List<SeriesItem>? {
        val json = prefs.getString(KEY_ALL_SERIES, null)
        val timestamp = prefs.getLong(KEY_ALL_SERIES_TIME, 0)

        return if (json != null && System.currentTimeMillis() - timestamp < CACHE_DURATION) {
            gson.fromJson(json, object : TypeToken<List<SeriesItem>>() {}.type)
        } else null
    }

    /**
     * JSON and time are written through one editor so they are committed together; apply()
     * persists asynchronously and returns at once.
     */
    private fun saveAllSeriesToCache(series: List<SeriesItem>) {
        val json = gson.toJson(series)
        prefs.edit()
            .putString(KEY_ALL_SERIES, json)
            .putLong(KEY_ALL_SERIES_TIME, System.currentTimeMillis())
            .apply()
        Log.d(TAG, "📦 Tüm diziler cache'e kaydedildi (${series.size} dizi)")
    }

    // TÜM DİZİLERİ TEK LİSTEDE GETİR
    suspend fun getAllSeries(forceRefresh: Boolean = false): List<SeriesItem> = withContext(Dispatchers.IO) {
        // Builds the merged list from getCategories and then getSeriesList for each category;
        // forceRefresh is passed down, so a forced call also refetches every category and list.
        try {
            // 1. Cache'den döndür
            if (!forceRefresh) {
                // A fresh merged list skips every per-category read.
                val cachedAll = getCachedAllSeries()
                if (cachedAll != null) {
                    Log.d(TAG, "✅ Tüm diziler cache'den yüklendi: ${cachedAll.size} dizi")
                    return@withContext cachedAll
                }
            }

            // 2. İnternetten yükle
            Log.d(TAG, "🔄 Tüm diziler internetten yükleniyor...")
            // Önce kategorileri al
            val categories = getCategories(forceRefresh).filter { it.name != "TÜMÜ" }
            Log.d(TAG, "Taranacak kategori sayısı: ${categories.size}")

            // Tüm kategorilerdeki dizileri topla
            val allSeries = mutableListOf<SeriesItem>()
            // Each category has its own try, so one failing URL drops only its series;
            // getSeriesList also returns an empty list on its own errors.
            for (category in categories) {
                try {
                    val series = getSeriesList(category.indexUrl, forceRefresh)
                    Log.d(TAG, "📁 ${category.name}: ${series.size} dizi")
                    allSeries.addAll(series)
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Kategori hatası: ${category.name}", e)
                }
            }

            // Tekrarları filtrele (aynı ID'li diziler)
            val uniqueSeries = allSeries.distinctBy { it.id }

            // Cache'e kaydet; an empty result (no network) is not kept as valid
            if (uniqueSeries.isNotEmpty()) saveAllSeriesToCache(uniqueSeries)

            Log.d(TAG, "✅ Tüm diziler toplam: ${uniqueSeries.size} (tekilleştirilmiş)")
            // distinctBy keeps the first item seen for each id, in category order; e.g. ids a,b in
            // one category and b,c in the next give a,b,c.
            uniqueSeries
        } catch (e: Exception) {
            // Falls back to the merged list only if it is still fresh; otherwise the caller gets
            // an empty list.
            Log.e(TAG, "❌ getAllSeries Hata: ${e.message}", e)
            // Hata durumunda cache'den dön
            getCachedAllSeries() ?: emptyList()
        }
    }

    // CACHE DURUMUNU GÖSTER
    fun getCacheInfo(): String {
        // Ages are whole minutes by integer division; e.g. a time stored 5,430,000 ms ago gives
        // 5430 s, then 90 minutes. A missing time reads 0 and prints Yok.
        val catTimestamp = prefs.getLong("cached_categories_time", 0)
        val allSeriesTimestamp = prefs.getLong(KEY_ALL_SERIES_TIME, 0)
        val currentTime = System.currentTimeMillis()

        // trimIndent strips the shared leading indentation, so each line of the report starts at
        // column zero.
        return """
            Kategoriler: ${if (catTimestamp > 0) "${(currentTime - catTimestamp) / 1000 / 60} dakika önce" else "Yok"}
            Tüm Diziler: ${if (allSeriesTimestamp > 0) "${(currentTime - allSeriesTimestamp) / 1000 / 60} dakika önce" else "Yok"}
            Cache Süresi: 24 saat
        """.trimIndent()
    }

    // Cache'i tamamen temizle
    fun clearAllCache() {
        // clear() drops every key in series_cache, including the hash-keyed list and detail
        // entries, not only the two fixed caches.
        prefs.edit().clear().apply()
        Log.d(TAG, "🗑️ Tüm cache temizlendi")
    }

    // İlgili dizi ID'si için tüm kategorilerde ara
    private suspend fun findSeriesInAllCategories(seriesId: String, forceRefresh: Boolean = false): Series? {
        // Visits categories in index order and returns the first match; stored detail entries are
        // read here without checking their time.
        return try {
            val categories = getCategories(forceRefresh).filter { it.name != "TÜMÜ" }

            for (category in categories) {
                try {
                    // Uses the same key shape as getSeriesDetail, so an entry stored there for
                    // this category's detailUrl is reused here.
                    val cacheKey = "series_detail_${category.detailUrl.hashCode()}_$seriesId"
                    val cachedJson = prefs.getString(cacheKey, null)

                    if (cachedJson != null) {
                        val series = gson.fromJson(cachedJson, Series::class.java)
                        if (series.id == seriesId) {
                            Log.d(TAG, "✅ Dizi cache'den bulundu: ${series.name} (${category.name})")
                            return series
                        }
                    }

                    // İnternetten ara
                    if (forceRefresh || cachedJson == null) {
                        // Fetches only when forced or when nothing is stored; a stored entry with
                        // another id moves on to the next category without a request.
                        val request = Request.Builder()
                            .url(category.detailUrl)
                            .header("User-Agent", "AtakTV-Android/1.0")
                            .build()

                        val response = client.newCall(request).execute()
                        if (response.isSuccessful) {
                            val json = response.body?.string() ?: ""
                            if (json.isNotEmpty()) {
                                val seriesList: List<Series> = gson.fromJson(json, object : TypeToken<List<Series>>() {}.type)
                                val foundSeries = seriesList.find { it.id == seriesId }
                                if (foundSeries != null) {
                                    // Cache'e kaydet
                                    prefs.edit().putString(cacheKey, gson.toJson(foundSeries)).apply()
                                    Log.d(TAG, "✅ Dizi bulundu: ${foundSeries.name} (${category.name})")
                                    return foundSeries
                                }
                            }
                        }
                        response.close()
                    }
                } catch (e: Exception) {
                    // An error in one category, such as a timeout or malformed JSON, is logged and
                    // the loop goes on to the next.
                    Log.e(TAG, "Kategori aranırken hata: ${category.name}", e)
                }
            }

            Log.e(TAG, "❌ Dizi bulunamadı: ID=$seriesId")
            null
        } catch (e: Exception) {
            Log.e(TAG, "❌ findSeriesInAllCategories Hata: ${e.message}", e)
            null
        }
    }

    // Kategorileri getir, listenin başına TÜMÜ kategorisi eklenir
    suspend fun getCategories(forceRefresh: Boolean = false): List<CategoryIndex> = withContext(Dispatchers.IO) {
        // Prepends a TÜMÜ entry with empty URLs to every result except the empty-list fallbacks;
        // getSeriesList returns nothing for its empty indexUrl, and getSeriesDetail treats its
        // empty detailUrl as a search across categories.
        try {
            // 1. Cache kontrolü
            if (!forceRefresh) {
                val cachedCategories = getCachedCategories()
                if (cachedCategories != null) {
                    Log.d(TAG, "✅ Kategoriler cache'den yüklendi: ${cachedCategories.size} kategori")
                    return@withContext listOf(
                        CategoryIndex(
                            name = "TÜMÜ",
                            indexUrl = "",
                            logoUrl = "",
                            detailUrl = ""
                        )
                    ) + cachedCategories
                }
            }

            // 2. İnternetten yükle
            Log.d(TAG, "🔄 Kategoriler internetten yükleniyor...")
            val request = Request.Builder()
                .url(INDEX_URL)
                .header("User-Agent", "AtakTV-Android/1.0")
                .build()

            val response = client.newCall(request).execute()

            // On a failed status only a still-fresh cached copy is used, so a stale one yields an
            // empty list.
            if (!response.isSuccessful) {
                Log.e(TAG, "HTTP Hatası: ${response.code}")
                response.close()
                // Hata durumunda cache'den dön
                val cached = getCachedCategories()
                return@withContext if (cached != null) {
                    listOf(CategoryIndex("TÜMÜ", "", "", "")) + cached
                } else emptyList()
            }

            val json = response.body?.string() ?: ""
            // An empty body takes the same fresh-cache fallback as a failed status.
            if (json.isEmpty()) {
                val cached = getCachedCategories()
                return@withContext if (cached != null) {
                    listOf(CategoryIndex("TÜMÜ", "", "", "")) + cached
                } else emptyList()
            }

            // The parsed list is saved before TÜMÜ is added, so the cache holds only server
            // categories; e.g. 6 server entries are logged as 7.
            val categories = gson.fromJson<List<CategoryIndex>>(json, object : TypeToken<List<CategoryIndex>>() {}.type)

            // Cache'e kaydet
            saveCategoriesToCache(categories)

            val allCategory = CategoryIndex(
                name = "TÜMÜ",
                indexUrl = "",
                logoUrl = "",
                detailUrl = ""
            )

            Log.d(TAG, "✅ ${categories.size + 1} kategori yüklendi (TÜMÜ + ${categories.size})")
            return@withContext listOf(allCategory) + categories

        } catch (e: Exception) {
            // Network, timeout and JSON errors land here and get the same fresh-cache fallback.
            Log.e(TAG, "❌ getCategories Hata: ${e.message}", e)
            // Hata durumunda cache'den dön
            val cached = getCachedCategories()
            return@withContext if (cached != null) {
                listOf(CategoryIndex("TÜMÜ", "", "", "")) + cached
            } else emptyList()
        }
    }

    /**
     * Uses the same freshness rule as getCachedAllSeries; these literal keys are also read by
     * getCacheInfo and isCacheExpired.
     */
    private fun getCachedCategories(): List<CategoryIndex>? {
        val json = prefs.getString("cached_categories", null)
        val timestamp = prefs.getLong("cached_categories_time", 0)

        return if (json != null && System.currentTimeMillis() - timestamp < CACHE_DURATION) {
            gson.fromJson(json, object : TypeToken<List<CategoryIndex>>() {}.type)
        } else null
    }

    /**
     * Only categories from the server are passed here, never the TÜMÜ entry.
     */
    private fun saveCategoriesToCache(categories: List<CategoryIndex>) {
        val json = gson.toJson(categories)
        prefs.edit()
            .putString("cached_categories", json)
            .putLong("cached_categories_time", System.currentTimeMillis())
            .apply()
        Log.d(TAG, "📦 Kategoriler cache'e kaydedildi")
    }

    // Dizi detayını yükle ve cache'le
    suspend fun getSeriesDetail(detailUrl: String, seriesId: String, forceRefresh: Boolean = false): Series? = withContext(Dispatchers.IO) {
        // Resolves one series by matching its id in the JSON array at detailUrl; on a cache miss
        // the whole array is downloaded and parsed for that single id.
        try {
            // Eğer TÜMÜ kategorisi ise (detailUrl boş), tüm kategorilerde ara
            if (detailUrl.isEmpty()) {
                Log.d(TAG, "TÜMÜ kategorisi için detay URL'si yok, tüm kategorilerde ara")
                // An empty detailUrl comes from the TÜMÜ entry, so the search is handed to the
                // category walk.
                return@withContext findSeriesInAllCategories(seriesId, forceRefresh)
            }

            // Cache key: detailUrl + seriesId kombinasyonu
            val cacheKey = "series_detail_${detailUrl.hashCode()}_${seriesId}"
            // Keys combine the URL hash and the id, e.g. series_detail_<hash>_42, with its time
            // stored under the same key plus _time.
            val cacheTimeKey = "${cacheKey}_time"

            if (!forceRefresh) {
                // Cache'den yükle
                val cachedJson = prefs.getString(cacheKey, null)
                val timestamp = prefs.getLong(cacheTimeKey, 0)

                // A missing time reads 0, which makes the entry stale even if its JSON is present.
                if (cachedJson != null && System.currentTimeMillis() - timestamp < CACHE_DURATION) {
                    val cachedSeries = gson.fromJson(cachedJson, Series::class.java)
                    Log.d(TAG, "✅ Dizi detayı cache'den: ${cachedSeries.name}")
                    return@withContext cachedSeries
                }
            }

            // İnternetten yükle
            Log.d(TAG, "🔄 Dizi detayı internetten yükleniyor: $detailUrl")
            val request = Request.Builder()
                .url(detailUrl)
                .header("User-Agent", "AtakTV-Android/1.0")
                .build()

            val response = client.newCall(request).execute()

            // Unlike the fresh read above, this fallback ignores the stored time, so an old copy
            // is returned on an HTTP error.
            if (!response.isSuccessful) {
                Log.e(TAG, "HTTP Hatası: ${response.code}")
                response.close()
                // Cache'den dönmeyi dene
                val cachedJson = prefs.getString(cacheKey, null)
                return@withContext if (cachedJson != null) {
                    gson.fromJson(cachedJson, Series::class.java)
                } else null
            }

            val json = response.body?.string() ?: ""
            // An empty body returns null without consulting the cache.
            if (json.isEmpty()) return@withContext null

            val seriesList = gson.fromJson<List<Series>>(json, object : TypeToken<List<Series>>() {}.type)
            // find returns the first element with this id, or null when it is absent; a null
            // result is returned without being cached.
            val series = seriesList.find { it.id == seriesId }

            // Cache'e kaydet
            if (series != null) {
                prefs.edit()
                    .putString(cacheKey, gson.toJson(series))
                    .putLong(cacheTimeKey, System.currentTimeMillis())
                    .apply()
                // episodes may be null, in which case the log shows null instead of a count.
                Log.d(TAG, "✅ ${series.name}: ${series.episodes?.size} bölüm (cache'lendi)")
            }

            series
        } catch (e: Exception) {
            Log.e(TAG, "❌ getSeriesDetail Hata: ${e.message}", e)
            null
        }
    }

    // Cache kontrolü için yardımcı metod
    fun isCacheExpired(): Boolean {
        // Checks only the category timestamp; with none stored it reads 0, so the age is the full
        // epoch time and the result is true.
        val timestamp = prefs.getLong("cached_categories_time", 0)
        return (System.currentTimeMillis() - timestamp) > CACHE_DURATION
    }

    // Series listesini yükle ve cache'le
    suspend fun getSeriesList(indexUrl: String, forceRefresh: Boolean = false): List<SeriesItem> = withContext(Dispatchers.IO) {
        // An empty indexUrl, as on the TÜMÜ entry, returns an empty list without a request.
        try {
            if (indexUrl.isEmpty()) {
                return@withContext emptyList()
            }

            // Cache key: indexUrl'in hash'i
            val cacheKey = "series_list_${indexUrl.hashCode()}"
            // The key is derived only from the URL, so every caller asking for the same indexUrl
            // shares one entry and one timestamp.
            val cacheTimeKey = "${cacheKey}_time"

            if (!forceRefresh) {
                // Cache'den yükle
                val cachedJson = prefs.getString(cacheKey, null)
                val timestamp = prefs.getLong(cacheTimeKey, 0)

                // A fresh entry is parsed from the stored JSON, with no network access.
                if (cachedJson != null && System.currentTimeMillis() - timestamp < CACHE_DURATION) {
                    val cachedSeriesList = gson.fromJson<List<SeriesItem>>(
                        cachedJson,
                        object : TypeToken<List<SeriesItem>>() {}.type
                    )
                    Log.d(TAG, "✅ Dizi listesi cache'den: ${cachedSeriesList.size} dizi")
                    return@withContext cachedSeriesList
                }
            }

            // İnternetten yükle
            Log.d(TAG, "🔄 Dizi listesi internetten yükleniyor: $indexUrl")
            val request = Request.Builder()
                .url(indexUrl)
                .header("User-Agent", "AtakTV-Android/1.0")
                .build()

            val response = client.newCall(request).execute()

            // On an HTTP error the stored list is returned whatever its age; with nothing stored
            // the result is empty.
            if (!response.isSuccessful) {
                Log.e(TAG, "HTTP Hatası: ${response.code} - $indexUrl")
                response.close()
                // Cache'den yüklemeyi dene
                val cachedJson = prefs.getString(cacheKey, null)
                return@withContext if (cachedJson != null) {
                    gson.fromJson<List<SeriesItem>>(
                        cachedJson,
                        object : TypeToken<List<SeriesItem>>() {}.type
                    )
                } else emptyList()
            }

            val json = response.body?.string() ?: ""
            // An empty body returns an empty list and leaves any stored entry untouched.
            if (json.isEmpty()) return@withContext emptyList()

            // Parsing comes before caching, so a body that is not a JSON array throws into the
            // catch and is not stored; the raw body, not a re-serialised list, is what gets saved.
            val list = gson.fromJson<List<SeriesItem>>(
                json,
                object : TypeToken<List<SeriesItem>>() {}.type
            )

            // Cache'e kaydet
            prefs.edit()
                .putString(cacheKey, json)
                .putLong(cacheTimeKey, System.currentTimeMillis())
                .apply()

            Log.d(TAG, "✅ ${list.size} dizi yüklendi ve cache'lendi")
            return@withContext list

        } catch (e: Exception) {
            // Any exception, including the timeouts and parse errors above, is logged and ends in
            // an empty list.
            Log.e(TAG, "❌ getSeriesList Hata: ${e.message}", e)
            return@withContext emptyList()
        }
    }
}
