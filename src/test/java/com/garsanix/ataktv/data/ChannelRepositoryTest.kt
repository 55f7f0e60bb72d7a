/*
 * Checks that ChannelRepository.loadMedia fetches a live and a radio M3U playlist through StandIn,
 * which answers only URLs registered with put, and merges them into one channel list plus its
 * categories. setUp clears StandIn and the repository's caches, then always registers the radio
 * playlist, so each test decides only whether the live one exists.
 */
package com.garsanix.ataktv.data

import com.garsanix.ataktv.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChannelRepositoryTest {

    /**
     * A getter, so every use builds a fresh repository on the Robolectric application.
     */
    private val repository get() = ChannelRepository(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        StandIn.clear()
        ChannelRepository.clearAllCaches()
        StandIn.put("https://m3u.example/?file=radio.m3u", "#EXTM3U\n#EXTINF:-1 group-title=\"Pop\",Radyo Bir\nhttp://radio.example/bir.mp3\n")
    }

    @Test
    fun liveAndRadioPlaylistsLoadThroughTheStandIn() = runBlocking {
        StandIn.put("https://m3u.example/?file=live.m3u", """
            #EXTM3U
            #EXTINF:-1 tvg-id="trt1.tr" tvg-logo="https://m3u.example/trt1.png" group-title="ULUSAL",TRT 1
            https://live.example/trt1.m3u8
            #EXTINF:-1 tvg-logo="" ,Film Kanalı - tmdb=123
            https://live.example/film.m3u8
        """.trimIndent())

        val (channels, categories) = repository.loadMedia(1)

        // Live channels come first in playlist order, then radio; "Film Kanalı - tmdb=123" is
        // shown without its tmdb suffix.
        assertEquals(listOf("TRT 1", "Film Kanalı", "Radyo Bir"), channels.map { it.name })
        val trt = channels[0]
        assertEquals(listOf("ULUSAL", "trt1.tr", "https://m3u.example/trt1.png", "https://live.example/trt1.m3u8", "1"),
            listOf(trt.category, trt.epgId, trt.logoUrl, trt.url, trt.streamType.toString()))
        // That entry has no group-title, so its category falls back to Genel; the radio entry's
        // Pop group is replaced by RADYO with stream type 4, against 1 for live.
        assertEquals("Genel", channels[1].category)
        assertEquals(listOf("RADYO", "4"), listOf(channels[2].category, channels[2].streamType.toString()))
        // Each category appears once, in sorted order.
        assertEquals(listOf("Genel", "RADYO", "ULUSAL"), categories)
    }

    @Test
    fun aMissingLivePlaylistGivesNoLiveChannels() = runBlocking {
        val (channels, _) = repository.loadMedia(1)
        assertEquals(listOf("RADYO"), channels.map { it.category })

        // That radio-only list is not cached: once the live playlist is back, the next load has it.
        StandIn.put("https://m3u.example/?file=live.m3u", "#EXTM3U\n#EXTINF:-1 group-title=\"ULUSAL\",TRT 1\nhttps://live.example/trt1.m3u8\n")
        assertEquals(listOf("TRT 1", "Radyo Bir"), repository.loadMedia(1).first.map { it.name })
    }
}
