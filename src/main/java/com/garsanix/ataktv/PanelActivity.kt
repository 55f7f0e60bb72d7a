/*
 * Shows a PIN dialog and, once it succeeds, a fixed list of sources. Choosing a source loads its
 * channels in lifecycleScope, groups them by category into channelsByCategory, and fills a
 * category list and a four-column channel grid. Back closes the channel area first and the
 * activity second. Playing a channel builds a header map from its user agent, referrer,
 * authorization and extra headers, and passes it to VodPlayerActivity with the stream URL and
 * name. parseM3u sends raw playlist text down the same display path.
 */
package com.garsanix.ataktv

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import app.browse.PanelChannel
import app.browse.PanelChannelAdapter
import app.browse.PinDialog
import app.browse.SelectableCategoryAdapter
import app.browse.SourceAdapter
import app.browse.SourceItem
import com.garsanix.ataktv.data.AtomSource
import com.garsanix.ataktv.data.BoncukSource
import com.garsanix.ataktv.data.BoruTVSource
import com.garsanix.ataktv.data.CatCastSource
import com.garsanix.ataktv.data.GinikoSource
import com.garsanix.ataktv.data.KapakTVSource
import com.garsanix.ataktv.data.SalamisSource
import com.garsanix.ataktv.data.SelcukSource
import com.garsanix.ataktv.data.TRGoalSource
import com.garsanix.ataktv.data.TabiiSource
import com.garsanix.ataktv.data.UcretsizTVSource
import com.garsanix.ataktv.data.VavooSource
import com.garsanix.ataktv.databinding.ActivityPanelBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Extra channel panels behind the PIN gate: the list of sources, then a source's channels grouped
 * by category. A channel plays in VodPlayerActivity with its own request headers.
 */
class PanelActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPanelBinding
    private lateinit var categoryAdapter: SelectableCategoryAdapter
    private lateinit var channelAdapter: PanelChannelAdapter
    /**
     * showChannels fills this map and showCategory reads it. Its key order is the order in which
     * categories are shown.
     */
    private var channelsByCategory: Map<String, List<PanelChannel>> = emptyMap()

    /**
     * The first value is the id that fetchChannels switches on. The name is shown as the title
     * while loading and in the empty-result toast.
     */
    private val sources = listOf(
        SourceItem("atom", "Atom TV", "", "m3u"),
        SourceItem("boncuk", "Boncuk TV", "", "json"),
        SourceItem("boru", "BoruTV", "", "json"),
        SourceItem("catcast", "CatCast", "", "m3u"),
        SourceItem("giniko", "Giniko", "", "json"),
        SourceItem("kapak", "KapakTV", "", "json"),
        SourceItem("salamis", "Salamis TV", "", "web"),
        SourceItem("selcuk", "Selçuk TV", "", "m3u"),
        SourceItem("trgoal", "TRGoal", "", "json"),
        SourceItem("tabii", "Tabii", "", "m3u"),
        SourceItem("ucretsiz", "Ücretsiz TV", "", "json"),
        SourceItem("vavoo", "Vavoo", "", "m3u")
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPanelBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.rvPanelSources.layoutManager = LinearLayoutManager(this)
        binding.rvSources.layoutManager = LinearLayoutManager(this)
        binding.rvPanelChannels.layoutManager = GridLayoutManager(this, 4)
        // The position passed to the click handler is ignored; a click only swaps the grid's
        // contents.
        categoryAdapter = SelectableCategoryAdapter(emptyList()) { category, _ -> showCategory(category) }
        binding.rvSources.adapter = categoryAdapter
        channelAdapter = PanelChannelAdapter(emptyList()) { playChannel(it) }
        binding.rvPanelChannels.adapter = channelAdapter
        // The channel area stays hidden until showChannels reveals it.
        binding.layoutChannelArea.visibility = View.GONE

        // Back hides the channel area and returns focus to the source list. A back press while the
        // area is already hidden finishes the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding.layoutChannelArea.visibility == View.VISIBLE) {
                    binding.layoutChannelArea.visibility = View.GONE
                    binding.tvPanelTitle.text = "Paneller"
                    binding.rvPanelSources.requestFocus()
                } else finish()
            }
        })

        // Nothing behind the gate is shown until the panel accepts the PIN.
        PinDialog(this, onSuccess = { showSources() }, onCancel = { finish() }).show()
    }

    internal fun showSources() {
        // The source list is installed only after the PIN succeeds. Posting the focus request lets
        // the rows be laid out first, and if there is no first row, nothing gets focus.
        binding.rvPanelSources.adapter = SourceAdapter(sources) { loadSource(it) }
        binding.rvPanelSources.post { binding.rvPanelSources.getChildAt(0)?.requestFocus() }
    }

    private fun loadSource(source: SourceItem) {
        binding.panelProgressBar.visibility = View.VISIBLE
        binding.tvPanelTitle.text = source.name
        lifecycleScope.launch {
            // An exception from a source counts as an empty result. The user then sees the toast
            // and the title resets to Paneller.
            val channels = try { fetchChannels(source) } catch (e: Exception) { emptyList() }
            binding.panelProgressBar.visibility = View.GONE
            if (channels.isEmpty()) {
                Toast.makeText(this@PanelActivity, "${source.name}: kanal bulunamadı", Toast.LENGTH_SHORT).show()
                binding.layoutChannelArea.visibility = View.GONE
                binding.tvPanelTitle.text = "Paneller"
            } else {
                showChannels(channels)
            }
        }
    }

    /**
     * The sources differ in call shape: some results are unwrapped with .first, one source needs
     * loadReferenceFile before getChannels, and any id not listed falls through to the last
     * branch.
     */
    private suspend fun fetchChannels(source: SourceItem): List<PanelChannel> = when (source.id) {
        "atom" -> AtomSource(this).getChannels()
        "boncuk" -> BoncukSource(this).getChannels().first
        "boru" -> BoruTVSource(this).run { loadReferenceFile(); getChannels() }
        "catcast" -> CatCastSource(this).getChannels()
        "giniko" -> GinikoSource(this).getChannels().first
        "kapak" -> KapakTVSource(this).getChannels().first
        "salamis" -> SalamisSource(this).getChannels()
        "selcuk" -> SelcukSource(this).getChannels()
        "trgoal" -> TRGoalSource(this).getChannels()
        "tabii" -> TabiiSource(this).getChannels()
        "ucretsiz" -> UcretsizTVSource(this).getChannels().first
        else -> VavooSource(this).getChannels()
    }

    /**
     * A playlist's text becomes the channel list: each #EXTINF line (tvg-logo, group-title, the
     * name after the last comma) with its #EXTVLCOPT user agent and referrer applies to the next
     * URL line.
     */
    suspend fun parseM3u(playlist: String) {
        // Parsing runs on Dispatchers.Default. showChannels then runs back on the caller's
        // context.
        val channels = withContext(Dispatchers.Default) {
            val result = mutableListOf<PanelChannel>()
            var name = ""
            var logo = ""
            var group = "Genel"
            var userAgent: String? = null
            var referrer: String? = null
            for (raw in playlist.lines()) {
                val line = raw.trim()
                when {
                    line.startsWith("#EXTINF:") -> {
                        // The name is the text after the last comma. An #EXTINF line with no comma
                        // gives an empty name, so the URL that follows it is skipped.
                        name = line.substringAfterLast(",", "").trim()
                        logo = Regex("tvg-logo=\"([^\"]*)\"").find(line)?.groupValues?.get(1) ?: ""
                        // ifEmpty sends an empty group-title to the Genel fallback as well.
                        group = Regex("group-title=\"([^\"]*)\"").find(line)?.groupValues?.get(1)?.ifEmpty { null } ?: "Genel"
                    }
                    // substringAfter splits at the first =, so a value that itself contains =
                    // stays whole. An option line before or after the #EXTINF applies to the next
                    // URL either way.
                    line.startsWith("#EXTVLCOPT:http-user-agent=") -> userAgent = line.substringAfter("=")
                    line.startsWith("#EXTVLCOPT:http-referrer=") -> referrer = line.substringAfter("=")
                    // A URL line counts only after an #EXTINF that supplied a name. For example,
                    // #EXTINF:-1 group-title="Spor",Kanal 1 followed by a URL yields one channel
                    // named Kanal 1 in group Spor. Name, user agent and referrer are then cleared,
                    // so the next URL needs a new #EXTINF.
                    line.isNotEmpty() && !line.startsWith("#") && name.isNotEmpty() -> {
                        result.add(PanelChannel(name, logo, line, group, userAgent, null, referrer))
                        name = ""
                        userAgent = null
                        referrer = null
                    }
                }
            }
            result
        }
        showChannels(channels)
    }

    private fun showChannels(channels: List<PanelChannel>) {
        // The lambdas given to fold start each key with an empty list and append each channel to
        // its key's list.
        channelsByCategory = CategoryGrouping(channels).fold({ _, _ -> mutableListOf<PanelChannel>() }) { _, list, channel -> list.apply { add(channel) } }
        val categories = channelsByCategory.keys.toList()
        categoryAdapter.updateCategories(categories)
        binding.layoutChannelArea.visibility = View.VISIBLE
        // The first category is shown straight away. With no channels, nothing is selected and the
        // grid keeps what it showed before.
        categories.firstOrNull()?.let { showCategory(it) }
        binding.rvSources.post { binding.rvSources.getChildAt(0)?.requestFocus() }
    }

    private fun showCategory(category: String) {
        // A category with no entry shows an empty grid.
        channelAdapter.updateData(channelsByCategory[category] ?: emptyList())
    }

    private fun playChannel(channel: PanelChannel) {
        // A HashMap is used because putExtra accepts a Serializable. Empty values are dropped.
        // extraHeaders are added last, so an entry there such as User-Agent replaces the value
        // taken from the channel's field.
        val headers = HashMap<String, String>()
        channel.userAgent?.takeIf { it.isNotEmpty() }?.let { headers["User-Agent"] = it }
        channel.referrer?.takeIf { it.isNotEmpty() }?.let { headers["Referer"] = it }
        channel.authorization?.takeIf { it.isNotEmpty() }?.let { headers["Authorization"] = it }
        channel.extraHeaders?.let { headers.putAll(it) }
        startActivity(Intent(this, VodPlayerActivity::class.java).apply {
            putExtra("VIDEO_URL", channel.streamUrl)
            putExtra("VIDEO_NAME", channel.name)
            putExtra("CUSTOM_HEADERS", headers)
        })
    }
}
