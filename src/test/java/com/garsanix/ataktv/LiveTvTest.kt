/*
 * Drives MainActivity through Robolectric on a 960x540dp landscape TV configuration. Before each
 * test a five-channel live playlist, a one-station radio playlist and an XMLTV guide are stored
 * for their URLs. Each test opens the activity with a live-TV intent and waits until the ExoPlayer
 * behind the PlayerView has a current media item. It then sends keys, clicks or touches and checks
 * what plays, which views show and what was written to the "atak_tv_prefs" preferences. Timed
 * behaviour such as the guide bar fade, number entry and menu animations is reached by advancing
 * the paused main looper with idle(ms).
 */
package com.garsanix.ataktv

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.Metadata
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.metadata.MetadataOutput
import androidx.media3.extractor.metadata.icy.IcyInfo
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.garsanix.ataktv.data.ChannelRepository
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale

/** Live TV and radio (MainActivity): opened as the main menu opens it, driven by keys, clicks and taps. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class LiveTvTest {

    /**
     * A getter, so each use reads the application Robolectric created for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every live channel address follows this pattern, so assertions compare playing(a) with
     * url(id) rather than spelled-out strings.
     */
    private fun url(id: String) = "https://channels.example/live/$id.ts"
    private val radioUrl = "https://channels.example/radio/r1.mp3"

    /**
     * The wall-clock instant of setup, shared by the guide times written in serve() and the times
     * the EPG test expects.
     */
    private var now = 0L

    @Before
    fun serve() {
        // Channel caches are cleared first so the playlists stored below are read fresh, not kept
        // from a previous test.
        ChannelRepository.clearAllCaches()
        // commit() writes synchronously, so the favourites and last channel of an earlier test are
        // gone before the activity reads them.
        app.getSharedPreferences("atak_tv_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        StandIn.clear()
        // The full playlist order is A, B, C, Spor Bir, E. ULUSAL holds A, C and E. Kanal B has an
        // empty group and Spor Bir its own group, which the menu test expects as DİĞER and SPOR.
        StandIn.put("https://m3u.example/?file=live.m3u", """
            #EXTM3U
            #EXTINF:-1 tvg-id="a.tr" group-title="ULUSAL",Kanal A
            ${url("a")}
            #EXTINF:-1 tvg-id="b.tr" group-title="",Kanal B
            ${url("b")}
            #EXTINF:-1 tvg-id="c.tr" group-title="ULUSAL",Kanal C
            ${url("c")}
            #EXTINF:-1 group-title="SPOR",Spor Bir
            ${url("spor")}
            #EXTINF:-1 group-title="ULUSAL",Kanal E
            ${url("e")}
        """.trimIndent())
        // The radio station sits in its own group. The radio test opens it by URL.
        StandIn.put("https://m3u.example/?file=radio.m3u", "#EXTM3U\n#EXTINF:-1 group-title=\"Müzik\",Radyo Bir\n$radioUrl\n")
        // Kanal A is in the guide by its name only, Kanal C by its tvg-id only. A programme may
        // have no stop time.
        now = System.currentTimeMillis()
        // Formats now plus the given minutes as a guide timestamp; the 60_000L literal makes the
        // product a Long. For example t(-30) and t(30) bracket Kanal A's one-hour news programme
        // around now.
        fun t(minutes: Int) = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(now + minutes * 60_000L) + " +0300"
        StandIn.put("https://epg.example/guide/epg.xml", """
            <tv><channel id="epg.a"><display-name>Kanal A</display-name></channel>
            <channel id="c.tr"><display-name>C HD</display-name></channel>
            <programme start="${t(-30)}" stop="${t(30)}" channel="epg.a"><title>Haberler</title><desc>Günün özeti</desc></programme>
            <programme start="${t(30)}" stop="${t(90)}" channel="epg.a"><title>Film</title></programme>
            <programme start="${t(-120)}" channel="c.tr"><title>Sabah</title></programme>
            <programme start="${t(-10)}" stop="${t(50)}" channel="c.tr"><title>Belgesel</title></programme></tv>
        """.trimIndent())
    }

    // --- helpers ---
    private fun liveTv() = Intent(app, MainActivity::class.java).putExtra("media_type", 1)

    /**
     * setup() runs create, start, resume and visible. The helper returns only once the player has
     * a media item, so every test begins with a channel already chosen.
     */
    private fun open(intent: Intent = liveTv()): ActivityController<MainActivity> {
        val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idleUntil { playing(c.get()) != null }
        return c
    }

    /**
     * The cast requires the activity to give its PlayerView an ExoPlayer. The state checks below
     * all go through this helper.
     */
    private fun player(a: MainActivity) = a.findViewById<PlayerView>(R.id.playerView).player as ExoPlayer
    /**
     * Null until a media item is set, which is what open() and several tests wait on.
     */
    private fun playing(a: MainActivity) = player(a).currentMediaItem?.localConfiguration?.uri?.toString()
    /**
     * Calls onKeyDown directly, skipping window dispatch and focus, so only the activity's own key
     * handling is exercised.
     */
    private fun key(a: MainActivity, code: Int) = a.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
    /**
     * Runs the paused main looper forward by the given time, firing posted delays such as fades
     * and the number-entry timer.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun shown(a: MainActivity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Reads one text per adapter position. findViewHolderForAdapterPosition gives null for a row
     * that is not laid out, so every row must be on screen, as in the short lists here.
     */
    private fun rows(a: MainActivity, rv: Int, tv: Int): List<String> {
        val list = a.findViewById<RecyclerView>(rv)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(tv).text.toString() }
    }
    private fun row(a: MainActivity, rv: Int, pos: Int) = a.findViewById<RecyclerView>(rv).findViewHolderForAdapterPosition(pos)!!.itemView
    private fun channels(a: MainActivity) = rows(a, R.id.rvChannelsMenu, R.id.tvChannelName)
    private fun categories(a: MainActivity) = rows(a, R.id.rvCategories, R.id.tvCategory)

    /** The guide loads beside the playlists: OK (hide / show) until the bar shows [title]. */
    private fun epgShows(a: MainActivity, title: String) = idleUntil {
        // Each round lets 400 ms pass for the guide load and the bar's animation before checking.
        idle(400)
        val ok = shown(a, R.id.epgBar) && text(a, R.id.tvNowTitle) == title
        // If the bar is hidden, OK shows it with whatever guide has loaded. If it shows an older
        // title, OK hides it and the next round shows it again.
        if (!ok) key(a, KeyEvent.KEYCODE_DPAD_CENTER)
        ok
    }

    /**
     * A touch down and up 50 ms apart at one point of the screen. The menu test expects this to
     * open the channel menu.
     */
    private fun tap(a: MainActivity) {
        val t = SystemClock.uptimeMillis()
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900f, 500f, 0))
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 900f, 500f, 0))
        idle(300)
    }

    // --- jobs ---

    @Test
    fun opening_securityLetsInLoadsPlaylistsAndPlaysFirst() {
        // Only create() runs at first, so the state before start can be checked.
        val c = Robolectric.buildActivity(MainActivity::class.java, liveTv()).create()
        val a = c.get()
        // The activity has not finished itself during create, so the entry check let the live-TV
        // intent through.
        assertFalse(a.isFinishing)
        // The loading label stays up while the playlists are read and is hidden once playback
        // starts.
        assertTrue(shown(a, R.id.tvLoading))
        c.start().resume().visible()
        idleUntil { playing(a) != null }
        assertFalse(shown(a, R.id.tvLoading))
        assertEquals(url("a"), playing(a))
    }

    @Test
    fun firstChannel_featuredChannelByUrlIsPlayedAndSaved() {
        // SELECT_CHANNEL_DIRECTLY with a CHANNEL_URL plays that channel instead of the list's
        // first.
        val a = open(liveTv().putExtra("SELECT_CHANNEL_DIRECTLY", true).putExtra("CHANNEL_URL", url("c")).putExtra("CHANNEL_NAME", "Kanal C")).get()
        assertEquals(url("c"), playing(a))
        // The chosen channel's name is stored as last_channel_name, which a later open restores by
        // name.
        assertEquals("Kanal C", app.getSharedPreferences("atak_tv_prefs", Context.MODE_PRIVATE).getString("last_channel_name", null))
    }

    @Test
    fun radio_showsBackgroundVuBarsAndIcyTitle() {
        // Built without setup() so a layout listener can be attached to a VU bar before the first
        // layout.
        val c = Robolectric.buildActivity(MainActivity::class.java, liveTv().putExtra("SELECT_CHANNEL_DIRECTLY", true).putExtra("CHANNEL_URL", radioUrl)).create()
        val a = c.get()
        val bar = a.findViewById<ViewGroup>(R.id.vuMeterContainer).getChildAt(1)
        val heights = mutableSetOf<Int>()
        // Collects every height the second bar takes. More than three distinct heights after a
        // second shows the bars keep changing.
        bar.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ -> heights += v.height }
        c.start().resume().visible()
        idleUntil { playing(a) != null }
        idle(1000)
        assertEquals(radioUrl, playing(a))
        assertEquals(MediaMetadata.MEDIA_TYPE_RADIO_STATION, player(a).currentMediaItem!!.mediaMetadata.mediaType)
        // For a radio item the video view is hidden, and the radio background with the station
        // name shows instead.
        assertFalse(shown(a, R.id.playerView))
        assertTrue(shown(a, R.id.ivRadioPlaybackBg))
        assertEquals("Radyo Bir", text(a, R.id.tvRadioChannelName))
        assertTrue("VU bar heights: $heights", heights.size > 3)

        // The ICY title reaches the player's listeners as its metadata renderer delivers it.
        val f = player(a).javaClass.getDeclaredField("componentListener").apply { isAccessible = true }
        (f.get(player(a)) as MetadataOutput).onMetadata(Metadata(IcyInfo(ByteArray(0), "Şarkı Adı", null)))
        // The station name and the ICY stream title are joined with " - ".
        assertEquals("Radyo Bir - Şarkı Adı", text(a, R.id.tvRadioChannelName))
    }

    @Test
    fun epgBar_nowNextProgressFadeAndOkToggle() {
        val a = open().get()
        // Kanal A plays first, and its current programme in the guide is Haberler.
        epgShows(a, "Haberler")
        val fmt = SimpleDateFormat("HH:mm", Locale.US)
        // Haberler runs from now minus 1,800,000 ms (30 min) to now plus 30 min, shown as HH:mm
        // start and end.
        assertEquals("${fmt.format(now - 1_800_000)} - ${fmt.format(now + 1_800_000)}", text(a, R.id.tvNowTime))
        assertEquals("Günün özeti", text(a, R.id.tvNowDesc))
        assertEquals("Film", text(a, R.id.tvNextTitle))
        // The next programme, Film, starts where Haberler ends, so the next time and the progress
        // end time are both now plus 30 min.
        assertEquals(fmt.format(now + 1_800_000), text(a, R.id.tvNextTime))
        assertEquals(fmt.format(now + 1_800_000), text(a, R.id.tvProgressEndTime))
        // Half an hour into the programme, the progress label reads 30 or 31 minutes with seconds,
        // depending on how long setup took.
        assertTrue(text(a, R.id.tvProgressTime).matches(Regex("3[01]:\\d\\d")))
        idle(1100)
        val fill = a.findViewById<View>(R.id.progressBarFill)
        val track = (fill.parent as View).width
        // Half of a one-hour programme has passed, so the fill's width must be 45 to 55 percent of
        // its parent's width.
        assertTrue(track > 0 && fill.layoutParams.width in track * 45 / 100..track * 55 / 100)

        // With no key pressed since it appeared, the bar has faded away by this point.
        idle(5000)
        assertFalse(shown(a, R.id.epgBar))
        key(a, KeyEvent.KEYCODE_DPAD_CENTER)
        idle(400)
        assertTrue(shown(a, R.id.epgBar))
        // ENTER toggles the bar just like DPAD_CENTER, here hiding it.
        key(a, KeyEvent.KEYCODE_ENTER)
        idle(400)
        assertFalse(shown(a, R.id.epgBar))
    }

    @Test
    fun zapping_upAndDownPlayPreviousAndNextOfTheList() {
        val a = open().get()
        // Zapping stays inside Kanal A's category, ULUSAL (A, C, E), so DOWN goes from A to C and
        // skips Kanal B.
        key(a, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(url("c"), playing(a))
        // CHANNEL_DOWN moves the same way as DPAD_DOWN.
        key(a, KeyEvent.KEYCODE_CHANNEL_DOWN)
        assertEquals(url("e"), playing(a))
        key(a, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(url("c"), playing(a))
    }

    @Test
    fun channelMenu_opensOnCategoryChoosesAndPlays() {
        // Opening on Kanal C makes the menu open on C's category.
        val a = open(liveTv().putExtra("SELECT_CHANNEL_DIRECTLY", true).putExtra("CHANNEL_URL", url("c"))).get()
        // LEFT during playback opens the channel menu.
        key(a, KeyEvent.KEYCODE_DPAD_LEFT)
        idle(300)
        assertTrue(shown(a, R.id.channelMenuOverlay))
        // The fixed entries TÜMÜ and FAVORİLER come first, then the groups in playlist order with
        // the empty group as DİĞER, then RADYO for the radio playlist.
        assertEquals(listOf("TÜMÜ", "FAVORİLER", "ULUSAL", "DİĞER", "SPOR", "RADYO"), categories(a))
        // The channel list shows the playing channel's category, ULUSAL.
        assertEquals(listOf("Kanal A", "Kanal C", "Kanal E"), channels(a))

        // Position 4 is SPOR. Focusing it and pressing OK loads its channels.
        row(a, R.id.rvCategories, 4).requestFocus()
        key(a, KeyEvent.KEYCODE_DPAD_CENTER)
        idle(100)
        assertEquals(listOf("Spor Bir"), channels(a))
        // RIGHT moves focus from the categories to the channels, and LEFT moves it back.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(a.findViewById<View>(R.id.rvChannelsMenu).hasFocus())
        key(a, KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(a.findViewById<View>(R.id.rvCategories).hasFocus())
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        // OK on the focused channel plays it and closes the overlay.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER)
        idle(400)
        assertFalse(shown(a, R.id.channelMenuOverlay))
        assertEquals(url("spor"), playing(a))

        // A tap on the playing video reopens the menu.
        tap(a)
        assertTrue(shown(a, R.id.channelMenuOverlay))
        // Clicking TÜMÜ lists the whole playlist, where position 1 is Kanal B.
        row(a, R.id.rvCategories, 0).performClick()
        idle(100)
        row(a, R.id.rvChannelsMenu, 1).performClick()
        idle(400)
        assertFalse(shown(a, R.id.channelMenuOverlay))
        assertEquals(url("b"), playing(a))

        key(a, KeyEvent.KEYCODE_DPAD_LEFT)
        idle(300)
        // With the menu open, BACK only closes the menu and the activity stays.
        key(a, KeyEvent.KEYCODE_BACK)
        idle(300)
        assertFalse(shown(a, R.id.channelMenuOverlay))
        assertFalse(a.isFinishing)
    }

    @Test
    fun search_filtersSelectedCategoryIgnoringCaseAndEnterFocusesResults() {
        // Appends three ULUSAL channels to the stored live playlist before the activity opens, so
        // they join the lists.
        File(StandIn.data, "m3u.example/index?file=live.m3u").appendText("\n" + """
            #EXTINF:-1 group-title="ULUSAL",TRT MÜZİK
            ${url("muzik")}
            #EXTINF:-1 group-title="ULUSAL",AKDENİZ TV
            ${url("akdeniz")}
            #EXTINF:-1 group-title="ULUSAL",TRT HABER
            ${url("haber")}
        """.trimIndent())
        val a = open().get()
        key(a, KeyEvent.KEYCODE_DPAD_LEFT)
        idle(300)
        // The search filters the selected category's list, ULUSAL here.
        val search = a.findViewById<EditText>(R.id.etChannelSearch)
        search.requestFocus()
        // An upper-case query finds "Kanal C", so matching ignores case.
        search.setText("KANAL C")
        idle(100)
        assertEquals(listOf("Kanal C"), channels(a))
        // The Turkish capital İ matches i as well.
        assertEquals(listOf("TRT MÜZİK", "AKDENİZ TV", "TRT HABER"), listOf("müzik", "deniz", "haber").map {
            search.setText(it)
            idle(100)
            channels(a).single()
        })
        // "kanal" gives A, C and E but not Kanal B, which is outside the selected category.
        search.setText("kanal")
        idle(100)
        assertEquals(listOf("Kanal A", "Kanal C", "Kanal E"), channels(a))
        // Sent through dispatchKeyEvent so the focused search field receives ENTER. The results
        // list then takes the focus.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        assertTrue(a.findViewById<View>(R.id.rvChannelsMenu).hasFocus())
    }

    @Test
    fun favourites_rightTogglesWithToastStarAndFavoritesCategory() {
        val a = open().get()
        // RIGHT during playback toggles the playing channel as a favourite, with a toast and a
        // filled star on the bar.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("⭐ Kanal A favorilere eklendi", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.ic_star_filled, shadowOf(a.findViewById<ImageView>(R.id.ivFavoriteEpg).drawable).createdFromResId)
        key(a, KeyEvent.KEYCODE_DPAD_LEFT)
        idle(300)
        // Position 1 is FAVORİLER, which now lists Kanal A with its star shown.
        row(a, R.id.rvCategories, 1).performClick()
        idle(100)
        assertEquals(listOf("Kanal A"), channels(a))
        assertTrue(row(a, R.id.rvChannelsMenu, 0).findViewById<View>(R.id.ivFavorite).visibility == View.VISIBLE)
        // BACK closes the menu so the next RIGHT reaches playback again.
        key(a, KeyEvent.KEYCODE_BACK)
        idle(300)
        // A second RIGHT removes the favourite and the bar's star returns to the outline drawable.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("⭐ Kanal A favorilerden çıkarıldı", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.ic_star, shadowOf(a.findViewById<ImageView>(R.id.ivFavoriteEpg).drawable).createdFromResId)
    }

    @Test
    fun numberKeys_playThePositionAfterTwoSeconds() {
        val a = open().get()
        // Digits build up in tvNumericInput, so "04" names position 4 of the full playlist.
        key(a, KeyEvent.KEYCODE_0)
        key(a, KeyEvent.KEYCODE_4)
        assertEquals("04", text(a, R.id.tvNumericInput))
        // At 1.9 s the entry is still pending and Kanal A still plays.
        idle(1900)
        assertEquals(url("a"), playing(a))
        // By 2.1 s the entry is applied: position 4, counting from 1 in A, B, C, Spor Bir, E, is
        // Spor Bir, and the digits are hidden.
        idle(200)
        assertEquals(url("spor"), playing(a))
        assertFalse(shown(a, R.id.tvNumericInput))
    }

    @Test
    fun backLeavesAndPauseResumeDriveThePlayer() {
        val c = open()
        val a = c.get()
        // Pausing the activity clears playWhenReady, and resuming sets it again.
        c.pause()
        assertFalse(player(a).playWhenReady)
        c.resume()
        assertTrue(player(a).playWhenReady)
        // BACK with no overlay open leaves the activity.
        key(a, KeyEvent.KEYCODE_BACK)
        assertTrue(a.isFinishing)
    }

    // --- rules ---

    @Test
    fun firstChannel_unknownUrlFallsBackToFirstAndLastPlayedIsRestoredByName() {
        // An unknown URL matches no channel, so the first channel, Kanal A, plays.
        assertEquals(url("a"), playing(open(liveTv().putExtra("SELECT_CHANNEL_DIRECTLY", true).putExtra("CHANNEL_URL", "https://channels.example/none.ts")).get()))
        // A stored last channel name is restored on a plain open that names no channel.
        app.getSharedPreferences("atak_tv_prefs", Context.MODE_PRIVATE).edit().putString("last_channel_name", "Kanal E").commit()
        assertEquals(url("e"), playing(open().get()))
    }

    @Test
    fun epg_matchesByTvgIdWhenNameIsMissingAndSaysNothingWithoutGuide() {
        val a = open(liveTv().putExtra("SELECT_CHANNEL_DIRECTLY", true).putExtra("CHANNEL_URL", url("c"))).get()
        // Kanal C is found by its tvg-id. Its open-ended Sabah gives way to Belgesel, which
        // started later, as the current programme.
        epgShows(a, "Belgesel")
        // Nothing follows Belgesel in the guide.
        assertEquals("Program yok", text(a, R.id.tvNextTitle))
        // A number jumps across categories to Spor Bir, which has no guide entries.
        key(a, KeyEvent.KEYCODE_4)
        idle(2200)
        assertEquals(url("spor"), playing(a))
        // A channel change shows the bar, with the channel name as title and the no-information
        // text as description.
        assertTrue(shown(a, R.id.epgBar))
        assertEquals("Spor Bir", text(a, R.id.tvNowTitle))
        assertEquals("Program bilgisi yok", text(a, R.id.tvNowDesc))
    }

    @Test
    fun player_hlsOnPort8080IsPlayedAsHlsAndTsAsTs() {
        // An HLS address on port 8080, appended to ULUSAL as Kanal H.
        val hls = "http://channels.example:8080/live/kanal.m3u8"
        File(StandIn.data, "m3u.example/index?file=live.m3u").appendText("\n#EXTINF:-1 group-title=\"ULUSAL\",Kanal H\n$hls\n")
        val a = open(liveTv().putExtra("SELECT_CHANNEL_DIRECTLY", true).putExtra("CHANNEL_URL", hls)).get()
        assertEquals(hls, playing(a))
        // This item carries the HLS MIME type, and the next channel's .ts address carries the
        // MPEG-TS one.
        assertEquals(MimeTypes.APPLICATION_M3U8, player(a).currentMediaItem!!.localConfiguration!!.mimeType)
        // ULUSAL now ends with Kanal H, so DOWN wraps to Kanal A.
        key(a, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(url("a") to MimeTypes.VIDEO_MP2T, playing(a) to player(a).currentMediaItem!!.localConfiguration!!.mimeType)
    }

    @Test
    fun zapping_wrapsAtBothEnds() {
        val a = open().get()
        // UP from the first ULUSAL channel wraps to the last, Kanal E. DOWN from E wraps back to
        // A.
        key(a, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(url("e"), playing(a))
        key(a, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(url("a"), playing(a))
    }

    @Test
    fun favourites_starClickSurvivesRestart() {
        val c = open()
        // Clicking the bar's star saves the favourite just as RIGHT does.
        c.get().findViewById<View>(R.id.ivFavoriteEpg).performClick()
        idle(200)
        // After a full teardown, the new activity must read the favourite from storage.
        c.pause().stop().destroy()
        val a = open().get()
        key(a, KeyEvent.KEYCODE_DPAD_LEFT)
        idle(300)
        row(a, R.id.rvCategories, 1).performClick()
        idle(100)
        assertEquals(listOf("Kanal A"), channels(a))
    }

    @Test
    fun numberKeys_numberPastTheListDoesNothing() {
        val a = open().get()
        // Position 7 is past the five channels, so nothing changes after the two-second wait.
        key(a, KeyEvent.KEYCODE_7)
        idle(2100)
        assertEquals(url("a"), playing(a))
    }
}
