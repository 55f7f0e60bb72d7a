/*
 * Runs each panel source against StandIn twice: first with nothing registered, where every source
 * must give an empty list, then with one body per source URL, comparing each channel flattened to
 * a pipe-joined row. The cases share two bodies, an M3U playlist and a short-key JSON array, so
 * their expected rows show how each source reads the same input. Where a source returns a pair,
 * only its first part is compared. Salamis is tested on its own because it asks a fixed domain
 * once per stream.
 */
package com.garsanix.ataktv.data

import app.browse.PanelChannel
import com.garsanix.ataktv.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The twelve panel sources: each parses its own format from its own URL; a failing one gives nothing. */
@RunWith(RobolectricTestRunner::class)
class PanelSourcesTest {

    private val ctx get() = RuntimeEnvironment.getApplication()
    private val ua = "Mozilla/5.0 (Windows NT 10.0; Win64; x64)"
    private val ua537 = "$ua AppleWebKit/537.36"
    private val u1 = "http://tv.example/1.m3u8"
    private val u2 = "http://tv.example/2.m3u8"

    /**
     * fetch is a suspend lambda so the source call runs inside the test's runBlocking; rows are
     * the expected row() strings in order.
     */
    private class Case(val url: String, val body: String, val fetch: suspend () -> List<PanelChannel>, val rows: List<String>)

    /**
     * Joins eight fields with |, printing null as "null" and an empty string as nothing: "İki||"
     * is an empty logo, "|null|" a missing value.
     */
    private fun PanelChannel.row() = listOf(name, logoUrl, streamUrl, category, userAgent, authorization, referrer, extraHeaders).joinToString("|")

    /**
     * Bir carries logo, group and EXTVLCOPT options, İki has none, and the last URL has no EXTINF
     * line; no expected row includes it.
     */
    private val m3u = """
        #EXTM3U
        #EXTINF:-1 tvg-logo="L" group-title="Haber",Bir
        #EXTVLCOPT:http-user-agent=UA/9
        #EXTVLCOPT:http-referrer=https://ref.example/
        $u1
        #EXTINF:-1,İki
        $u2
        http://tv.example/orphan.m3u8
    """.trimIndent()
    /**
     * Üç has no u field and appears in no expected row.
     */
    private val short = """[{"n":"Bir","l":"L","u":"$u1","cat":"Haber","h":{"User-Agent":"UA/9","Referer":"https://ref.example/","X-LHD-Agent":"lhd"}},
        {"n":"İki","u":"$u2","h":{"X-LHD-Agent":"lhd2"}},{"n":"Üç"}]"""

    /**
     * default is the category İki falls back to; only Selçuk takes Bir's user agent and referrer
     * from the EXTVLCOPT lines, and Vavoo sends an empty authorization and its own referrer for
     * both rows.
     */
    private fun m3uRows(default: String, ua1: String, ua2: String, auth: String?, ref1: String?, ref2: String?) = listOf(
        "Bir|L|$u1|Haber|$ua1|$auth|$ref1|null", "İki||$u2|$default|$ua2|$auth|$ref2|null")

