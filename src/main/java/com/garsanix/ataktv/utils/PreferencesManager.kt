/*
 * Wraps one private shared-preferences file for playback state: last channel, per-URL resume
 * points, a recently watched list, favorites, VOD caches and a cached M3U body with its update
 * time. Lists of Channel are stored as Gson JSON, and favorites as a string set. Each write goes
 * through apply, so later reads from the same file see it at once while the disk write happens in
 * the background.
 */
package com.garsanix.ataktv.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.channels.Channel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class PreferencesManager(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("atak_tv_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        private const val KEY_LAST_CHANNEL_URL = "last_channel_url"
        private const val KEY_LAST_CHANNEL_NAME = "last_channel_name"
        private const val KEY_FAVORITES = "favorites"
        private const val KEY_LAST_WATCHED = "last_watched"
        private const val KEY_LAST_M3U_UPDATE = "last_m3u_update"
        private const val KEY_CACHED_M3U_DATA = "cached_m3u_data"

        // Keys depend only on the URL's hashCode, so the same URL always maps to the same position
        // and duration keys.
        private fun getResumePositionKey(url: String): String {
            return "resume_${url.hashCode()}_position"
        }

        private fun getResumeDurationKey(url: String): String {
            return "resume_${url.hashCode()}_duration"
        }
    }

    fun saveLastChannel(channelName: String, channelUrl: String) {
        prefs.edit()
            .putString(KEY_LAST_CHANNEL_NAME, channelName)
            .putString(KEY_LAST_CHANNEL_URL, channelUrl)
            .apply()
        Log.d("PreferencesManager", "Kanal kaydedildi: $channelName")
    }
    fun getLastM3UUpdateTime(): Long {
        return prefs.getLong(KEY_LAST_M3U_UPDATE, 0L)
    }

    fun saveLastM3UUpdateTime(time: Long) {
        prefs.edit()
            .putLong(KEY_LAST_M3U_UPDATE, time)
            .apply()
    }

    fun getCachedM3UData(): String {
        return prefs.getString(KEY_CACHED_M3U_DATA, "") ?: ""
    }

    fun saveCachedM3UData(data: String) {
        prefs.edit()
            .putString(KEY_CACHED_M3U_DATA, data)
            .apply()
    }

    fun getLastChannelName(): String {
        return prefs.getString(KEY_LAST_CHANNEL_NAME, "") ?: ""
    }

    fun getLastChannelUrl(): String {
        return prefs.getString(KEY_LAST_CHANNEL_URL, "") ?: ""
    }

    /**
     * Position and duration go in separate edits; getResumePosition returns 0 for either one that
     * is missing.
     */
    fun saveResumePosition(url: String, positionMs: Long, durationMs: Long) {
        val positionKey = getResumePositionKey(url)
        val durationKey = getResumeDurationKey(url)

        prefs.edit()
            .putLong(positionKey, positionMs)
            .apply()
        prefs.edit()
            .putLong(durationKey, durationMs)
            .apply()

        // Integer division logs whole seconds, e.g. 65,432 ms shows as 65s.
        Log.d("PreferencesManager", "Resume kaydedildi: ${positionMs / 1000}s / ${durationMs / 1000}s")
    }

    /**
     * first is the position and second the duration, both 0 if nothing was saved for this URL.
     */
    fun getResumePosition(url: String): Pair<Long, Long> {
        val positionKey = getResumePositionKey(url)
        val durationKey = getResumeDurationKey(url)
        return Pair(
            prefs.getLong(positionKey, 0L),
            prefs.getLong(durationKey, 0L)
        )
    }

    fun clearResumePosition(url: String) {
        val positionKey = getResumePositionKey(url)
        val durationKey = getResumeDurationKey(url)
        prefs.edit().remove(positionKey).apply()
        prefs.edit().remove(durationKey).apply()
        Log.d("PreferencesManager", "Resume temizlendi: $url")
    }

    fun getString(key: String, defaultValue: String): String {
        return prefs.getString(key, defaultValue) ?: defaultValue
    }

    fun saveString(key: String, value: String) {
        prefs.edit()
            .putString(key, value)
            .apply()
        Log.d("PreferencesManager", "String kaydedildi: $key")
    }

    fun removeKey(key: String) {
        prefs.edit()
            .remove(key)
            .apply()
        Log.d("PreferencesManager", "Anahtar silindi: $key")
    }

    /**
     * Keeps the list newest first and unique by URL: an already present channel moves to the front
     * without growing the list, and a new one added to 20 entries gives 21, so the oldest is
     * dropped.
     */
    fun addToLastWatched(channel: Channel) {
        val watchedList = getLastWatched().toMutableList()

        watchedList.removeAll { it.url == channel.url }

        watchedList.add(0, channel)

        // Sadece son 20 tanesini tut
        val limitedList = if (watchedList.size > 20) {
            watchedList.subList(0, 20)
        } else {
            watchedList
        }

        val json = gson.toJson(limitedList)
        prefs.edit().putString(KEY_LAST_WATCHED, json).apply()
        Log.d("PreferencesManager", "Son izlenenlere eklendi: ${channel.name}")
    }

    fun getLastWatched(): List<Channel> {
        // The default "[]" parses to an empty list, but unlike getVodCache a parse error is not
        // caught and reaches the caller, including addToLastWatched.
        val json = prefs.getString(KEY_LAST_WATCHED, "[]")
        val type = object : TypeToken<List<Channel>>() {}.type
        return gson.fromJson(json, type)
    }

    fun addFavorite(url: String) {
        // A new set is written instead of changing the one getStringSet returned; adding a URL
        // that is already there changes nothing.
        val favorites = getFavorites().toMutableSet()
        favorites.add(url)
        prefs.edit().putStringSet(KEY_FAVORITES, favorites).apply()
    }

    fun removeFavorite(url: String) {
        val favorites = getFavorites().toMutableSet()
        favorites.remove(url)
        prefs.edit().putStringSet(KEY_FAVORITES, favorites).apply()
    }

    /**
     * Backed by a set, so the order of the list is not fixed between calls.
     */
    fun getFavorites(): List<String> {
        return prefs.getStringSet(KEY_FAVORITES, emptySet())?.toList() ?: emptyList()
    }

    fun isFavorite(url: String): Boolean {
        return url in getFavorites()
    }

    /**
     * Duplicate URLs in the list collapse into one entry.
     */
    fun saveFavorites(favorites: List<String>) {
        prefs.edit()
            .putStringSet(KEY_FAVORITES, favorites.toSet())
            .apply()
    }

    /**
     * Only VOD media types 2 and 3 are cleared; after this the update time reads as 0 and the
     * cached M3U as empty.
     */
    fun clearM3UCache() {
        clearVodCache(2)
        clearVodCache(3)

        prefs.edit().remove(KEY_LAST_M3U_UPDATE).apply()
        prefs.edit().remove(KEY_CACHED_M3U_DATA).apply()

        Log.d("PreferencesManager", "✅ Tüm M3U önbelleği temizlendi")
    }

    /**
     * Removes every key in this file, including favorites, resume points and anything written
     * through saveString.
     */
    fun clearAllPreferences() {
        prefs.edit().clear().apply()
        Log.d("PreferencesManager", "✅ Tüm tercihler temizlendi")
    }

    fun saveVodCache(mediaType: Int, channels: List<Channel>) {
        val json = gson.toJson(channels)
        // Goes through the generic string store under vod_cache_ plus the type, e.g. mediaType 2
        // uses vod_cache_2.
        saveString("vod_cache_$mediaType", json)
        Log.d("PreferencesManager", "VOD cache kaydedildi: mediaType=$mediaType, size=${channels.size}")
    }

    fun getVodCache(mediaType: Int): List<Channel> {
        val json = getString("vod_cache_$mediaType", "")
        // An empty string means nothing is cached; malformed JSON is logged and also gives an
        // empty list.
        if (json.isNotEmpty()) {
            try {
                val type = object : TypeToken<List<Channel>>() {}.type
                return gson.fromJson(json, type)
            } catch (e: Exception) {
                Log.e("PreferencesManager", "Cache okuma hatası: ${e.message}")
            }
        }
        return emptyList()
    }

    fun clearVodCache(mediaType: Int) {
        prefs.edit().remove("vod_cache_$mediaType").apply()
        Log.d("PreferencesManager", "VOD cache temizlendi: mediaType=$mediaType")
    }
}
