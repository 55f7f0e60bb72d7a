package com.garsanix.ataktv.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.browse.PanelChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class SalamisSource(private val context: Context) {

    data class ChannelConfig(
        val id: String,
        val name: String,
        val streamParam: String
    )
    
    private val channelConfigs = listOf(
        ChannelConfig("701", "BEIN SPORTS 1 HD", "bein-sport-1"),
        ChannelConfig("709", "BEIN SPORTS 1 YDK", "bein-sport-1-ydk"),
        ChannelConfig("702", "BEIN SPORTS 2 HD", "bein-sport-2"),
        ChannelConfig("703", "BEIN SPORTS 3 HD", "bein-sport-3"),
        ChannelConfig("704", "BEIN SPORTS 4 HD", "bein-sport-4"),
        ChannelConfig("714", "BEIN MAX 1 HD", "bein-max-1"),
        ChannelConfig("715", "BEIN MAX 2 HD", "bein-max-2"),
        ChannelConfig("705", "S SPORTS 1 HD", "s-sport"),
        ChannelConfig("706", "TİVİBU SPORTS 1 HD", "tivibu-spor-1"),
        ChannelConfig("711", "TİVİBU SPORTS 2 HD", "tivibu-spor-2"),
        ChannelConfig("712", "TİVİBU SPORTS 3 HD", "tivibu-spor-3"),
        ChannelConfig("713", "TİVİBU SPORTS 4 HD", "tivibu-spor-4"),
        ChannelConfig("707", "SMART SPORTS 1 HD", "smart-spor-1"),
        ChannelConfig("710", "SMART SPORTS 2 HD", "smart-spor-2"),
        ChannelConfig("nba", "NBA TV", "nba"),
        ChannelConfig("skyf1", "SKY F1", "sky-f1")
    )
    
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }
    
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences("salamis_cache", Context.MODE_PRIVATE)
    }
    
    private val KEY_CACHED_DOMAIN = "cached_domain"
    private val KEY_CACHED_STREAM = "cached_stream"
    private val KEY_CACHE_TIME = "cache_time"
    
    private val priorityDomains = listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
        11, 12, 13, 14, 15, 16, 17, 18, 19, 20)
    
    private fun buildChannelList(domain: String, baseStreamUrl: String): List<PanelChannel> {
        val channels = mutableListOf<PanelChannel>()
        
        for (channel in channelConfigs) {
            try {
                // Falls back to the base stream with the numeric channel id swapped in
                val streamUrl = runBlocking { getStreamUrlForChannel(domain, channel) } ?: run {
                    if (channel.id.matches(Regex("^\\d+$"))) {
                        baseStreamUrl.replace(Regex("""/\d+/"""), "/${channel.id}/")
                    } else {
                        baseStreamUrl
                    }
                }
                
                channels.add(
                    PanelChannel(
                        channel.name,
                        "https://raw.githubusercontent.com/example-user/example-repo/refs/heads/main/images/foot.jpg",
                        streamUrl,
                        "SalamisTV",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36",
                        null,
                        "$domain/",
                        mapOf(
                            "Origin" to domain,
                            "X-Requested-With" to "XMLHttpRequest"
                        )
                    )
                )
                Log.d("SalamisSource", "📺 ${channel.name} -> OK")
            } catch (e: Exception) {
                Log.e("SalamisSource", "❌ ${channel.name} oluşturulamadı: ${e.message}")
            }
        }
        
        return channels
    }
    
    private suspend fun findWorkingDomain(): String? = withContext(Dispatchers.IO) {
        val cachedDomain = prefs.getString(KEY_CACHED_DOMAIN, null)
        if (cachedDomain != null && cachedDomain.contains("salamis")) {
            try {
                val request = Request.Builder().url(cachedDomain).head().build()
                val response = client.newCall(request).execute()
                if (response.code in 200..404) {
                    Log.d("SalamisSource", "✅ Cache domain çalışıyor: $cachedDomain")
                    response.close()
                    return@withContext cachedDomain
                }
                response.close()
            } catch (e: Exception) {
                Log.d("SalamisSource", "❌ Cache domain çalışmıyor")
            }
        }
        
        for (num in priorityDomains) {
            try {
                val testUrl = "https://www.salamis${num}tv.online"
                val request = Request.Builder().url(testUrl).head().build()
                val response = client.newCall(request).execute()
                if (response.code in 200..404) {
                    Log.d("SalamisSource", "✅ Domain çalışıyor: $testUrl")
                    response.close()
                    return@withContext testUrl
                }
                response.close()
            } catch (e: Exception) { }
        }
        
        for (num in 7..30) {
            try {
                val testUrl = "https://${num}salamistv.online"
                val request = Request.Builder().url(testUrl).head().build()
                val response = client.newCall(request).execute()
                if (response.code in 200..404) {
                    Log.d("SalamisSource", "✅ Fallback domain çalışıyor: $testUrl")
                    response.close()
                    return@withContext testUrl
                }
                response.close()
            } catch (e: Exception) { }
        }
        
        return@withContext null
    }
    
    private suspend fun getBaseStreamUrl(domain: String, defaultStream: String): String? = withContext(Dispatchers.IO) {
        return@withContext try {
            val ajaxUrl = "$domain/ajax?method=channel_stream&stream=$defaultStream"
            Log.d("SalamisSource", "📡 Base AJAX: $ajaxUrl")
            
            val request = Request.Builder()
                .url(ajaxUrl)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                .header("Referer", "$domain/")
                .header("Origin", domain)
                .header("X-Requested-With", "XMLHttpRequest")
                .header("Accept", "application/json")
                .build()
            
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string()
            
            if (!responseBody.isNullOrEmpty()) {
                val json = JSONObject(responseBody)
                val ok = json.optBoolean("ok", false)
                var stream = json.optString("stream", "")
                
                if (ok && stream.isNotEmpty()) {
                    stream = stream.replace("\\/", "/")
                    stream
                } else null
            } else null
        } catch (e: Exception) {
            Log.e("SalamisSource", "❌ Base stream alınamadı: ${e.message}")
            null
        }
    }
    
    private fun <T> runBlocking(block: suspend () -> T): T {
        return kotlinx.coroutines.runBlocking(Dispatchers.IO) { block() }
    }
    
    private suspend fun getStreamUrlForChannel(domain: String, channel: ChannelConfig): String? = withContext(Dispatchers.IO) {
        return@withContext try {
            val ajaxUrl = "$domain/ajax?method=channel_stream&stream=${channel.streamParam}"
            Log.d("SalamisSource", "📡 AJAX: $ajaxUrl")
            
            val request = Request.Builder()
                .url(ajaxUrl)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                .header("Referer", "$domain/")
                .header("Origin", domain)
                .header("X-Requested-With", "XMLHttpRequest")
                .header("Accept", "application/json")
                .build()
            
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string()
            
            if (!responseBody.isNullOrEmpty()) {
                val json = JSONObject(responseBody)
                val ok = json.optBoolean("ok", false)
                var stream = json.optString("stream", "")
                
                if (ok && stream.isNotEmpty()) {
                    stream = stream.replace("\\/", "/")
                    stream
                } else null
            } else null
        } catch (e: Exception) {
            Log.e("SalamisSource", "❌ ${channel.name} stream alınamadı: ${e.message}")
            null
        }
    }
    
    suspend fun getChannels(): List<PanelChannel> = withContext(Dispatchers.IO) {
        try {
            Log.d("SalamisSource", "🚀 Salamis TV başlatılıyor...")
            
            val cachedDomain = prefs.getString(KEY_CACHED_DOMAIN, null)
            val cachedStream = prefs.getString(KEY_CACHED_STREAM, null)
            val cacheTime = prefs.getLong(KEY_CACHE_TIME, 0)
            val now = System.currentTimeMillis()
            
            // Cached domain and stream stay valid for five minutes
            if (cachedDomain != null && cachedStream != null && now - cacheTime < 5 * 60 * 1000) {
                Log.d("SalamisSource", "📦 Cache'den kullanılıyor: $cachedDomain")
                return@withContext buildChannelList(cachedDomain, cachedStream)
            }
            
            val workingDomain = findWorkingDomain()
            if (workingDomain == null) {
                Log.e("SalamisSource", "❌ Çalışan domain bulunamadı!")
                return@withContext emptyList()
            }
            Log.d("SalamisSource", "✅ Çalışan domain: $workingDomain")
            
            val baseStreamUrl = getBaseStreamUrl(workingDomain, "s-sport")
            if (baseStreamUrl == null) {
                Log.e("SalamisSource", "❌ Base stream URL alınamadı!")
                return@withContext emptyList()
            }
            Log.d("SalamisSource", "✅ Base stream URL alındı")
            
            val editor = prefs.edit()
            editor.putString(KEY_CACHED_DOMAIN, workingDomain)
            editor.putString(KEY_CACHED_STREAM, baseStreamUrl)
            editor.putLong(KEY_CACHE_TIME, now)
            editor.apply()
            
            return@withContext buildChannelList(workingDomain, baseStreamUrl)
        } catch (e: Exception) {
            Log.e("SalamisSource", "❌ Hata: ${e.message}", e)
            return@withContext emptyList()
        }
    }
}
