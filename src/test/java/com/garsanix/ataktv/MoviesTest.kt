/*
 * Runs each movie job end to end under Robolectric: the menu's movies button and featured content,
 * the VodListActivity grid and its preferences cache, VodItemDetailActivity filled from a
 * movie-database lookup, and VodPlayerActivity's resume dialog, page resolution, controls and
 * position saving. Playlists, pages and media bytes are put in StandIn by URL before a screen is
 * built. Screens are started with the intents their callers send, often taken from
 * shadowOf(...).nextStartedActivity. MoviesKit holds the shared steps: resetting state, starting
 * the player, waiting for the played item, reading headers and Glide models by reflection, and
 * building tiny WAV and HLS media whose length the player can read.
 */
package com.garsanix.ataktv

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.MimeTypes
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.GridLayoutManager
import app.browse.FeaturedContent
import com.garsanix.ataktv.MoviesKit.HLS
import com.garsanix.ataktv.MoviesKit.cards
import com.garsanix.ataktv.MoviesKit.glideModel
import com.garsanix.ataktv.MoviesKit.headers
import com.garsanix.ataktv.MoviesKit.idleFor
import com.garsanix.ataktv.MoviesKit.latestDialog
import com.garsanix.ataktv.MoviesKit.played
import com.garsanix.ataktv.MoviesKit.player
import com.garsanix.ataktv.MoviesKit.playerController
import com.garsanix.ataktv.MoviesKit.prefs
import com.garsanix.ataktv.MoviesKit.putHlsMovie
import com.garsanix.ataktv.MoviesKit.reset
import com.garsanix.ataktv.MoviesKit.text
import com.garsanix.ataktv.MoviesKit.wav
import com.garsanix.ataktv.data.ChannelRepository
import com.garsanix.ataktv.utils.PreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** Issue 7: Movies — list, detail and player, one test per job. Shared helpers are in  */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class MoviesTest {

    /**
     * Each test starts with an empty StandIn, empty repository caches and cleared preferences.
     */
    @Before
    fun setUp() = reset()

    @Test
    fun moviesButtonFillsTheGridAndKeepsTheListInThePreferencesCache() {
        // Two movies in one group; only the first has a logo, so the second card must show the
        // placeholder.
        StandIn.put("https://m3u.example/?file=movies.m3u", "#EXTM3U\n" +
            "#EXTINF:-1 tvg-logo=\"https://image.tmdb.org/t/p/w500/yol.jpg\" group-title=\"Dram\",Yol\nhttps://m3u.example/yol.mp4\n" +
            "#EXTINF:-1 group-title=\"Dram\",Sürü\nhttps://m3u.example/suru.mp4\n")
        // 30 000 of 120 000 ms saved for Yol gives its card 25%; Sürü has no saved position, so
        // its progress row is hidden.
        prefs.saveResumePosition("https://m3u.example/yol.mp4", 30_000, 120_000)
        val menu = Robolectric.buildActivity(MainMenuActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.btnMovies).performClick()
        // The intent the button started is reused for this list and for the second opening below.
        val intent = shadowOf(menu).nextStartedActivity

        val list = Robolectric.buildActivity(VodListActivity::class.java, intent).setup().get()
        val cards = cards(list, 2)
        // The grid has four columns on this TV-sized screen.
        assertEquals(4, (list.rvVodList.layoutManager as GridLayoutManager).spanCount)
        assertEquals(listOf("Yol", "Sürü"), cards.map { text(it, R.id.tvTitle) })
        assertEquals("Kaldığın yer: %25", text(cards[0], R.id.tvProgressText))
        assertEquals(View.GONE, cards[1].findViewById<View>(R.id.layoutProgress).visibility)
        // The fetched list is also written to the preferences cache under the same media type
        // value the intent carries.
        assertEquals(listOf("Yol", "Sürü"), prefs.getVodCache(2).map { it.name })
        // Yol's card, recycled for Sürü (no poster), shows the placeholder and not Yol's poster.
        val yolPoster = cards[0].findViewById<android.widget.ImageView>(R.id.ivPoster)
        // Rebinding Yol's holder to position 1 (Sürü, no logo) must replace the earlier Glide
        // request with the placeholder.
        list.adapter.onBindViewHolder(list.rvVodList.getChildViewHolder(cards[0]) as VodListActivity.VodAdapter.VodViewHolder, 1)
        assertEquals(R.drawable.poster_placeholder, glideModel(yolPoster))

        // Next time (playlist gone, process cache dropped) the preferences cache fills the grid.
        StandIn.clear()
        // With StandIn emptied and the repository cache cleared, only the preferences cache saved
        // next can supply the list.
        ChannelRepository.clearAllCaches()
        prefs.saveVodCache(2, listOf(
            app.channels.Channel("Dune", "https://m3u.example/dune.mp4", year = 2021, imdbRating = 8.04, streamType = 2),
            app.channels.Channel("Sürü", "https://m3u.example/suru.mp4", imdbRating = 0.0, streamType = 2)))
        val again = cards(Robolectric.buildActivity(VodListActivity::class.java, intent).setup().get(), 2)
        // The rating 8.04 is shown with one decimal as 8.0, and the year comes from the cached
        // channel.
        assertEquals(listOf("2021", "⭐ 8.0"), listOf(text(again[0], R.id.tvYear), text(again[0], R.id.tvImdbRating)))
        // A rating of 0.0 hides the rating view on the card.
        assertEquals(View.GONE, again[1].findViewById<View>(R.id.tvImdbRating).visibility)
    }

    @Test
    fun aCardOpensTheDetailWithTheMovieDatabaseDetailsAndTheSavedProgress() {
        StandIn.put("https://m3u.example/?file=movies.m3u",
            "#EXTM3U\n#EXTINF:-1 tvg-logo=\"https://m3u.example/inc.jpg\",Başlangıç\nhttps://m3u.example/inc.mp4\n")
        // The search answers with one id, and the movie lookup for that id returns the details
        // with credits.
        StandIn.put("https://api.themoviedb.org/3/search/movie", """{"results":[{"id":27205}]}""")
        StandIn.put("https://api.themoviedb.org/3/movie/27205", """{"title":"Başlangıç","release_date":"2010-07-15",
            "runtime":148,"overview":"Rüya hırsızı.","vote_average":8.4,"poster_path":"/inc.jpg",
            "genres":[{"name":"Aksiyon"},{"name":"Bilim Kurgu"}],"credits":{"crew":[{"job":"Writer","name":"X"},
            {"job":"Director","name":"Christopher Nolan"}],"cast":[{"name":"Leonardo DiCaprio"},{"name":"Elliot Page"}]}}""")
        // 1 800 000 of 5 400 000 ms is 30 minutes, one third of the film, shown as "30 dk (%33)".
        prefs.saveResumePosition("https://m3u.example/inc.mp4", 1_800_000, 5_400_000)
        val list = Robolectric.buildActivity(VodListActivity::class.java, Intent().putExtra("media_type", 2)).setup().get()
        // Clicking the card starts the detail with the title, url and poster extras checked below.
        cards(list, 1)[0].performClick()
        val intent = shadowOf(list).nextStartedActivity
        assertEquals(listOf("Başlangıç", "https://m3u.example/inc.mp4", "https://m3u.example/inc.jpg"),
            listOf("title", "url", "poster").map { intent.getStringExtra(it) })

        val detail = Robolectric.buildActivity(VodItemDetailActivity::class.java, intent).setup().get()
        assertEquals("Başlangıç", detail.titleView.text.toString())
        // The progress line is set at once from preferences, before the lookup finishes.
        assertEquals("Kaldığın yer: 30 dk (%33)", detail.watchProgressView.text.toString())
        // Waits until the director leaves its loading text, meaning the lookup has been applied.
        idleUntil { detail.directorView.text != "Yükleniyor..." }
        // Only the crew member whose job is Director is shown, and cast names are joined with ",
        // ".
        assertEquals(listOf("2010", "148 dk", "Aksiyon, Bilim Kurgu", "Rüya hırsızı.", "Christopher Nolan",
            "Leonardo DiCaprio, Elliot Page", "⭐ 8.4/10"),
            listOf(detail.yearView, detail.durationView, detail.genreView, detail.descriptionView, detail.directorView,
                detail.castView, detail.imdbRatingView).map { it.text.toString() })
        // The 10-point vote average is halved for the five-star bar, so 8.4 becomes 4.2.
        assertEquals(4.2f, detail.ratingBar.rating, 0.01f)
        assertEquals(View.VISIBLE, detail.ratingBar.visibility)
        // The poster shown is poster_path appended to the w500 image base, which replaces the
        // playlist logo passed in the intent.
        assertEquals("https://image.tmdb.org/t/p/w500/inc.jpg", glideModel(detail.posterView))
    }

    @Test
    fun izleOpensThePlayerWithTheMoviesUrlAndName() {
        val detail = Robolectric.buildActivity(VodItemDetailActivity::class.java, Intent()
            .putExtra("title", "Yol").putExtra("url", "https://m3u.example/yol.mp4").putExtra("year", 1982)).setup().get()
        // The watch button forwards url and title as the VIDEO_URL and VIDEO_NAME extras the
        // player reads.
        detail.watchButton.performClick()
        val started = shadowOf(detail).nextStartedActivity
        assertEquals(VodPlayerActivity::class.java.name, started.component!!.className)
        assertEquals(listOf("https://m3u.example/yol.mp4", "Yol"),
            listOf(started.getStringExtra("VIDEO_URL"), started.getStringExtra("VIDEO_NAME")))
    }

    @Test
    fun thePlayerAsksToResumeASavedPositionAndSeeksThereOnDevamEt() {
        putHlsMovie()
        // 30 s of a 120 s film is past both resume limits, so the dialog must appear.
        prefs.saveResumePosition(HLS, 30_000, 120_000)
        // A featured movie on the main menu opens the player directly.
        val menu = Robolectric.buildActivity(MainMenuActivity::class.java).setup().get()
        // Featured content with type 2 starts the player directly, without the detail screen.
        menu.openContent(FeaturedContent("1", "Film", null, 2, HLS))
        val player = Robolectric.buildActivity(VodPlayerActivity::class.java, shadowOf(menu).nextStartedActivity).setup().get()

        val dialog = latestDialog()
        assertEquals("Kaldığın Yerden Devam Et", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The positive button seeks to the saved 30 000 ms.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val item = played(player)
        assertEquals(HLS, item.uri.toString())
        assertEquals(30_000L, player.player!!.currentPosition)
    }

    @Test
    fun aPageIsResolvedToItsStreamAndPlaysWithTheHeadersOfItsHost() {
        // The page names the master playlist in a file: field, and the master has a single
        // variant.
        StandIn.put("https://vidmody.com/e/abc123", "<script>player.setup({file: \"https://vidmody.com/hls/abc123/master.m3u8\"})</script>")
        StandIn.put("https://vidmody.com/hls/abc123/master.m3u8",
            "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=900000\nhttps://vidmody.com/hls/abc123/index-720.m3u8\n")
        // As a panel or an episode opens it: with the caller's own headers, which win.
        val player = player("https://vidmody.com/e/abc123", hashMapOf("Referer" to "https://panel.example/", "X-Token" to "t1"))
        val item = played(player)
        // The played URI is the master's variant, not the master itself.
        assertEquals("https://vidmody.com/hls/abc123/index-720.m3u8", item.uri.toString())
        assertEquals(MimeTypes.APPLICATION_M3U8, item.mimeType)
        val headers = headers(player)
        assertEquals(listOf("https://panel.example/", "https://vidmody.com", "t1"), listOf(headers["Referer"], headers["Origin"], headers["X-Token"]))
        assertTrue(headers["User-Agent"]!!.contains("Android 13"))
    }

    @Test
    fun controlsPlayPauseSeekSpeedAndAspect() {
        // A 70 s WAV leaves room for the 15 s and 10 s jumps below.
        StandIn.put("https://m3u.example/film.mp4", wav(70))
        val player = player("https://m3u.example/film.mp4")
        val p = player.player!!
        // Steps the looper 10 ms at a time, for up to 30 s, until playback is running.
        idleUntil(30_000) { idleFor(10); p.isPlaying }
        val view = player.findViewById<PlayerView>(R.id.playerView)
        val button = { id: Int -> view.findViewById<ImageButton>(id) }

        button(androidx.media3.ui.R.id.exo_play_pause).performClick()
        assertTrue(!p.playWhenReady)
        button(androidx.media3.ui.R.id.exo_play_pause).performClick()
        assertTrue(p.playWhenReady)
        button(androidx.media3.ui.R.id.exo_play_pause).performClick() // paused again, so the seeks below are exact
        val start = p.currentPosition
        // Fast forward adds 15 000 ms and rewind removes 5 000 ms, leaving start + 10 000.
        button(androidx.media3.ui.R.id.exo_ffwd).performClick()
        assertEquals(start + 15_000, p.currentPosition)
        button(androidx.media3.ui.R.id.exo_rew).performClick()
        assertEquals(start + 10_000, p.currentPosition)
        val bar = view.findViewById<DefaultTimeBar>(androidx.media3.ui.R.id.exo_progress)
        // On the time bar, D-pad right moves 10 000 ms forward and left moves the same back.
        bar.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(start + 20_000, p.currentPosition)
        bar.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        assertEquals(start + 10_000, p.currentPosition)

        // Each click steps the speed 1.0 → 1.5 → 2.0 → 0.5 → 1.0, so four clicks return to normal.
        val speeds = (1..4).map { button(R.id.exo_speed).performClick(); p.playbackParameters.speed }
        assertEquals(listOf(1.5f, 2.0f, 0.5f, 1.0f), speeds)
        // Each click steps the resize mode fixed width → fill → fit.
        val modes = (1..3).map { button(R.id.exo_aspect).performClick(); view.resizeMode }
        assertEquals(listOf(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH, AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_FIT), modes)
    }

    @Test
    fun positionIsSavedEveryThreeSecondsAndOnPauseAndBackAndClearedAtTheEnd() {
        putHlsMovie()
        // The controller is kept so pause and resume can be driven through the lifecycle.
        val controller = playerController(HLS)
        val player = controller.get()
        played(player)
        val ffwd = player.findViewById<View>(androidx.media3.ui.R.id.exo_ffwd)
        // Fast forward waits for a known duration; the HLS playlist gives 120 000 ms.
        idleUntil { player.player!!.duration > 0 }
        ffwd.performClick()
        // After the 15 000 ms jump and 3 s of clock time, the periodic save writes (15 000, 120
        // 000).
        idleFor(3_000)
        idleUntil { prefs.getResumePosition(HLS) == 15_000L to 120_000L }
        ffwd.performClick()
        // Pausing saves the new 30 000 ms without waiting for the next periodic save.
        controller.pause()
        idleUntil { prefs.getResumePosition(HLS).first == 30_000L }
        controller.resume()
        ffwd.performClick()
        // Back finishes the screen and saves the position reached, 45 000 ms.
        player.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(player.isFinishing)
        idleUntil { prefs.getResumePosition(HLS).first == 45_000L }

        // At the end: the resume point goes, the movie joins last watched, the screen closes.
        StandIn.put("https://m3u.example/kisa.mp4", wav(3))
        // 2 000 ms is not past five seconds, so no resume dialog appears and the 3 s WAV plays to
        // its end.
        prefs.saveResumePosition("https://m3u.example/kisa.mp4", 2_000, 3_000)
        val short = playerController("https://m3u.example/kisa.mp4").get()
        // Steps the looper 200 ms at a time until the end of playback closes the screen.
        idleUntil(20_000) { idleFor(200); short.isFinishing }
        idleUntil { prefs.getLastWatched().isNotEmpty() }
        val watched = prefs.getLastWatched()[0]
        // The last-watched entry takes its name from VIDEO_NAME, "Film", and its stream type is 2.
        assertEquals(listOf("Film", "https://m3u.example/kisa.mp4", "2"), listOf(watched.name, watched.url, watched.streamType.toString()))
        assertEquals(0L to 0L, prefs.getResumePosition("https://m3u.example/kisa.mp4"))
    }
}

/** What the movie tests share: resets, screens as their callers start them, and what the player was handed. */
object MoviesKit {
    /**
     * A playlist put here by putHlsMovie gives a 120 s movie whose length is known without
     * segments loading.
     */
    const val HLS = "https://m3u.example/hls/film.m3u8"
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Builds a new PreferencesManager over the Robolectric application on every access.
     */
    val prefs get() = PreferencesManager(app)

    fun reset() {
        StandIn.clear()
        ChannelRepository.clearAllCaches()
        prefs.clearAllPreferences()
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due in that time.
     */
    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A 120 s HLS movie: its length is known from the playlist; the player stays buffering. */
    fun putHlsMovie() = StandIn.put(HLS, "#EXTM3U\n#EXT-X-TARGETDURATION:60\n#EXT-X-PLAYLIST-TYPE:VOD\n" +
        "#EXTINF:60,\ns1.ts\n#EXTINF:60,\ns2.ts\n#EXT-X-ENDLIST\n")

    /** A µ-law WAV: the player reads its length; with no decoder here its clock runs with Robolectric's. */
    fun wav(seconds: Int): ByteArray {
        // 8000 one-byte samples per second, so 70 s gives 560 000 data bytes.
        val n = seconds * 8000
        // A 44-byte header followed by the samples, little-endian as RIFF requires.
        val b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is 36 + n, the file length minus 8. The fmt chunk is 16 bytes: format 7
        // (µ-law), mono, 8000 Hz, 8000 bytes/s, block align 1, 8 bits.
        b.put("RIFF".toByteArray()).putInt(36 + n).put("WAVE".toByteArray()).put("fmt ".toByteArray()).putInt(16)
            .putShort(7).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(n)
        // The sample bytes stay zero; only the length matters.
        return b.array()
    }

    /**
     * Builds the player with the extras it reads, adds CUSTOM_HEADERS only when headers are given,
     * and runs setup through create, start and resume.
     */
    fun playerController(url: String?, headers: HashMap<String, String>? = null) =
        Robolectric.buildActivity(VodPlayerActivity::class.java, Intent(app, VodPlayerActivity::class.java)
            .putExtra("VIDEO_URL", url).putExtra("VIDEO_NAME", "Film").apply { headers?.let { putExtra("CUSTOM_HEADERS", it) } }).setup()

    fun player(url: String?, headers: HashMap<String, String>? = null): VodPlayerActivity = playerController(url, headers).get()

    fun played(activity: VodPlayerActivity): androidx.media3.common.MediaItem.LocalConfiguration {
        // The item is set only after resolution, which may run off the main thread, so this waits
        // for it.
        idleUntil { activity.player?.currentMediaItem != null }
        return activity.player!!.currentMediaItem!!.localConfiguration!!
    }

    /** The request headers of the data sources the player's media source factory makes. */
    fun headers(activity: VodPlayerActivity): Map<String, String> {
        // Reads the player's private mediaSourceFactory and its dataSourceFactory, makes one data
        // source, and takes the inner HTTP source's default request properties.
        val factory = field(field(activity.player!!, "mediaSourceFactory")!!, "dataSourceFactory") as androidx.media3.datasource.DataSource.Factory
        val http = field(factory.createDataSource(), "source")!!
        return (field(http, "defaultRequestProperties") as androidx.media3.datasource.HttpDataSource.RequestProperties).snapshot
    }

    fun latestDialog() = org.robolectric.shadows.ShadowDialog.getLatestDialog() as AlertDialog

    fun pick(dialog: AlertDialog, position: Int) =
        dialog.listView.performItemClick(dialog.listView.adapter.getView(position, null, dialog.listView), position, position.toLong())

    /**
     * Lists the adapter's items as strings, in display order.
     */
    fun items(dialog: AlertDialog) = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }

    fun cards(list: VodListActivity, count: Int): List<View> {
        // Steps 20 ms at a time until the grid has exactly count children; only laid-out children
        // are counted.
        idleUntil { idleFor(20); list.rvVodList.childCount == count }
        return (0 until count).map { list.rvVodList.getChildAt(it) }
    }

    fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()


    /**
     * Reads a declared field of class c only. Inherited fields need c set to the declaring class.
     */
    fun field(o: Any, name: String, c: Class<*> = o.javaClass): Any? = c.getDeclaredField(name).apply { isAccessible = true }.get(o)

    /** What Glide was last asked to load into [view]. */
    fun glideModel(view: View): Any? {
        // Glide keeps its request under this view tag; a view it never loaded into returns null.
        val request = view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) ?: return null
        return request.javaClass.getDeclaredField("model").apply { isAccessible = true }.get(request)
    }
}
