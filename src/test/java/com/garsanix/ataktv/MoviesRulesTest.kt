/*
 * Exercises the movie player's stream resolution and the edge cases of the movie screens under
 * Robolectric, in a TV landscape configuration. Most tests put a page, playlist or file body in
 * StandIn for a URL, or serve one from a local HttpServer. They then start VodPlayerActivity
 * through MoviesKit.player and wait until the player has a current media item. Last, they compare
 * the item's URI and MIME type and the default request headers, which are read back by reflection.
 * Other tests cover the resume dialog limits, the subtitle, audio and quality dialogs, and the
 * empty list and empty detail screens.
 */
package com.garsanix.ataktv

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import com.garsanix.ataktv.MoviesKit.HLS
import com.garsanix.ataktv.MoviesKit.cards
import com.garsanix.ataktv.MoviesKit.field
import com.garsanix.ataktv.MoviesKit.headers
import com.garsanix.ataktv.MoviesKit.idleFor
import com.garsanix.ataktv.MoviesKit.items
import com.garsanix.ataktv.MoviesKit.latestDialog
import com.garsanix.ataktv.MoviesKit.pick
import com.garsanix.ataktv.MoviesKit.played
import com.garsanix.ataktv.MoviesKit.player
import com.garsanix.ataktv.MoviesKit.prefs
import com.garsanix.ataktv.MoviesKit.putHlsMovie
import com.garsanix.ataktv.MoviesKit.reset
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
import java.util.Base64