    /**
     * Built anew on each access. Boncuk puts X-LHD-Agent in the authorization column while KapakTV
     * and UcretsizTV drop all headers; Giniko shows xmlUrl in place of stream when both exist;
     * TRGoal moves the user-agent pair into its column, keeps h2 as an extra header, ignores İki's
     * h3 pair and files group "[]" under TRGoal; BoruTV uses the secondary logo when there is no
     * primary one.
     */
    private val cases get() = listOf(
        Case("https://playlist-worker.example/?file=atomtv.m3u", m3u, { AtomSource(ctx).getChannels() }, m3uRows("Atom", ua537, ua537, null, null, null)),
        Case("https://m3u-worker.example/?file=catcast.m3u", m3u, { CatCastSource(ctx).getChannels() }, m3uRows("CatCast", ua537, ua537, null, null, null)),
        Case("https://channels.example/?file=tabii.m3u", m3u, { TabiiSource(ctx).getChannels() }, m3uRows("Tabii", ua537, ua537, null, null, null)),
        Case("https://channels.example/?file=selcukk.m3u", m3u, { SelcukSource(ctx).getChannels() },
            m3uRows("Selçuk", "UA/9", "$ua537 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36", null, "https://ref.example/", null)),
        Case("https://playlist-worker.example/?file=rokatak.m3u", m3u, { VavooSource(ctx).getChannels() },
            m3uRows("Diğer", ua537, ua537, "", "https://vavoo.to/", "https://vavoo.to/")),
        Case("https://worker.example/?file=boncuktv.json", short, { BoncukSource(ctx).getChannels().first },
            listOf("Bir|L|$u1|Haber|UA/9|lhd|https://ref.example/|null", "İki||$u2|Diğer|$ua|lhd2|null|null")),
        Case("https://channels.example/?file=kapaktv.json", short, { KapakTVSource(ctx).getChannels().first },
            listOf("Bir|L|$u1|Haber|$ua|null|null|null", "İki||$u2|Diğer|$ua|null|null|null")),
        Case("https://playlist-worker.example/?file=ucretsiztv.json", short, { UcretsizTVSource(ctx).getChannels().first },
            listOf("Bir|L|$u1|Haber|$ua|null|null|null", "İki||$u2|Diğer|$ua|null|null|null")),
        Case("https://channels.example/?file=giniko2.json",
            """[{"name":"Bir","logo":"L","xmlUrl":"http://tv.example/1.xml","stream":"$u1","cat":"Haber","h":{"UserAgent":"UA/9","Referer":"https://ref.example/","X-LHD-Agent":"lhd"}},
               {"name":"İki","stream":"$u2"},{"name":"Üç"}]""", { GinikoSource(ctx).getChannels().first },
            listOf("Bir|L|http://tv.example/1.xml|Haber|UA/9|lhd|https://ref.example/|null", "İki||$u2|Diğer|$ua|null|null|null")),
        Case("https://channels.example/?file=trgoals_data.json",
            """{"list":{"item":[{"title":"Bir","media_url":"$u1","group":"Haber","thumb_square":"L","h1Key":"user-agent","h1Val":"UA/9","h2Key":"X-Extra","h2Val":"1"},
               {"name":"İki","url":"$u2","group":"[]","h1Key":"0","h1Val":"0","h3Key":"X-Late","h3Val":"1"},{"title":"Üç"}]}}""", { TRGoalSource(ctx).getChannels() },
            listOf("Bir|L|$u1|Haber|UA/9|null|null|{X-Extra=1}", "İki||$u2|TRGoal|$ua537|null|null|{}")),
        Case("https://boru.example/?file=channels.json",
            """{"Data":{"AllChannels":[{"Name":"Bir Haber","PrimaryLogoImageUrl":"L","StreamData":{"HlsStreamUrl":"$u1"}},
               {"Name":"İki","SecondaryLogoImageUrl":"L2","StreamData":{"HlsStreamUrl":"$u2"}},{"Name":"Üç"}]}}""", { BoruTVSource(ctx).getChannels() },
            listOf("Bir Haber|L|$u1|Ulusal Haber|$ua|null|placeholder-token|null", "İki|L2|$u2|Ulusal|$ua|null|placeholder-token|null"))
    )

    @Test
    fun eachSourceParsesItsOwnFormatAndAFailingSourceGivesNothing() = runBlocking {
        // With nothing registered every fetch fails, and each source must answer with an empty
        // list.
        StandIn.clear()
        for (case in cases) assertEquals(case.url, emptyList<String>(), case.fetch().map { it.row() })
        // Salamis has no case of its own; it also gives nothing offline.
        assertEquals(emptyList<PanelChannel>(), SalamisSource(ctx).getChannels())

        for (case in cases) StandIn.put(case.url, case.body)
        for (case in cases) assertEquals(case.url, case.rows, case.fetch().map { it.row() })
    }

    @Test
    fun salamisAsksItsWorkingDomainForEachStreamAndFallsBackToTheBaseStream() = runBlocking {
        StandIn.clear()
        // Only s-sport and bein-sport-1 are answered; other streams fall back to a base stream,
        // such as 709 for channels[1].
        val ajax = "https://www.salamis1tv.online/ajax?method=channel_stream&stream="
        // Its escaped slashes must come out as plain slashes; the NBA TV channel uses this s-sport
        // answer.
        StandIn.put(ajax + "s-sport", """{"ok":true,"stream":"https:\/\/cdn.example\/705\/index.m3u8"}""")
        StandIn.put(ajax + "bein-sport-1", """{"ok":true,"stream":"https://cdn.example/b1.m3u8"}""")
        val channels = SalamisSource(ctx).getChannels()

        // Channels whose request fails are kept, so the count stays sixteen.
        assertEquals(16, channels.size)
        assertEquals(listOf("https://cdn.example/b1.m3u8", "https://cdn.example/709/index.m3u8", "https://cdn.example/705/index.m3u8"),
            listOf(channels[0], channels[1], channels.first { it.name == "NBA TV" }).map { it.streamUrl })
        val domain = "https://www.salamis1tv.online"
        // The referrer ends in a slash, the Origin header does not.
        assertEquals(listOf("SalamisTV", "$domain/", mapOf("Origin" to domain, "X-Requested-With" to "XMLHttpRequest")),
            channels[0].let { listOf(it.category, it.referrer, it.extraHeaders) })
    }
}
