/*
 * Opens SettingsActivity the way the main menu's Settings button does and checks its cache-size
 * readout, its three confirm-then-clear buttons, D-pad focus and back. setUp empties StandIn and
 * the in-memory caches of ChannelRepository and MainMenuActivity, so each test's menu loads from
 * scratch. A clearing test serves one playlist, opens the menu, clears, serves a different
 * playlist under the same URL and opens a menu again: the featured channel row must then show the
 * new name. confirm and cacheSizeShown poll the status texts, because the work finishes off the
 * main thread.
 */
package com.garsanix.ataktv

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.channels.Channel
import com.garsanix.ataktv.data.ChannelRepository
import com.garsanix.ataktv.data.SeriesRepository
import com.garsanix.ataktv.utils.PreferencesManager
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new PreferencesManager on every access, reading the application of the current test.
     */
    private val prefs get() = PreferencesManager(app)
    /**
     * Whatever is served here fills the menu's featured channel row, as the tests below show.
     */
    private val live = "https://m3u.example/?file=live.m3u"

    @Before
    fun setUp() {
        StandIn.clear()
        ChannelRepository.clearAllCaches()
        MainMenuActivity.clearFeaturedCache()
    }

    /**
     * The stream URL changes with the name's length: "Kanal A" has 7 characters and yields 7.m3u8.
     */
    private fun playlist(name: String) =
        "#EXTM3U\n#EXTINF:-1 group-title=\"ULUSAL\",$name\nhttps://live.example/${name.length}.m3u8\n"

    /** Starts the launcher and waits until both featured rows are built (and cached). */
    private fun openMenu(intent: Intent? = null): MainMenuActivity {
        val menu = Robolectric.buildActivity(MainMenuActivity::class.java, intent).setup().get()
        val rows = listOf(R.id.rvFeatured, R.id.rvFeaturedChannels).map { menu.findViewById<RecyclerView>(it) }
        // Both featured rows having adapters means the menu has finished building and caching
        // them.
        idleUntil { rows.all { it.adapter != null } }
        return menu
    }

    /** Takes every activity start recorded so far. */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /** Opens Settings as the app does: the main menu's Settings button. */
    private fun openSettings(menu: MainMenuActivity = Robolectric.buildActivity(MainMenuActivity::class.java).setup().get()): SettingsActivity {
        // Drains the starts from setting up the menu, so single below sees only the Settings
        // start.
        started()
        menu.findViewById<View>(R.id.btnSettings).performClick()
        // single throws if the click started no activity or several.
        val intent = started().single()
        assertEquals(SettingsActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().windowFocusChanged(true).get()
    }

    private fun SettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Clicks [button], checks the dialog's title, says yes and waits for the final status. */
    private fun SettingsActivity.confirm(button: Int, title: String): String {
        findViewById<Button>(button).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(title, shadowOf(dialog).title.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Only a final status begins with ✓ or ✗; interim texts do not, so polling stops on the
        // result.
        idleUntil { text(R.id.tvStatus).startsWith("✓") || text(R.id.tvStatus).startsWith("✗") }
        return text(R.id.tvStatus)
    }

    private fun cacheSizeShown(): String {
        val settings = openSettings()
        // The size text ends with "..." while it is still being computed.
        idleUntil { !settings.text(R.id.tvCacheSize).endsWith("...") }
        return settings.text(R.id.tvCacheSize).removePrefix("Önbellek Boyutu: ")
    }

    private fun fillCacheDir(bytes: Long) {
        // Empties the cache folder first, so the one file set below is the whole measured size.
        app.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        // setLength gives the file its length without writing any data, so even the 1 GB case is
        // quick.
        RandomAccessFile(File(app.cacheDir, "blob"), "rw").use { it.setLength(bytes) }
    }

    @Test
    fun cacheSizeCountsTheWholeCacheFolder() {
        File(app.cacheDir, "a/b").mkdirs()
        File(app.cacheDir, "a/b/x.bin").writeBytes(ByteArray(1000))
        File(app.cacheDir, "y.bin").writeBytes(ByteArray(536))
        // Nested folders count: 1000 + 536 = 1536 bytes, and 1536 / 1024 = 1.50.
        assertEquals("1.50 KB", cacheSizeShown())
    }

    @Test
    fun cacheSizeUnitsChangeAtEach1024() {
        val shown = listOf(1023L, 1024L, 1024L * 1024 - 1, 1024L * 1024, 1L shl 30).map {
            fillCacheDir(it)
            cacheSizeShown()
        }
        // 1023 bytes stay in B; 1048575 bytes give 1023.999 KB, shown as 1024.00 KB, because the
        // KB unit is chosen before rounding; exactly 1048576 bytes give 1.00 MB.
        assertEquals(listOf("1023 B", "1.00 KB", "1024.00 KB", "1.00 MB", "1.00 GB"), shown)
    }

    @Test
    fun clearCacheEmptiesEveryCacheAndRestartsAtTheLauncher() {
        StandIn.put(live, playlist("Kanal A"))
        // Opening the menu caches the live playlist and the featured rows, so the clear below has
        // something to empty.
        val menu = openMenu()
        File(app.cacheDir, "x.bin").writeBytes(ByteArray(10))
        prefs.saveCachedM3UData("#EXTM3U")
        prefs.saveVodCache(2, listOf(Channel(name = "Film", url = "https://vod.example/f.mp4")))
        // Serves a one-category index with the given name and reads categories through a new
        // repository; if a cache survived, the old name would come back instead.
        fun seriesCategories(name: String): List<String> {
            StandIn.put("https://series-data.example/index.json", """[{"name":"$name","indexUrl":"","detailUrl":""}]""")
            return runBlocking { SeriesRepository(app).getCategories() }.map { it.name }
        }
        seriesCategories("Yerli")
        val settings = openSettings(menu)

        assertEquals("✓ Önbellek temizlendi! Uygulama yeniden başlatılıyor...",
            settings.confirm(R.id.btnClearCache, "Önbelleği Temizle"))
        assertFalse(File(app.cacheDir, "x.bin").exists())
        // Cleared values read back as an empty string, time 0 and an empty VOD list.
        assertEquals(listOf("", 0L, 0), listOf(prefs.getCachedM3UData(), prefs.getLastM3UUpdateTime(), prefs.getVodCache(2).size))
        assertNull(ChannelRepository.cachedLiveChannels)
        // The new name comes back, with TÜMÜ prepended, so the series cache was emptied.
        assertEquals(listOf("TÜMÜ", "Yabancı"), seriesCategories("Yabancı"))
        val launcher = MainMenuActivity::class.java.name
        // The launcher is not restarted at once.
        assertTrue(started().none { it.component?.className == launcher })

        // Within 1500 ms of virtual time the restart is started with FLAG_ACTIVITY_CLEAR_TOP and
        // Settings finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        val restart = started().single { it.component?.className == launcher }
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(settings.isFinishing)

        // The restarted launcher builds its rows anew instead of reusing the cleared ones.
        StandIn.put(live, playlist("Kanal B"))
        assertEquals(listOf("Kanal B"), channelRow(openMenu(restart)))
    }

    @Test
    fun clearM3uCacheClearsPlaylistsAndFeaturedRows() {
        StandIn.put(live, playlist("Kanal A"))
        val settings = openSettings(openMenu())
        // M3U data is saved after Settings opens, so the clear must remove data written while the
        // screen is showing.
        prefs.saveCachedM3UData("#EXTM3U")

        assertEquals("✓ M3U önbelleği temizlendi! Ana ekrana dönüp tekrar girin.",
            settings.confirm(R.id.btnClearM3UCache, "M3U Önbelleğini Temizle"))
        assertEquals(listOf("", 0L), listOf(prefs.getCachedM3UData(), prefs.getLastM3UUpdateTime()))
        // The back button is enabled again once the operation ends.
        assertTrue(settings.findViewById<Button>(R.id.btnBack).isEnabled)

        StandIn.put(live, playlist("Kanal B"))
        assertEquals(listOf("Kanal B"), channelRow(openMenu()))
    }

    @Test
    fun reloadM3uListsMakesTheNextVisitLoadThemAnew() {
        StandIn.put(live, playlist("Kanal A"))
        val settings = openSettings(openMenu())

        assertEquals("✓ M3U listeleri yenilendi! Ana ekrana dönüp tekrar girin.",
            settings.confirm(R.id.btnReloadM3U, "M3U Listelerini Yenile"))

        StandIn.put(live, playlist("Kanal B"))
        assertEquals(listOf("Kanal B"), channelRow(openMenu()))
    }

    @Test
    fun dpadMovesTheHighlightAndBackCloses() {
        val settings = openSettings()
        val buttons = listOf(R.id.btnClearCache, R.id.btnClearM3UCache, R.id.btnReloadM3U, R.id.btnBack)
            .map { settings.findViewById<Button>(it) }
        // A button counts as highlighted when its background came from the tv_button_focus
        // resource.
        fun highlighted() = buttons.map { shadowOf(it.background).createdFromResId == R.drawable.tv_button_focus }

        assertTrue(buttons[0].isFocused)
        // Through the window's input queue, which moves focus for keys the views leave unhandled.
        val root = settings.window.decorView.parent as android.view.ViewRootImpl
        repeat(2) {
            listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { root.dispatchInputEvent(KeyEvent(it, KeyEvent.KEYCODE_DPAD_DOWN)) }
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Two presses of down move focus from the first button to the third.
        assertTrue(buttons[2].isFocused)
        // Only the focused button wears the highlight.
        assertEquals(listOf(false, false, true, false), highlighted())

        buttons[3].performClick()
        assertTrue(settings.isFinishing)

        val again = openSettings()
        // onKeyDown returns true for the back key, meaning it was handled, and the activity
        // finishes.
        assertTrue(again.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(again.isFinishing)
    }

    private fun channelRow(menu: MainMenuActivity): List<String> {
        val row = menu.findViewById<RecyclerView>(R.id.rvFeaturedChannels)
        // An explicit measure and a 2000 by 400 layout make the RecyclerView create child rows,
        // which the read below needs.
        row.measure(0, 0)
        row.layout(0, 0, 2000, 400)
        return (0 until row.childCount).map { row.getChildAt(it).findViewById<TextView>(R.id.txtTitle).text.toString() }
    }
}
