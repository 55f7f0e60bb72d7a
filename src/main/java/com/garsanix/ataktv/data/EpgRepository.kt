/*
 * Downloads an XML programme guide over HTTP and turns it into a map from channel key to a
 * time-ordered list of programmes. loadEpgData runs the request on the IO dispatcher and hands the
 * body to parseEpgXml. parseEpgXml is a single-pass pull parser that learns channel display names
 * as it meets them and collects programme entries. Each programme is stored under its channel id
 * and, when a name is known, under that display name too, so callers can look it up by either key.
 * Each list is then sorted by start time through parseEpgTimestampForSort, and caught exceptions
 * end in an empty or partial map instead of propagating.
 */
package com.garsanix.ataktv.data

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.io.StringReader
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class EpgRepository(private val context: Context) {

    private val epgUrl = "https://epg.example/guide/epg.xml"
    
    /**
     * Dedicated client with 30-second connect and read timeouts; the whole guide body is later
     * read into memory as one string.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    /**
     * EPG XML'i yükle ve parse et
     */
    suspend fun loadEpgData(): Map<String, List<EpgProgram>> = withContext(Dispatchers.IO) {
        Log.d("EpgRepository", "EPG yükleniyor...")
        try {
            val request = Request.Builder().url(epgUrl).build()
            val response = client.newCall(request).execute()
            // A null body returns an empty map straight out of withContext, skipping the parser.
            val xmlContent = response.body?.string() ?: return@withContext emptyMap()
            
            val epgMap = parseEpgXml(xmlContent)
            Log.d("EpgRepository", "EPG başarıyla yüklendi: ${epgMap.size} kanal")
            epgMap
        } catch (e: Exception) {
            Log.e("EpgRepository", "EPG yüklenirken hata: ${e.message}")
            // Any exception from the call or the body read is logged and mapped to an empty map,
            // so callers cannot tell a failed load from a guide with no channels.
            emptyMap()
        }
    }

    /**
     * Builds the map in one forward pass. channelIdToName is filled as channel elements are met,
     * so only channels named before a programme closes get the name-keyed copy. If parsing throws,
     * whatever was gathered is returned, and it stays unsorted when the failure comes before the
     * sort loop.
     */
    private fun parseEpgXml(xmlContent: String): Map<String, MutableList<EpgProgram>> {
        val epgMap = mutableMapOf<String, MutableList<EpgProgram>>()
        val channelIdToName = mutableMapOf<String, String>()
        
        try {
            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            parser.setInput(StringReader(xmlContent))
            
            var eventType = parser.eventType
            var currentProgram: EpgProgram? = null
            // Shared by channel and programme elements: it holds the id whose display-name comes
            // next, then is overwritten with each programme's channel attribute.
            var currentChannelId = ""
            
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        when (parser.name) {
                            "channel" -> {
                                currentChannelId = parser.getAttributeValue(null, "id")
                            }
                            "display-name" -> {
                                // nextText consumes the element text and leaves the parser on its
                                // end tag; a later display-name for the same id overwrites the
                                // earlier one, so the last name wins.
                                val displayName = parser.nextText()
                                channelIdToName[currentChannelId] = displayName
                            }
                            "programme" -> {
                                val start = parser.getAttributeValue(null, "start")
                                // A missing stop attribute becomes an empty string; the title
                                // starts empty and is filled by a following title element.
                                val end = parser.getAttributeValue(null, "stop") ?: ""
                                val channelId = parser.getAttributeValue(null, "channel")
                                currentProgram = EpgProgram(
                                    "",
                                    start,
                                    end
                                )
                                currentChannelId = channelId
                            }
                            "title" -> {
                                // Title and desc are only taken while a programme is open;
                                // EpgProgram is rebuilt with copy for each field rather than
                                // mutated.
                                if (currentProgram != null) {
                                    val title = parser.nextText()
                                    currentProgram = currentProgram.copy(title = title)
                                }
                            }
                            "desc" -> {
                                if (currentProgram != null) {
                                    val desc = parser.nextText()
                                    currentProgram = currentProgram.copy(description = desc)
                                }
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        if (parser.name == "programme") {
                            // Entries without a title or channel id are dropped. The same instance
                            // goes into both lists, e.g. a programme for id "a" whose channel is
                            // named "A" appears under "a" and "A"; a name equal to another
                            // channel's id merges into that id's list.
                            if (currentProgram != null && 
                                currentProgram.title.isNotEmpty() && 
                                currentChannelId.isNotEmpty()) {
                                
                                // Hem ID hem Name ile eşleştir
                                val programList = epgMap.getOrPut(currentChannelId) { mutableListOf() }
                                programList.add(currentProgram)
                                
                                val channelName = channelIdToName[currentChannelId]
                                if (!channelName.isNullOrEmpty()) {
                                    val nameList = epgMap.getOrPut(channelName) { mutableListOf() }
                                    nameList.add(currentProgram)
                                }
                            }
                            // Reset at every programme end so title or desc elements outside a
                            // programme are ignored.
                            currentProgram = null
                        }
                    }
                }
                eventType = parser.next()
            }
            
            // Her kanalın programlarını tarihe göre doğru sırala (Kronolojik Sıralama)
            for ((key, programs) in epgMap) {
                // Orders by parsed start instant rather than by string; sortedBy is stable, so
                // equal start times keep their document order.
                epgMap[key] = programs.sortedBy { parseEpgTimestampForSort(it.start) }.toMutableList()
            }
            
        } catch (e: Exception) {
            Log.e("EpgRepository", "XML ayrıştırma hatası: ${e.message}")
            e.printStackTrace()
        }
        return epgMap
    }

    /**
     * Reads the first space-separated token as yyyyMMddHHmmss digits and drops anything after the
     * space, such as a zone offset, so the time is taken in the device's default zone. Month is
     * reduced by one because Calendar months start at zero.
     */
    private fun parseEpgTimestampForSort(timestamp: String): Long {
        return try {
            val s = timestamp.split(" ")[0]
            val year = s.substring(0, 4).toInt()
            val month = s.substring(4, 6).toInt()
            val day = s.substring(6, 8).toInt()
            val hour = s.substring(8, 10).toInt()
            val min = s.substring(10, 12).toInt()
            val sec = s.substring(12, 14).toInt()
            val cal = Calendar.getInstance()
            cal.set(year, month - 1, day, hour, min, sec)
            cal.timeInMillis
        } catch (e: Exception) {
            // A token shorter than 14 characters or with non-digit fields throws and yields 0L, so
            // such programmes sort ahead of every parsed one.
            0L // Hata olursa başa al
        }
    }
}