/** Issue 7: the rules and error paths the movie jobs rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class MoviesRulesTest {

    /**
     * Runs before every test so stored bodies, repository caches, resume positions and cached
     * lists from one test never reach the next.
     */
    @Before
    fun setUp() = reset()

    /**
     * Starts the player, waits for its first media item, and returns that item with the request
     * headers, the pair the resolution checks compare.
     */
    private fun play(url: String): Pair<androidx.media3.common.MediaItem.LocalConfiguration, Map<String, String>> {
        val player = player(url)
        return played(player) to headers(player)
    }

    @Test
    fun resolveFinalUrlKeepsDirectFilesFollowsRedirectsAndScansPagesAndTheirBase64Blocks() {
        // A direct file is never fetched, even when a page sits at its address.
        StandIn.put("https://m3u.example/film.mkv", "file: \"https://vidmody.com/other.m3u8\"")
        // The .mkv address plays as given with no MIME type set, even though the body stored for
        // it holds an m3u8 URL that a page scan would have picked.
        val (direct, _) = play("https://m3u.example/film.mkv")
        assertEquals("https://m3u.example/film.mkv" to null, direct.uri.toString() to direct.mimeType)

        // Port 0 lets the system choose a free port. The /go handler answers with a 302 whose
        // Location is the final file, so the player must follow the redirect to reach it.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/go") { it.responseHeaders.add("Location", "https://pixeldrain.com/api/file/abc123"); it.sendResponseHeaders(302, -1); it.close() }
        server.start()
        // The finally block stops the server even when an assertion fails.
        try {
            val (moved, headers) = play("http://localhost:${server.address.port}/go")
            assertEquals("https://pixeldrain.com/api/file/abc123", moved.uri.toString())
            // The Referer comes from the redirect target's host, not from localhost, so headers
            // are chosen after the address is resolved.
            assertEquals("https://pixeldrain.com/", headers["Referer"])
        } finally { server.stop(0) }

        // The stream URL sits in a single-quoted src attribute; the scan still finds it, and the
        // item gets the HLS MIME type.
        StandIn.put("https://m3u.example/izle/5", "<video><source src='https://m3u.example/cdn/5/index.m3u8'></video>")
        val (quoted, _) = play("https://m3u.example/izle/5")
        assertEquals("https://m3u.example/cdn/5/index.m3u8" to MimeTypes.APPLICATION_M3U8, quoted.uri.toString() to quoted.mimeType)

        // The stream URL appears only inside a Base64 block handed to atob, so the player must
        // decode the block to find it.
        val hidden = Base64.getEncoder().encodeToString("var f=\"https://x.ag2m4.cfd/hls/bl86y7c4lm91_1.m3u8\";".toByteArray())
        StandIn.put("https://x.ag2m4.cfd/embed-bl86y7c4lm91.html", "<script>eval(atob(\"$hidden\"))</script>")
        val (decoded, headers) = play("https://x.ag2m4.cfd/embed-bl86y7c4lm91.html")
        assertEquals("https://x.ag2m4.cfd/hls/bl86y7c4lm91_1.m3u8" to MimeTypes.APPLICATION_M3U8, decoded.uri.toString() to decoded.mimeType)
        // Origin is the scheme and host of the embed page, and Referer is the full embed address,
        // not the stream's.
        assertEquals(listOf("https://x.ag2m4.cfd", "https://x.ag2m4.cfd/embed-bl86y7c4lm91.html"), listOf(headers["Origin"], headers["Referer"]))
    }

    @Test
    fun buildHeadersChoosesTheHeadersOfTheStreamsHost() {
        // Each stream host maps to the Referer and Origin expected for it. The last host has no
        // entry of its own, so it expects both to be absent.
        val cases = mapOf(
            "https://dygdigital.com/star/film.m3u8" to mapOf("Referer" to "https://www.startv.com.tr/", "Origin" to "https://www.startv.com.tr"),
            "https://pixeldrain.com/api/file/abc123" to mapOf("Referer" to "https://pixeldrain.com/", "Origin" to "https://pixeldrain.com"),
            "https://imgmania.org/v/film.mp4" to mapOf("Referer" to "https://imgmania.org/", "Origin" to "https://imgmania.org"),
            "https://m3u.example/film.mp4" to mapOf("Referer" to null, "Origin" to null))
        // For each case the headers are compared key by key, with a missing key giving null. The
        // platform text of the User-Agent is then collected.
        val agents = cases.map { (url, expected) ->
            val (_, headers) = play(url)
            assertEquals(url, expected, expected.keys.associateWith { headers[it] })
            // Takes the text between the first "(" and the next ";".
            headers["User-Agent"]!!.substringAfter("(").substringBefore(";")
        }
        // The three listed hosts get a Windows desktop agent; the plain host gets one whose
        // platform is Linux.
        assertEquals(listOf("Windows NT 10.0", "Windows NT 10.0", "Windows NT 10.0", "Linux"), agents)
    }

    @Test
    fun vidlopPagesGoThroughTheWebViewsRequestInterceptionAndItsPageScan() {
        // The WebView is created after setup, so this waits until the activity's private webView
        // field is set before returning it.
        fun webView(player: VodPlayerActivity): WebView {
            idleUntil { field(player, "webView") != null }
            return field(player, "webView") as WebView
        }
        // The page scan: the page finishes, its HTML is read 2.5 s later and searched.
        val scanned = player("https://vidlop.com/embed/v1")
        val page = webView(scanned)
        // The embed page itself is loaded into the WebView rather than fetched as a stream.
        assertEquals("https://vidlop.com/embed/v1", shadowOf(page).lastLoadedUrl)
        shadowOf(page).webViewClient.onPageFinished(page, "https://vidlop.com/embed/v1")
        idleFor(2_500)
        shadowOf(page).lastEvaluatedJavascriptCallback.onReceiveValue(
            "\"\\u003Chead>\\u003Cscript>var src = 'https://vidlop.com/m3/abc/master.m3u8';\\u003C/script>\\u003C/head>\"")
        val item = played(scanned)
        assertEquals("https://vidlop.com/m3/abc/master.m3u8" to MimeTypes.APPLICATION_M3U8, item.uri.toString() to item.mimeType)
        // Headers for the scanned stream follow the embed page's host.
        assertEquals(listOf("https://vidlop.com/", "https://vidlop.com"), headers(scanned).let { listOf(it["Referer"], it["Origin"]) })

        // The request interception: a stream request the page makes is played.
        val intercepted = player("https://vidlop.com/embed/v2")
        val view = webView(intercepted)
        // A minimal sub-resource GET for a .m3u8 URL, like one a page's own player would make.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://cdn.vidlop.com/m3/seg/index.m3u8")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The client returns null, so the WebView would load the request normally, while the
        // stream URL it saw is handed to the player.
        assertNull(shadowOf(view).webViewClient.shouldInterceptRequest(view, request))
        assertEquals("https://cdn.vidlop.com/m3/seg/index.m3u8", played(intercepted).uri.toString())
    }

    @Test
    fun resumeIsAskedOnlyPastFiveSecondsOfAMovieOverAMinuteAndBastanBaslaStartsOver() {
        // With a null URL the activity shows a toast and finishes at once.
        player(null).let { assertTrue(it.isFinishing) }
        assertEquals("Video URL bulunamadı!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())

        putHlsMovie()
        // Each pair sits exactly on a limit: 5 000 ms is not past five seconds and 60 000 ms is
        // not over a minute. Neither shows a dialog, and playback starts at 0.
        for ((position, duration) in listOf(5_000L to 120_000L, 30_000L to 60_000L)) {
            prefs.saveResumePosition(HLS, position, duration)
            val player = player(HLS)
            played(player)
            assertNull(ShadowDialog.getLatestDialog())
            assertEquals(0L, player.player!!.currentPosition)
        }
        // 5 001 ms and 60 001 ms are one millisecond past both limits, so the dialog appears and
        // its negative button is pressed.
        prefs.saveResumePosition(HLS, 5_001, 60_001)
        val player = player(HLS)
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        played(player)
        assertEquals(0L, player.player!!.currentPosition)
        // Starting over also resets the saved pair to (0, 0); the wait lets that write land after
        // the click.
        idleUntil { prefs.getResumePosition(HLS) == 0L to 0L }
    }

    @Test
    fun trackDialogsListThePlayersTracksAndApplyTheChoice() {
        // Every variant and rendition gets the same one-segment VOD playlist, so the whole master
        // can be prepared.
        val media = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:10,\ns1.ts\n#EXT-X-ENDLIST\n"
        for (name in listOf("360", "720", "tr", "en", "sub")) StandIn.put("https://m3u.example/hls/$name.m3u8", media)
        // The master holds two audio renditions, one subtitle rendition, and two video variants:
        // 360p at 800 kbps and 720p at 2500 kbps.
        StandIn.put("https://m3u.example/hls/master.m3u8", """
            #EXTM3U
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="a",NAME="Türkçe",LANGUAGE="tr",DEFAULT=YES,URI="tr.m3u8"
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="a",NAME="English",LANGUAGE="en",URI="en.m3u8"
            #EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID="s",NAME="Türkçe Altyazı",LANGUAGE="tr",URI="sub.m3u8"
            #EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,CODECS="avc1.4d401e,mp4a.40.2",AUDIO="a",SUBTITLES="s"
            360.m3u8
            #EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720,CODECS="avc1.4d401f,mp4a.40.2",AUDIO="a",SUBTITLES="s"
            720.m3u8
        """.trimIndent() + "\n")
        val player = player("https://m3u.example/hls/master.m3u8")
        val p = player.player!!
        // Waits until the player exposes the master's track groups, at least four of them.
        idleUntil { p.currentTracks.groups.size >= 4 }
        val click = { id: Int -> player.findViewById<View>(id).performClick() }
        // group finds the track group holding a track whose label, or whose height written as
        // "<height>p", matches. chosen returns that group's overridden indices, or null when there
        // is no override.
        fun group(label: String) = p.currentTracks.groups.first { g -> (0 until g.length).any { g.getTrackFormat(it).label == label || "${g.getTrackFormat(it).height}p" == label } }
        fun chosen(label: String) = p.trackSelectionParameters.overrides[group(label).mediaTrackGroup]?.trackIndices

        click(R.id.exo_subtitle)
        // The subtitle dialog lists the off entry first, then the renditions. Picking 1 overrides
        // the Turkish subtitle group with its only track, index 0.
        latestDialog().let { assertEquals(listOf("Altyazıyı Kapat", "Türkçe Altyazı"), items(it)); pick(it, 1) }
        assertEquals(listOf(0), chosen("Türkçe Altyazı"))
        click(R.id.exo_subtitle)
        // Picking the off entry disables the text track type rather than setting an override.
        pick(latestDialog(), 0)
        assertTrue(C.TRACK_TYPE_TEXT in p.trackSelectionParameters.disabledTrackTypes)

        // The settings dialog is a menu: entry 0 opens the audio list and entry 1 opens the
        // quality list.
        click(R.id.exo_settings)
        pick(latestDialog(), 0)
        latestDialog().let { assertEquals(listOf("Türkçe", "English"), items(it)); pick(it, 1) }
        assertEquals(listOf(0), chosen("English"))

        click(R.id.exo_settings)
        pick(latestDialog(), 1)
        // The quality list starts with automatic, then each variant as "<height>p
        // (<bandwidth/1000> kbps)", so 2500000 gives 2500 kbps. Entry 2 overrides with the 720p
        // track, index 1 in its group.
        latestDialog().let { assertEquals(listOf("Otomatik (En İyi Kalite)", "360p (800 kbps)", "720p (2500 kbps)"), items(it)); pick(it, 2) }
        assertEquals(listOf(1), chosen("720p"))
    }

    @Test
    fun anEmptyListShowsTvEmptyAndTheDetailShowsWhatTheServiceHasNot() {
        // The playlist is only its header, so there are no movies.
        StandIn.put("https://m3u.example/?file=movies.m3u", "#EXTM3U\n")
        val list = Robolectric.buildActivity(VodListActivity::class.java, Intent().putExtra("media_type", 2)).setup().get()
        // Waits for loading to end; after that the empty text shows and the grid is hidden.
        idleUntil { list.progressBar.visibility == View.GONE }
        assertEquals(View.VISIBLE to View.GONE, list.tvEmpty.visibility to list.rvVodList.visibility)
        // The empty playlist is not kept: once it has a movie, the next opening shows it.
        StandIn.put("https://m3u.example/?file=movies.m3u", "#EXTM3U\n#EXTINF:-1,Yol\nhttps://m3u.example/yol.mp4\n")
        // cards waits for exactly one card, proving the empty result was not served again from a
        // cache.
        cards(Robolectric.buildActivity(VodListActivity::class.java, Intent().putExtra("media_type", 2)).setup().get(), 1)

        // With no search results, each detail field falls back to its own no-information text.
        StandIn.put("https://api.themoviedb.org/3/search/movie", """{"results":[]}""")
        val detail = Robolectric.buildActivity(VodItemDetailActivity::class.java, Intent().putExtra("title", "Bilinmez")).setup().get()
        idleUntil { detail.directorView.text == "Bilgi bulunamadı" }
        assertEquals("⭐ Bilgi yok", detail.imdbRatingView.text.toString())
        assertEquals("Süre bilgisi yok" to "Tür bilgisi yok", detail.durationView.text.toString() to detail.genreView.text.toString())

        // A movie with no votes yet shows its zero score rather than the loading text.
        StandIn.put("https://api.themoviedb.org/3/search/movie", """{"results":[{"id":7}]}""")
        // A vote_average of 0 shows as 0.0/10 instead of staying on the loading text.
        StandIn.put("https://api.themoviedb.org/3/movie/7", """{"title":"Yeni","vote_average":0}""")
        val unrated = Robolectric.buildActivity(VodItemDetailActivity::class.java, Intent().putExtra("title", "Yeni")).setup().get()
        idleUntil { unrated.imdbRatingView.text == "⭐ 0.0/10" }
    }
}
