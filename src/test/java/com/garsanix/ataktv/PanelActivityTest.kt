/*
 * Drives PanelActivity under Robolectric on a television-sized screen, where opening the activity
 * at once shows a PIN dialog. Each test either works that dialog or gets past it through
 * openBehindGate. setUp empties StandIn, so every network read fails until a test puts the files
 * it needs. settle and await move the main looper forward in 100 ms steps until a condition holds,
 * because the activity's loads finish on other threads and post their results back. The view
 * getters look views up again on every access, so assertions see the RecyclerView children as they
 * are after each rebind.
 */
package com.garsanix.ataktv

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.browse.SelectableCategoryAdapter
import com.garsanix.ataktv.utils.PanelStatusHelper
import kotlinx.coroutines.launch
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The Panels screen: the PIN gate, then (behind it, entered as PinDialog's onSuccess does) its jobs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h1200dp-television-mdpi")
class PanelActivityTest {

    /**
     * Set on every call to open, so the view helpers always read the activity the test built last.
     */
    private lateinit var activity: PanelActivity
    /**
     * A getter, so each test reads the preferences file of the application Robolectric builds for
     * that test; the tests below seed saved_pin and ban_timestamp here before opening the screen.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("atak_security_prefs", 0)

    /**
     * Runs before each test, so a file served for one test can never answer a request made in
     * another.
     */
    @Before
    fun setUp() = StandIn.clear()

    /** As MainMenuActivity's Panels button starts it. */
    private fun open() = Robolectric.buildActivity(PanelActivity::class.java).setup().get().also { activity = it }

    /** What the gate does on success: onSuccess, then the dialog closes. */
    private fun openBehindGate() {
        // Calls showSources directly instead of typing a correct PIN, then dismisses the dialog so
        // later lookups reach the activity's own views rather than the dialog's.
        open().showSources()
        ShadowDialog.getLatestDialog().dismiss()
        settle()
    }

    /**
     * Advances the main looper's virtual clock by 100 ms, running posted work and any delayed
     * messages that fall due in that window.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    /**
     * Each round settles first and then tests done, so results posted from IO threads get a chance
     * to land; idleUntil throws after its ten-second limit.
     */
    private fun await(done: () -> Boolean) = idleUntil { settle(); done() }
    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    /**
     * Only the attached children, i.e. the rows the RecyclerView has laid out, not every item in
     * its adapter.
     */
    private fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it) }
    private fun RecyclerView.texts(id: Int) = rows().map { it.findViewById<TextView>(id).text.toString() }
    /**
     * first throws NoSuchElementException when no attached row shows the text, so a missing row
     * fails the test at the lookup.
     */
    private fun RecyclerView.row(id: Int, text: String) = rows().first { it.findViewById<TextView>(id).text == text }
    private val categories get() = view<RecyclerView>(R.id.rv_sources)
    private val channels get() = view<RecyclerView>(R.id.rvPanelChannels)
    private val channelArea get() = view<View>(R.id.layoutChannelArea)

    /**
     * Maps each digit to its keycode: '7' gives KEYCODE_0 + 7, which is KEYCODE_7. Only
     * ACTION_DOWN events are sent, straight to the dialog's onKeyDown.
     */
    private fun typePin(dialog: android.app.Dialog, pin: String) =
        pin.forEach { val code = KeyEvent.KEYCODE_0 + (it - '0'); dialog.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code)) }

    private fun loadPlaylist(text: String) {
        // The parse runs in the activity's lifecycleScope, so it is tied to the activity's life;
        // loadPlaylist returns only once the channel area is visible and holds at least one row.
        activity.lifecycleScope.launch { parseM3uTaskA(activity, text) }
        await { channelArea.visibility == View.VISIBLE && channels.childCount > 0 }
    }

    // Job 1
    @Test
    fun panelsOpenOnThePinGateWhichCountsDownTriesLocksForFifteenMinutesAndCancels() {
        // Checks the whole lockout cycle: wrong tries count down, the lock disables the pad for
        // fifteen minutes of virtual time, nothing behind the gate gets built, and Cancel leaves
        // the screen.
        open()
        val dialog = ShadowDialog.getLatestDialog()
        val status = dialog.findViewById<TextView>(R.id.tvStatus)
        assertTrue(dialog.isShowing)
        // left runs from 4 down to 1, so the first wrong entry must leave 4 tries and the fourth
        // must leave 1.
        for (left in 4 downTo 1) {
            typePin(dialog, "1234")
            await { status.text.toString() == "❌ Hatalı! Kalan Hak: $left" }
        }
        // The fifth wrong try goes through the on-screen pad and the submit button, so clicks and
        // key events are shown to count toward the same limit.
        listOf(R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btnSubmit).forEach { dialog.findViewById<View>(it).performClick() }
        // Matched by prefix only, because a few virtual seconds can pass between the lock and this
        // check.
        await { status.text.startsWith("🚫 Bekleyin: 14d 5") }
        assertFalse(dialog.findViewById<View>(R.id.btn1).isEnabled)
        // Moves virtual time on the main looper, so the fifteen-minute lock runs out without any
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        assertEquals("Lütfen Giriş Şifresini Yazın", status.text.toString())
        assertTrue(dialog.findViewById<View>(R.id.btn1).isEnabled)
        // The sources list never received an adapter, so a locked gate never reaches showSources.
        assertNull(view<RecyclerView>(R.id.rvPanelSources).adapter)

        // Cancelling the gate finishes the whole activity instead of merely closing the dialog.
        dialog.findViewById<View>(R.id.btnCancel).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aSavedPinIsCheckedSilentlyAndItsRefusalShowsThePadWithoutCostingATry() {
        // commit writes synchronously, so the saved PIN is in place before open reads it.
        prefs.edit().putString("saved_pin", "1234").commit()
        open()
        val dialog = ShadowDialog.getLatestDialog()
        // The grandparent of btn0 is the container whose visibility tells whether the keypad is
        // shown.
        val pad = dialog.findViewById<View>(R.id.btn0).parent.parent as View
        val status = dialog.findViewById<TextView>(R.id.tvStatus)
        // A refused saved PIN shows a warning, leaves the pad visible and removes the stored PIN.
        await { status.text.startsWith("⚠️ Giriş şifresi güncellenmiş!") }
        assertEquals(View.VISIBLE, pad.visibility)
        assertNull(PanelStatusHelper.getSavedPin(activity))
        typePin(dialog, "1234")
        // After the silent refusal, the first typed wrong PIN still leaves 4 tries, so the silent
        // check consumed none.
        await { status.text.toString() == "❌ Hatalı! Kalan Hak: 4" }

        // Back on the dialog also finishes the activity.
        dialog.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aBanOutlivesTheScreenAndRefusesWithoutAskingTheServer() {
        // The ban ends ten minutes from now (600000 ms), so the countdown has to start with 10
        // minutes.
        prefs.edit().putLong("ban_timestamp", System.currentTimeMillis() + 10 * 60 * 1000).commit()
        open()
        val dialog = ShadowDialog.getLatestDialog()
        typePin(dialog, "1234")
        // One idle is enough here, since the test waits for no network round trip.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialog.findViewById<TextView>(R.id.tvStatus).text.startsWith("🚫 Bekleyin: 10d"))
    }

    // Job 2
    @Test
    fun behindTheGateTheSourcesAreListedWithNameAndLogo() {
        openBehindGate()
        val sources = view<RecyclerView>(R.id.rvPanelSources)
        // Checks the exact order of all twelve names as displayed, not only which names appear.
        assertEquals(listOf("Atom TV", "Boncuk TV", "BoruTV", "CatCast", "Giniko", "KapakTV", "Salamis TV", "Selçuk TV",
            "TRGoal", "Tabii", "Ücretsiz TV", "Vavoo"), sources.texts(R.id.tvSourceName))
        sources.rows().forEach {
            // Every row shows the no_thumbnail resource, since nothing is served for source logos
            // in this test.
            assertEquals(R.drawable.no_thumbnail, shadowOf(it.findViewById<ImageView>(R.id.ivSourceLogo).drawable).createdFromResId)
        }
    }

    // Job 3 (BoruTV: its channels from SecurityHelper's endpoint, their groups from its reference playlist)
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun choosingASourceLoadsItsCategoriesAndTheChosenCategorysChannelsWithLogos() {
        // Three channels; the second carries only SecondaryLogoImageUrl, so the logo check below
        // relies on the secondary URL being used when no primary one is given.
        StandIn.put("https://boru.example/?file=channels.json", """{"Data":{"AllChannels":[
            {"Name":"Anadolu Haber","PrimaryLogoImageUrl":"https://boru.example/a.png","StreamData":{"HlsStreamUrl":"https://boru.example/a.m3u8"}},
            {"Name":"Kanal B","SecondaryLogoImageUrl":"https://boru.example/a.png","StreamData":{"HlsStreamUrl":"https://boru.example/b.m3u8"}},
            {"Name":"Ekonomi Haber","PrimaryLogoImageUrl":"https://boru.example/a.png","StreamData":{"HlsStreamUrl":"https://boru.example/c.m3u8"}}]}}""")
        // The reference playlist puts the first and third channels in one group and the second in
        // another, linking them by name.
        StandIn.put("https://reference.example/?file=kanallar.txt",
            "#EXTINF:-1 group-title=\"Ulusal\",Anadolu Haber\nx\n#EXTINF:-1 group-title=\"Belgesel\",Kanal B\nx\n#EXTINF:-1 group-title=\"Ulusal\",Ekonomi Haber\nx\n")
        // Real PNG bytes, so in NATIVE graphics mode the logo request yields an image that can
        // actually be decoded.
        StandIn.put("https://boru.example/a.png", File("stubs/data/m3u.example/logo/trt1.png").readBytes())
        openBehindGate()
        val sources = view<RecyclerView>(R.id.rvPanelSources)
        val progress = view<View>(R.id.panelProgressBar)

        sources.row(R.id.tvSourceName, "BoruTV").performClick()
        // The progress bar shows as soon as the click happens and stays until the load ends.
        assertEquals(View.VISIBLE, progress.visibility)
        await { channelArea.visibility == View.VISIBLE && channels.childCount > 0 }
        assertEquals(View.GONE, progress.visibility)
        // Categories appear in the order they first occur in the reference playlist.
        assertEquals(listOf("Ulusal", "Belgesel"), categories.texts(R.id.tvCategoryName))
        // Only the first category's two channels are listed at first.
        assertEquals(listOf("Anadolu Haber", "Ekonomi Haber"), channels.texts(R.id.tvPanelChannelName))
        // Each name shows whole in its card.
        channels.rows().map { it.findViewById<TextView>(R.id.tvPanelChannelName) }.forEach { assertEquals(0, it.layout.getEllipsisCount(it.lineCount - 1)) }
        categories.row(R.id.tvCategoryName, "Belgesel").performClick()
        settle()
        assertEquals(listOf("Kanal B"), channels.texts(R.id.tvPanelChannelName))
        val logo = channels.rows()[0].findViewById<ImageView>(R.id.ivPanelChannelLogo)
        // Waits until the logo has a drawable that was not built from the test_poster resource,
        // i.e. a loaded image took its place.
        await { logo.drawable != null && shadowOf(logo.drawable).createdFromResId != R.drawable.test_poster }

        // This source has nothing served, so its load fails.
        sources.row(R.id.tvSourceName, "Atom TV").performClick()
        await { ShadowToast.getTextOfLatestToast() == "Atom TV: kanal bulunamadı" }
        // On failure the progress bar is hidden again and the channel area is hidden too.
        assertEquals(View.GONE, progress.visibility)
        // No channels of BoruTV under the failed source's name.
        assertEquals(View.GONE, channelArea.visibility)
        assertEquals("Paneller", view<TextView>(R.id.tvPanelTitle).text.toString())
    }

    // Job 4
    @Test
    fun aPlaylistsTextBecomesTheChannelListByTheSourcesM3uRules() {
        openBehindGate()
        // The EXTVLCOPT lines belong to the entry they follow; the third entry has no name after a
        // comma, and the fourth has no group-title.
        loadPlaylist("""
            #EXTM3U
            #EXTINF:-1 tvg-logo="https://m3u.example/logo/trt1.png" group-title="Ulusal",TRT 1
            #EXTVLCOPT:http-user-agent=UA/1
            #EXTVLCOPT:http-referrer=https://ref.example/
            https://live.example/trt1.m3u8
            #EXTINF:-1 group-title="Spor",Spor 1
            https://live.example/spor.m3u8
            #EXTINF:-1 tvg-logo="https://m3u.example/logo/x.png"
            https://live.example/nameless.m3u8
            #EXTINF:-1,TRT 2
            https://live.example/trt2.m3u8
        """.trimIndent())
        // An entry without group-title lands in the Genel category, which is listed after the
        // named groups.
        assertEquals(listOf("Ulusal", "Spor", "Genel"), categories.texts(R.id.tvCategoryName))
        // The first category is selected by default, so only its one channel shows.
        assertEquals(listOf("TRT 1"), channels.texts(R.id.tvPanelChannelName))
        channels.rows()[0].performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("https://live.example/trt1.m3u8", intent.getStringExtra("VIDEO_URL"))
        // http-user-agent becomes the User-Agent header and http-referrer becomes Referer, passed
        // as a serializable HashMap.
        assertEquals(hashMapOf("User-Agent" to "UA/1", "Referer" to "https://ref.example/"), intent.getSerializableExtra("CUSTOM_HEADERS"))
        categories.row(R.id.tvCategoryName, "Genel").performClick()
        settle()
        // Genel holds only the named group-less entry; the nameless entry appears in no list.
        assertEquals(listOf("TRT 2"), channels.texts(R.id.tvPanelChannelName))
    }

    @Test
    fun aShorterCategoryListReplacingAScrolledOneBindsOnlyItsOwnRows() {
        openBehindGate()
        // Thirty entries, each with its own group G1 to G30, give a category list long enough to
        // scroll.
        loadPlaylist((1..30).joinToString("\n") { "#EXTINF:-1 group-title=\"G$it\",K$it\nhttps://live.example/$it.m3u8" })
        // Scrolls far enough that the rows at the top are recycled.
        categories.scrollBy(0, 3000)
        (categories.adapter as SelectableCategoryAdapter).updateCategories(listOf("G1", "G2"))
        // Scrolls back and waits for exactly two rows; leftover rows bound from the longer list
        // would add names.
        categories.scrollBy(0, -3000)
        await { categories.texts(R.id.tvCategoryName) == listOf("G1", "G2") }
    }

    // Job 5
    @Test
    fun choosingAChannelPlaysItWithItsHeaders() {
        // One item with four header key/value pairs, h1 to h4, each pair made of a key field and a
        // value field.
        StandIn.put("https://channels.example/?file=trgoals_data.json", """{"list":{"item":[{"title":"Maç 1",
            "media_url":"https://cdn.example/mac1.m3u8","group":"Spor","h1Key":"User-Agent","h1Val":"UA/2",
            "h2Key":"Referer","h2Val":"https://trgoal.example/","h3Key":"Authorization","h3Val":"Bearer t","h4Key":"X-Extra","h4Val":"1"}]}}""")
        openBehindGate()
        view<RecyclerView>(R.id.rvPanelSources).row(R.id.tvSourceName, "TRGoal").performClick()
        await { channels.childCount > 0 }
        channels.rows()[0].performClick()

        val intent = shadowOf(activity).nextStartedActivity
        // A channel is played by starting VodPlayerActivity.
        assertEquals(VodPlayerActivity::class.java.name, intent.component!!.className)
        assertEquals("https://cdn.example/mac1.m3u8", intent.getStringExtra("VIDEO_URL"))
        assertEquals("Maç 1", intent.getStringExtra("VIDEO_NAME"))
        // All four pairs arrive in CUSTOM_HEADERS, each keyed by its h*Key value.
        assertEquals(hashMapOf("User-Agent" to "UA/2", "Referer" to "https://trgoal.example/", "Authorization" to "Bearer t", "X-Extra" to "1"),
            intent.getSerializableExtra("CUSTOM_HEADERS"))
    }

    // Job 6
    @Test
    fun backReturnsFromChannelsToSourcesThenLeavesTheScreen() {
        openBehindGate()
        loadPlaylist("#EXTM3U\n#EXTINF:-1,TRT 1\nhttps://live.example/trt1.m3u8\n")
        // The first back only leaves the channel view: the channel area hides, the title returns
        // and the activity stays.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, channelArea.visibility)
        assertEquals("Paneller", view<TextView>(R.id.tvPanelTitle).text.toString())
        assertFalse(activity.isFinishing)
        // The second back, with the sources shown, finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
