/*
 * Robolectric tests for EpisodeListActivity in a landscape TV configuration. start builds the
 * activity from a series JSON with two episodes, one with a source carrying a Referer header and
 * one with no source, then idles the main looper. The tests read labels and episode rows and send
 * keys through onKeyDown. They check the info labels, the episode numbering, D-pad focus, what
 * reaches VodPlayerActivity, the toast for an episode without a URL, and the ways the screen
 * closes.
 */
package com.garsanix.ataktv

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class EpisodeListTest {

    /**
     * The second episode's empty sources list is what leads to the no-URL toast.
     */
    private val episodes = """[
        {"name":"Pilot","sources":[{"url":"https://series-data.example/e1.mp4","headers":{"Referer":"https://series-data.example/"}}]},
        {"name":"Kayıp","sources":[]}]"""

    // As the series browser and the main menu start it: the series as Gson JSON under series_json.
    private fun start(episodesJson: String = episodes, score: Double = 7.46): EpisodeListActivity {
        val json = """{"id":"y1","name":"Mahalle","overview":"Bir mahalle.","poster":"https://series-data.example/y1.png",
            "year":"2021","tmdb_score":$score,"genres":["Dram","Komedi"],"episodes":$episodesJson}"""
        val intent = Intent(RuntimeEnvironment.getApplication(), EpisodeListActivity::class.java).putExtra("series_json", json)
        val activity = Robolectric.buildActivity(EpisodeListActivity::class.java, intent).setup().get()
        // Idling for one second lets posted work, such as the first row's focus request, run
        // before any assertion.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return activity
    }

    private fun text(activity: EpisodeListActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun rows(activity: EpisodeListActivity) =
        activity.findViewById<RecyclerView>(R.id.rvEpisodes).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    private fun key(activity: EpisodeListActivity, code: Int): Boolean {
        // The key goes straight to onKeyDown rather than through the view tree, so this tests the
        // activity's own key handling.
        val handled = activity.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return handled
    }

    @Test
    fun showsTheSeriesAndItsNumberedEpisodesAndUpDownMoveTheSelection() {
        val activity = start()
        // A score of 7.46 is shown as 7.5, which shows the rating is rounded to one decimal place.
        assertEquals(listOf("Mahalle", "Bir mahalle.", "Dram, Komedi", "2021", "⭐ 7.5/10"),
            listOf(R.id.tvSeriesName, R.id.tvDescription, R.id.tvGenre, R.id.tvYear, R.id.tvRating).map { text(activity, it) })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvRating).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvEmpty).visibility)
        val rows = rows(activity)
        assertEquals(listOf("1 Pilot", "2 Kayıp"), rows.map {
            it.findViewById<TextView>(R.id.tvEpisodeNumber).text.toString() + " " + it.findViewById<TextView>(R.id.tvEpisodeName).text
        })

        assertTrue(rows[0].hasFocus())
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(rows[1].hasFocus())
        key(activity, KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(rows[0].hasFocus())

        // A score of 0.0 hides the rating label, and an empty episode list replaces the list with
        // the empty label.
        val empty = start("[]", score = 0.0)
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.tvEmpty).visibility)
        assertEquals(View.GONE, empty.findViewById<View>(R.id.rvEpisodes).visibility)
        assertEquals(View.GONE, empty.findViewById<View>(R.id.tvRating).visibility)
    }

    @Test
    fun okOrClickPlaysTheEpisodeWithItsHeadersAndBackOrUpClose() {
        val activity = start()
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        val played = shadowOf(activity).nextStartedActivity
        assertEquals(VodPlayerActivity::class.java.name, played.component!!.className)
        assertEquals("https://series-data.example/e1.mp4", played.getStringExtra("VIDEO_URL"))
        // The player title is the series name, a dash and the episode name.
        assertEquals("Mahalle - Pilot", played.getStringExtra("VIDEO_NAME"))
        // The headers arrive as a HashMap holding only the source's own Referer.
        assertEquals(hashMapOf("Referer" to "https://series-data.example/"), played.getSerializableExtra("CUSTOM_HEADERS"))

        rows(activity)[1].performClick() // no source, no URL
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        assertEquals("Video URL'i bulunamadı!", ShadowToast.getTextOfLatestToast())

        // After the failed click, the first row still plays.
        rows(activity)[0].performClick()
        assertEquals("https://series-data.example/e1.mp4", shadowOf(activity).nextStartedActivity.getStringExtra("VIDEO_URL"))

        assertFalse(activity.isFinishing)
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
        // A fresh activity is needed because the first one is already finishing.
        val other = start()
        key(other, KeyEvent.KEYCODE_BACK)
        assertTrue(other.isFinishing)
    }
}
