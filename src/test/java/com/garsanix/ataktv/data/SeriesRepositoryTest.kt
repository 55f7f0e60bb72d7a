/*
 * Tests SeriesRepository against StandIn, with its series_cache SharedPreferences wiped before
 * each test, so every test starts from an empty cache and the served index. serve registers one
 * category index and its series list, and clearing StandIn later shows which calls fall back to
 * the cache. The first test covers categories, lists and the TÜMÜ list; the second finds details
 * by id, where an empty detail URL stands for TÜMÜ.
 */
package com.garsanix.ataktv.data

import android.content.Context
import com.garsanix.ataktv.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SeriesRepositoryTest {

    private val base = "https://series-data.example"
    private val repository get() = SeriesRepository(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        StandIn.clear()
        // commit writes synchronously, so the emptied cache is stored before serve and the test
        // body run.
        RuntimeEnvironment.getApplication().getSharedPreferences("series_cache", Context.MODE_PRIVATE).edit().clear().commit()
        serve()
    }

    private fun serve() {
        StandIn.put("$base/index.json", """[{"name":"Yerli","indexUrl":"$base/yerli/index.json","detailUrl":"$base/yerli/detail.json","logoUrl":""}]""")
        StandIn.put("$base/yerli/index.json", """[{"id":"y1","name":"Mahalle","poster":""}]""")
    }

    @Test
    fun categoriesAndListsAreCachedAndServedFromTheCacheOnAnHttpError() = runBlocking {
        // TÜMÜ comes first, ahead of the served categories.
        assertEquals(listOf("TÜMÜ", "Yerli"), repository.getCategories().map { it.name })
        assertEquals(listOf("Mahalle"), repository.getSeriesList("$base/yerli/index.json").map { it.name })

        StandIn.clear() // every request now 404s
        // Forced refreshes fail offline and fall back to what the first two calls cached.
        assertEquals(listOf("TÜMÜ", "Yerli"), repository.getCategories(forceRefresh = true).map { it.name })
        assertEquals(listOf("Mahalle"), repository.getSeriesList("$base/yerli/index.json", forceRefresh = true).map { it.name })

        repository.clearAllCache()
        // After clearAllCache nothing is cached and nothing is served, so the list is empty.
        assertEquals(emptyList<CategoryIndex>(), repository.getCategories())

        // TÜMÜ with no network finds nothing, and that empty list is not served once it is back.
        assertEquals(emptyList<SeriesItem>(), repository.getAllSeries())
        serve()
        assertEquals(listOf("Mahalle"), repository.getAllSeries().map { it.name })
    }

    @Test
    fun detailsAreFoundByIdInTheCategoryOrUnderTumuInEveryCategory() = runBlocking {
        StandIn.put("$base/yerli/detail.json", """[{"id":"y0","name":"Başka"},{"id":"y1","name":"Mahalle"}]""")
        assertEquals("Mahalle", repository.getSeriesDetail("", "y1")?.name)  // TÜMÜ: not cached yet, found online
        assertEquals("Mahalle", repository.getSeriesDetail("", "y1", forceRefresh = true)?.name)
        assertEquals("Mahalle", repository.getSeriesDetail("$base/yerli/detail.json", "y1")?.name)
        // An id missing from the detail list gives null.
        assertEquals(null, repository.getSeriesDetail("$base/yerli/detail.json", "x9"))

        StandIn.clear()
        assertEquals("Mahalle", repository.getSeriesDetail("", "y1")?.name) // from the cache the search filled
        // The forced fetch fails and the cached detail list answers.
        assertEquals("Mahalle", repository.getSeriesDetail("$base/yerli/detail.json", "y1", forceRefresh = true)?.name)
    }
}
