/*
 * Drives the launcher, MainMenuActivity, through Robolectric: clock and date, weather found from a
 * location fix or an IP lookup, the row of menu buttons, the featured poster and channel rows, the
 * exit dialog and the update download. Every network answer the menu reads is stored for its URL
 * by putContent, putWeather or the test itself. reset() empties those answers and the caches
 * before each test. Loads run in the activity's lifecycleScope, so settle() waits for them, and
 * press() delivers keys through the window with its real focus, then runs the looper.
 */
package com.garsanix.ataktv

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.garsanix.ataktv.data.ChannelRepository
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import kotlinx.coroutines.job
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class MainMenuActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use shadows the current main looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun reset() {
        // The menu's own featured cache is also cleared, since it otherwise keeps the rows for the
        // whole process.
        StandIn.clear()
        MainMenuActivity.clearFeaturedCache()
        ChannelRepository.clearAllCaches()
    }

    /** The launcher as the system starts it (its location permission request is left unanswered). */
    private fun start(): ActivityController<MainMenuActivity> {
        // The package's launch intent, which is how the system starts the launcher.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Reading nextStartedActivity once takes out any activity started during setup, so later
        // checks see only what the test causes.
        return Robolectric.buildActivity(MainMenuActivity::class.java, intent).setup()
            .also { shadowOf(it.get()).nextStartedActivity }
    }

    /** Runs the looper until every load the menu started (lifecycleScope) has ended. */
    private fun MainMenuActivity.settle(): MainMenuActivity {
        // The loads are children of lifecycleScope's job. Once none is left, the extra 50 ms lets
        // their posted view updates run.
        idleUntil { lifecycleScope.coroutineContext.job.children.none() }
        looper.idleFor(Duration.ofMillis(50))
        return this
    }

    /** Keys as the window delivers them (Robolectric's getCurrentFocus is only what a test sets). */
    private fun MainMenuActivity.press(vararg codes: Int) = codes.forEach {
        // Points the shadow's current focus at the view that really holds focus, before every key.
        shadowOf(this).setCurrentFocus(window.decorView.findFocus())
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
        // Idles after each key so focus moves and click handlers finish before the next key or
        // check.
        looper.idle()
    }

    private fun MainMenuActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Reads only the laid-out children, in screen order, not every adapter item.
     */
    private fun RecyclerView.titles() = (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.txtTitle).text.toString() }
    /**
     * Needs the title on screen. indexOf gives -1 otherwise, and getChildAt then returns null.
     */
    private fun RecyclerView.item(title: String) = getChildAt(titles().indexOf(title))

    /** Live playlist (ULUSAL channels first), movies, and series categories c1..cN with two series each. */
    private fun putContent(ulusal: Int, other: Int, cats: Int = 4) {
        // For example, ulusal = 8 and other = 1 give Kanal 1..8 in the ULUSAL group and Kanal 9 in
        // HABER, each at k<n>.m3u8.
        StandIn.put("https://m3u.example/?file=live.m3u", "#EXTM3U\n" +
            (1..ulusal + other).joinToString("") {
                val group = if (it <= ulusal) "🇹🇷 ULUSAL" else "HABER"
                "#EXTINF:-1 group-title=\"$group\",Kanal $it\nhttps://m3u.example/k$it.m3u8\n"
            })
        // Four films in one group, at f1.mp4 to f4.mp4.
        StandIn.put("https://m3u.example/?file=movies.m3u", "#EXTM3U\n" +
            (1..4).joinToString("") { "#EXTINF:-1 group-title=\"Aksiyon\",Film $it\nhttps://m3u.example/f$it.mp4\n" })
        // The category index lists Kat 1..cats, each with its own index and detail URL. Only the
        // indexes are stored here; detail files are left to each test.
        StandIn.put("https://series-data.example/index.json", (1..cats).joinToString(",", "[", "]") {
            """{"name":"Kat $it","indexUrl":"https://series-data.example/c$it/index.json","detailUrl":"https://series-data.example/c$it/detail.json"}"""
        })
        // Each category index holds two series with empty posters.
        for (c in 1..cats) StandIn.put("https://series-data.example/c$c/index.json",
            """[{"id":"s$c.1","name":"Dizi $c.1","poster":""},{"id":"s$c.2","name":"Dizi $c.2","poster":""}]""")
    }

    /**
     * The weather answer for a city carries only an icon code, a temperature and a name.
     */
    private fun putWeather(city: String, temp: Double, icon: String) = StandIn.put(
        "https://api.openweathermap.org/data/2.5/weather?q=$city&appid=YOUR_OPENWEATHERMAP_API_KEY&units=metric&lang=tr",
        """{"weather":[{"icon":"$icon"}],"main":{"temp":$temp},"name":"$city"}""")

    // Job 1
    @Test
    fun clockShowsTimeAndTurkishDateEverySecond() {
        // The date uses Turkish month names.
        val a = start().get()
        assertEquals(SimpleDateFormat("dd MMM", Locale("tr", "TR")).format(Date()), a.text(R.id.tvDate))
        // Blanks the clock, so the next check proves the one-second tick rewrites it.
        a.findViewById<TextView>(R.id.tvClock).text = ""
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()), a.text(R.id.tvClock))
    }

    // Job 2: location refused -> IP city -> weather
    @Test
    fun weatherWithLocationRefusedUsesIpCity() {
        // The IP lookup answers with Konya.
        StandIn.put("http://ip-api.com/json/", """{"status":"success","city":"Konya"}""")
        putWeather("Konya", 21.7, "10d")
        val a = start().get()
        // Request code 1001 with a denied result answers the launcher's location request.
        a.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        a.settle()
        assertEquals("Konya", a.text(R.id.tvWeatherCity))
        // 21.7 shows as "21°C", so the fraction is cut off rather than rounded.
        assertEquals("21°C", a.text(R.id.tvWeatherTemp))
        // The icon code in the answer selects the emoji shown here.
        assertEquals("\ud83c\udf27\ufe0f", a.text(R.id.tvWeatherIcon))
    }

    // Job 2: a fix from the fused provider -> reverse geocoding
    @Test
    fun weatherWithLocationFixUsesReverseGeocoding() {
        // With the permission granted, the city comes from a location fix instead of the IP
        // lookup.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The reverse geocoding answer names the city.
        StandIn.put("https://nominatim.openstreetmap.org/reverse", """{"address":{"city":"Bursa"}}""")
        putWeather("Bursa", 9.2, "01d")
        val a = start().get()
        // Delivered to the activity's own callback as the fused provider delivers a fix.
        val callback = MainMenuActivity::class.java.getDeclaredField("locationCallback")
            .apply { isAccessible = true }.get(a) as LocationCallback
        // These coordinates go to reverse geocoding, whose stored answer names Bursa.
        callback.onLocationResult(LocationResult.create(listOf(Location("fused").apply { latitude = 40.19; longitude = 29.06 })))
        a.settle()
        assertEquals("Bursa", a.text(R.id.tvWeatherCity))
        // 9.2 shows as "9°C".
        assertEquals("9°C", a.text(R.id.tvWeatherTemp))
        assertEquals("\u2600\ufe0f", a.text(R.id.tvWeatherIcon))
    }

    // Job 2 rules: no fix within 10 s -> IP city; a failed weather answer leaves the labels.
    @Test
    fun noFixIn10sFallsBackToIpCityAndFailedWeatherKeepsLabels() {
        // The permission is granted, but no fix is ever delivered.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        StandIn.put("http://ip-api.com/json/", """{"status":"success","city":"Konya"}""")
        val a = start().get()
        // At 9.9 s the menu is still waiting for a fix.
        looper.idleFor(Duration.ofMillis(9900))
        assertEquals("", a.text(R.id.tvWeatherCity))
        // Past 10 s the IP city is used instead.
        looper.idleFor(Duration.ofMillis(200))
        a.settle()
        assertEquals("Konya", a.text(R.id.tvWeatherCity))
        // No weather answer is stored for Konya, so the temperature keeps its placeholder and the
        // icon stays empty.
        assertEquals("--°C", a.text(R.id.tvWeatherTemp))
        assertEquals("", a.text(R.id.tvWeatherIcon))
    }

    /**
     * The menu buttons from left to right, which is the order RIGHT moves focus through.
     */
    private val buttons = listOf(R.id.btnLiveTv, R.id.btnMovies, R.id.btnSeries, R.id.btnPanels, R.id.btnSettings)

    // Job 3
    @Test
    fun menuButtonsOpenTheirScreens() {
        val a = start().get()
        val screens = listOf(MainActivity::class, VodListActivity::class, SeriesBrowserActivity::class,
            PanelActivity::class, SettingsActivity::class)
        for (i in buttons.indices) {
            val b = a.findViewById<View>(buttons[i])
            // Live TV holds focus at start, and the RIGHT after each button moves to the next.
            assertTrue(b.isFocused)
            // The focused button shows the selected background.
            assertEquals(R.drawable.menu_button_selected, shadowOf(b.background).createdFromResId)
            a.press(KeyEvent.KEYCODE_DPAD_CENTER)
            val started = shadowOf(a).nextStartedActivity
            assertEquals(screens[i].java.name, started.component!!.className)
            // media_type is 1 for live TV and 2 for movies.
            if (i < 2) assertEquals(i + 1, started.getIntExtra("media_type", 0))
            a.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        }
        // A click opens a screen too, without the button having focus.
        a.findViewById<View>(R.id.btnMovies).performClick()
        assertEquals(VodListActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    // Job 3 rule: left/right wrap around.
    @Test
    fun menuFocusWrapsAround() {
        val a = start().get()
        val live = a.findViewById<View>(R.id.btnLiveTv)
        // LEFT on the first button wraps to the last, and the first goes back to the normal
        // background.
        a.press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(a.findViewById<View>(R.id.btnSettings).isFocused)
        assertEquals(R.drawable.menu_button_normal, shadowOf(live.background).createdFromResId)
        a.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(live.isFocused)
    }

    // Job 4
    @Test
    fun featuredRowsAreFilledAndDrivenByDpad() {
        // 8 ULUSAL channels plus one other, and four series categories.
        putContent(ulusal = 8, other = 1)
        val a = start().get().settle()
        val featured = a.findViewById<RecyclerView>(R.id.rvFeatured)
        val channels = a.findViewById<RecyclerView>(R.id.rvFeaturedChannels)
        val titles = featured.titles()
        // Three of the four films are featured.
        assertEquals(3, titles.count { it.startsWith("Film ") })
        // One series from each of the first three categories.
        assertEquals(listOf("1", "2", "3"), titles.filter { it.startsWith("Dizi ") }.map { it.substring(5, 6) }.sorted())
        // 3 films plus 3 series make 6 posters.
        assertEquals(6, titles.size)
        // 7 channels although 8 are ULUSAL, and none come from HABER.
        assertEquals(7, channels.adapter!!.itemCount)
        assertTrue(channels.titles().all { it.removePrefix("Kanal ").toInt() <= 8 })

        fun selected(rv: RecyclerView, i: Int) = rv.getChildAt(i).isFocused
        fun shown(i: Int) = featured.getChildAt(i).findViewById<View>(R.id.layoutTitle).visibility == View.VISIBLE
        // The featured row scrolls by itself while the menu has the focus.
        looper.idleFor(Duration.ofSeconds(3))
        // After 3 s, item 1 is the current featured item, and only it shows its title.
        assertTrue(shown(1) && !shown(0))
        // DOWN from the buttons lands on the current featured item, 1.
        a.press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(selected(featured, 1))
        a.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(selected(featured, 2) && shown(2))
        // DOWN reaches the channel row, and RIGHT then selects its item 1.
        a.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(selected(channels, 1))
        // UP returns to featured item 2, the one last selected, and a further UP returns to the
        // Live TV button.
        a.press(KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(selected(featured, 2))
        a.press(KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(a.findViewById<View>(R.id.btnLiveTv).isFocused)
    }

    // Job 4 rule: the rows are kept for the process (no new load when reopened).
    @Test
    fun featuredRowsAreKeptWhenTheMenuIsReopened() {
        // 3 ULUSAL channels and four categories give 6 posters plus 3 channels, 9 items in all.
        putContent(ulusal = 3, other = 0)
        val first = start()
        val a = first.get().settle()
        val rows = listOf(R.id.rvFeatured, R.id.rvFeaturedChannels)
        val before = rows.map { a.findViewById<RecyclerView>(it).titles() }
        first.pause().stop().destroy()
        // The stored answers and channel caches are emptied, so the reopened menu can only show
        // rows from its featured cache.
        StandIn.clear()
        ChannelRepository.clearAllCaches()
        val b = start().get()
        // Only 50 ms pass, with no load to wait for.
        looper.idleFor(Duration.ofMillis(50))
        assertEquals(before, rows.map { b.findViewById<RecyclerView>(it).titles() })
        assertEquals(9, before.sumOf { it.size })
    }

    // Job 4 rule: with no ULUSAL category the channels come from all.
    @Test
    fun channelRowFallsBackToAllChannelsWithoutUlusal() {
        // No ULUSAL group and no series categories.
        putContent(ulusal = 0, other = 2, cats = 0)
        val a = start().get().settle()
        assertEquals(listOf("Kanal 1", "Kanal 2"), a.findViewById<RecyclerView>(R.id.rvFeaturedChannels).titles().sorted())
    }

    // Job 5
    @Test
    fun openingPostersStartsPlayerLiveTvOrEpisodes() {
        // One ULUSAL channel and two categories. Only category 1 gets a detail file below.
        putContent(ulusal = 1, other = 0, cats = 2)
        StandIn.put("https://series-data.example/c1/detail.json",
            """[{"id":"s1.1","name":"Dizi 1.1"},{"id":"s1.2","name":"Dizi 1.2"}]""")
        val a = start().get().settle()
        val featured = a.findViewById<RecyclerView>(R.id.rvFeatured)
        val movie = featured.titles().first { it.startsWith("Film ") }
        featured.item(movie).performClick()
        var started = shadowOf(a).nextStartedActivity
        assertEquals(VodPlayerActivity::class.java.name, started.component!!.className)
        // The address follows the title's last digit, for example "Film 3" plays f3.mp4.
        assertEquals("https://m3u.example/f${movie.last()}.mp4", started.getStringExtra("VIDEO_URL"))
        assertEquals(movie, started.getStringExtra("VIDEO_NAME"))

        // DOWN to the featured row, DOWN to the channel row, then OK on its first item, Kanal 1.
        a.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        started = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("https://m3u.example/k1.m3u8", started.getStringExtra("CHANNEL_URL"))
        assertTrue(started.getBooleanExtra("SELECT_CHANNEL_DIRECTLY", false))

        val series1 = featured.titles().first { it.startsWith("Dizi 1.") }
        // The series details load in lifecycleScope, so the test settles before checking.
        featured.item(series1).performClick()
        a.settle()
        started = shadowOf(a).nextStartedActivity
        assertEquals(EpisodeListActivity::class.java.name, started.component!!.className)
        assertTrue(started.getStringExtra("series_json")!!.contains("\"name\":\"$series1\""))

        // Category 2 has no details to give.
        featured.item(featured.titles().first { it.startsWith("Dizi 2.") }).performClick()
        a.settle()
        // No screen starts, and a toast is shown instead.
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals("Dizi detayları yüklenemedi", ShadowToast.getTextOfLatestToast())
    }

    // Job 6
    @Test
    fun backShowsExitDialogAndLeavesRows() {
        // One film and one channel, with no groups and no series.
        StandIn.put("https://m3u.example/?file=movies.m3u", "#EXTM3U\n#EXTINF:-1,Film 1\nhttps://m3u.example/f1.mp4\n")
        StandIn.put("https://m3u.example/?file=live.m3u", "#EXTM3U\n#EXTINF:-1,Kanal 1\nhttps://m3u.example/k1.m3u8\n")
        val a = start().get().settle()
        val dialog = a.findViewById<View>(R.id.exit_dialog_container)
        val live = a.findViewById<View>(R.id.btnLiveTv)
        // DOWN moves into the rows, and BACK then returns focus to Live TV without showing the
        // dialog.
        a.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BACK)
        assertTrue(live.isFocused)
        assertEquals(View.GONE, dialog.visibility)
        // BACK on the button row shows the dialog, and BACK again hides it.
        a.press(KeyEvent.KEYCODE_BACK)
        assertEquals(View.VISIBLE, dialog.visibility)
        a.press(KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, dialog.visibility)
        // Inside the dialog, RIGHT then OK closes it and the activity stays.
        a.press(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(View.GONE, dialog.visibility)
        assertFalse(a.isFinishing)
        // OK on the button focused when the dialog opens finishes the activity.
        a.press(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(a.isFinishing)
    }

    // Job 7
    @Test
    fun updateIsDownloadedAndRefusedWhenNotSignedLikeTheApp() {
        // versionCode 22 is above 21, so an update offer shows.
        StandIn.put("https://updates.example/app/version.json",
            """{"versionCode":22,"versionName":"2.1.0","updateUrl":"https://updates.example/app/ataktv.apk","changelog":"Yeni"}""")
        // 50,000 filler bytes that do not form a package signed like the app.
        StandIn.put("https://updates.example/app/ataktv.apk", ByteArray(50_000) { 7 })
        val a = start().get().settle()
        val offer = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Yeni Güncelleme Mevcut! 🎉", shadowOf(offer).title)
        // Accepting replaces the offer with a download dialog.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idle()
        val download = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(download !== offer && download.isShowing)
        // The download dialog closes once the download and its check end.
        idleUntil { !download.isShowing }
        looper.idleFor(Duration.ofSeconds(1))
        // Lists the dialog's view tree depth-first.
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        val shown = views(download.window!!.decorView)
        // The download reached 100 percent before the signature check refused it.
        assertEquals(100, shown.filterIsInstance<ProgressBar>().single().progress)
        assertTrue(shown.any { it is TextView && it.text == "İndiriliyor: 100%" })
        // The refused file is not kept under apk/ with the versionName in its name.
        assertFalse(File(a.getExternalFilesDir(null), "apk/ataktv_2.1.0.apk").exists())
        assertEquals("İndirme hatası: APK imzası doğrulanamadı", ShadowToast.getTextOfLatestToast())
        // No installer screen was started.
        assertNull(shadowOf(a).nextStartedActivity)
    }

    // Job 7 rule: versionCode 21 or less shows nothing.
    @Test
    fun versionNotAbove21ShowsNoDialog() {
        // versionCode 21 is not above 21, so no dialog shows.
        StandIn.put("https://updates.example/app/version.json",
            """{"versionCode":21,"versionName":"2.0.10","updateUrl":"https://updates.example/app/ataktv.apk"}""")
        start().get().settle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
