/*
 * Drives SeriesBrowserActivity against a root index of two categories served through StandIn, each
 * category with its own series index and detail file. setUp empties StandIn and the series_cache
 * preferences before serving these files, so no test sees categories or series cached by an
 * earlier one. start waits until the poster grid has rows. Tests then click category or poster
 * rows and read either the grid's titles or the intent recorded for EpisodeListActivity, whose
 * series_json extra is parsed back with Gson.
 */
package com.garsanix.ataktv

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.browse.CategoryAdapter
import app.browse.CategoryWithLogo
import com.garsanix.ataktv.data.Series
import com.google.gson.Gson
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class SeriesBrowserTest {

    /**
     * Prefix for every served file; it is put into both the keys and the bodies, so each index
     * points at files that are also served.
     */
    private val base = "https://series-data.example"

    @Before
    fun setUp() {
        StandIn.clear()
        // Cleared synchronously with commit, so cached categories from another test cannot take
        // the place of the served index.
        RuntimeEnvironment.getApplication().getSharedPreferences("series_cache", Context.MODE_PRIVATE).edit().clear().commit()
        // Each category names its series index, its detail file and a logo.
        StandIn.put("$base/index.json", """[
            {"name":"Yerli","indexUrl":"$base/yerli/index.json","detailUrl":"$base/yerli/detail.json","logoUrl":"$base/yerli.png"},
            {"name":"Yabancı","indexUrl":"$base/yabanci/index.json","detailUrl":"$base/yabanci/detail.json","logoUrl":"$base/yabanci.png"}]""")
        StandIn.put("$base/yerli/index.json", """[{"id":"y1","name":"Mahalle","poster":""},{"id":"y2","name":"Kasaba","poster":""}]""")
        StandIn.put("$base/yabanci/index.json", """[{"id":"f1","name":"Harbor","poster":""}]""")
        // Only y1 has details, with one episode; y2 has none, which the toast test relies on.
        StandIn.put("$base/yerli/detail.json", """[{"id":"y1","name":"Mahalle","episodes":[{"name":"Bir","sources":[{"url":"$base/y1e1.mp4"}]}]}]""")
        // The second category's series has details with an empty episode list.
        StandIn.put("$base/yabanci/detail.json", """[{"id":"f1","name":"Harbor","episodes":[]}]""")
    }

    // The main menu's Series button starts the screen with a plain intent.
    private fun start(): SeriesBrowserActivity {
        val activity = Robolectric.buildActivity(SeriesBrowserActivity::class.java).setup().get()
        // The grid having rows means the default category's series have loaded.
        idleUntil { posters(activity).isNotEmpty() }
        return activity
    }

    private fun rows(activity: SeriesBrowserActivity, id: Int) =
        activity.findViewById<RecyclerView>(id).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    private fun posters(activity: SeriesBrowserActivity) =
        rows(activity, R.id.rvSeries).map { it.findViewById<TextView>(R.id.tvTitle).text.toString() }

    private fun category(activity: SeriesBrowserActivity, name: String) =
        rows(activity, R.id.rvCategories).first { it.findViewById<TextView>(R.id.tvCategoryName).text == name }

    private fun poster(activity: SeriesBrowserActivity, name: String) =
        rows(activity, R.id.rvSeries).first { it.findViewById<TextView>(R.id.tvTitle).text == name }

    private fun openedSeries(activity: SeriesBrowserActivity): Series {
        var started: android.content.Intent? = null
        // nextStartedActivity removes the intent it returns, so it is saved in the same call that
        // tests it for null.
        idleUntil { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(EpisodeListActivity::class.java.name, started!!.component!!.className)
        return Gson().fromJson(started!!.getStringExtra("series_json"), Series::class.java)
    }

    @Test
    fun categoriesWithLogosListTheirSeriesAndTheDpadMovesFocus() {
        val activity = start()
        val categories = rows(activity, R.id.rvCategories)
        // TÜMÜ comes first although the served index does not contain it.
        assertEquals(listOf("TÜMÜ", "Yerli", "Yabancı"), categories.map { it.findViewById<TextView>(R.id.tvCategoryName).text.toString() })
        // TÜMÜ has no logo, while each served category shows its logo.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), categories.map { it.findViewById<View>(R.id.ivCategoryLogo).visibility })
        // TÜMÜ shows the series of every category, in index order.
        assertEquals(listOf("Mahalle", "Kasaba", "Harbor"), posters(activity))
        assertTrue(categories[0].hasFocus())

        category(activity, "Yabancı").performClick()
        idleUntil { posters(activity) == listOf("Harbor") }

        // D-pad: the framework moves focus by focusSearch in the key's direction.
        val yabanci = category(activity, "Yabancı")
        assertTrue(yabanci.requestFocus())
        yabanci.focusSearch(View.FOCUS_RIGHT).requestFocus(View.FOCUS_RIGHT)
        assertTrue(poster(activity, "Harbor").hasFocus())
        poster(activity, "Harbor").findFocus().focusSearch(View.FOCUS_LEFT).requestFocus(View.FOCUS_LEFT)
        // Moving left from a poster returns focus to the category list.
        assertTrue(activity.findViewById<RecyclerView>(R.id.rvCategories).hasFocus())
    }

    @Test
    fun choosingASeriesOpensItsEpisodesOrToastsWhenItsDetailsAreMissing() {
        val activity = start()
        category(activity, "Yerli").performClick()
        idleUntil { posters(activity) == listOf("Mahalle", "Kasaba") }

        poster(activity, "Mahalle").performClick()
        val series = openedSeries(activity)
        // The opened series carries the fields and first episode from its category's detail file;
        // firstUrl is the first source's url.
        assertEquals(listOf("y1", "Mahalle", "Bir", "$base/y1e1.mp4"),
            listOf(series.id, series.name, series.episodes[0].name, series.episodes[0].firstUrl))

        poster(activity, "Kasaba").performClick() // not in the category's details
        // Waits for any toast and then checks its text, so a wrong message fails with a clear
        // diff.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Dizi detayları yüklenemedi", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun underTumuASeriesIsFoundOnlineInItsOwnCategory() {
        // The default category is TÜMÜ, and this series belongs to the second category, so its
        // details must come from that category's own detail file.
        val activity = start()
        poster(activity, "Harbor").performClick()
        assertEquals("Harbor", openedSeries(activity).name)
    }

    @Test
    fun aShorterCategoryListReplacingAScrolledOneBindsOnlyItsOwnRows() {
        // Thirty categories that all share one series index and have empty detail and logo URLs.
        StandIn.put("$base/index.json", (1..30).joinToString(",", "[", "]") { """{"name":"K$it","indexUrl":"$base/yerli/index.json","detailUrl":"","logoUrl":""}""" })
        val activity = start()
        val list = activity.findViewById<RecyclerView>(R.id.rvCategories)
        // Scrolls so that the top rows are recycled before the shorter list replaces the longer
        // one.
        list.scrollBy(0, 3000)
        (list.adapter as CategoryAdapter).updateCategories(listOf(CategoryWithLogo("TÜMÜ"), CategoryWithLogo("K1")))
        list.scrollBy(0, -3000)
        // Only the two new rows may show once the list is scrolled back.
        idleUntil { rows(activity, R.id.rvCategories).map { it.findViewById<TextView>(R.id.tvCategoryName).text.toString() } == listOf("TÜMÜ", "K1") }
    }
}
