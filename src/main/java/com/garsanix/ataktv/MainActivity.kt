/*
 * Runs a full-screen TV and radio player that is driven by remote keys or taps. It loads the
 * channel list and EPG data in coroutines, groups channels by category, and plays the chosen
 * stream through RadioPlayer. The fields currentList and currentIndex hold the navigation state:
 * playChannel rebuilds them from the selected category or from favorites, and channel up/down
 * steps through them. A side menu shows categories and a searchable channel list. Video channels
 * get a timed EPG bar whose progress ticks run on mainHandler, while radio channels get VU bars
 * and song titles read from stream metadata.
 */
package com.garsanix.ataktv

import android.animation.ValueAnimator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Metadata
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.channels.CategoryAdapter
import app.channels.Channel
import app.channels.ChannelAdapter
import app.player.RadioPlayer

import com.garsanix.ataktv.data.ChannelRepository
import com.garsanix.ataktv.data.EpgProgram
import com.garsanix.ataktv.data.EpgRepository
import com.garsanix.ataktv.utils.PreferencesManager
import com.garsanix.ataktv.utils.UpdateManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.regex.Pattern

import kotlinx.coroutines.launch

/**
 * All playback, menu and EPG state is changed on the main thread. Every coroutine here is launched
 * in lifecycleScope, whose dispatcher is the main thread, so these fields are updated without
 * locking.
 */
class MainActivity : AppCompatActivity() {

    // --- PLAYER VE MEDYA ---
    private lateinit var playerManager: RadioPlayer
    /**
     * This is created in initPlayer, not in bindViews. loadChannels, playChannel and the favorite
     * helpers all read it, so it must exist before loadChannels runs.
     */
    private lateinit var preferencesManager: PreferencesManager
    private lateinit var playerView: PlayerView

    /**
     * Read from the media_type intent extra, with a default of 1. It is passed to
     * ChannelRepository.loadMedia, and only the value 1 lets video channels show the EPG bar.
     */
    private var mediaType = 1

    // --- MENÜ YAPILARI ---
    private lateinit var channelMenuOverlay: View
    private lateinit var rvCategories: RecyclerView
    private lateinit var rvChannelsMenu: RecyclerView
    /**
     * Its text watcher in setupSearch refills menuChannels from selectedCategory on every change.
     * That includes the setText("") calls in the category click handler and in showChannelMenu.
     */
    private lateinit var etChannelSearch: EditText
    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var channelMenuAdapter: ChannelAdapter

    // --- EPG ÖĞELERİ ---
    private lateinit var epgBar: View
    private lateinit var ivEpgLogo: ImageView
    private lateinit var tvNowTitle: TextView
    private lateinit var tvNowTime: TextView
    private lateinit var tvNowDesc: TextView
    private lateinit var progressBarFill: View
    private lateinit var tvNextTitle: TextView
    private lateinit var tvNextTime: TextView
    private lateinit var ivFavoriteEpg: ImageView
    private lateinit var tvProgressTime: TextView
    private lateinit var tvProgressEndTime: TextView

    /**
     * Start and end of the program shown in the EPG bar, in epoch milliseconds. A 0 in either
     * field means unknown, and startProgressUpdates then draws no progress.
     */
    private var programStartMillis = 0L
    private var programEndMillis = 0L
    /**
     * The pending one-second progress tick posted on mainHandler, or null when no tick is
     * scheduled.
     */
    private var progressRunnable: Runnable? = null

    // --- Rozetler ve Yükleme ---
    private lateinit var tvQualityBadge: TextView
    private lateinit var tvAudioBadge: TextView
    private lateinit var tvLoading: TextView
    private lateinit var tvNumericInput: TextView

    // --- RADYO ARKA PLANI ---
    private lateinit var ivRadioPlaybackBg: View
    private lateinit var tvRadioChannelName: TextView
    private lateinit var vuMeterContainer: LinearLayout
    /**
     * Guards startVuAnimation so it never starts a second set of animators for the same bars.
     */
    private var vuRunning = false
    private val vuAnimators = mutableListOf<ValueAnimator>()

    // --- VERİ HAVUZLARI ---
    private val allChannels = mutableListOf<Channel>()
    /**
     * refreshFavorites rebuilds this list from allChannels. It therefore follows allChannels'
     * order and only holds favorites that are present in the loaded list.
     */
    private val favoriteChannels = mutableListOf<Channel>()
    /**
     * Keyed by channel category, with an empty category mapped to DİĞER. The categories list holds
     * the same keys in first-seen order for the menu.
     */
    private val channelsByCategory = mutableMapOf<String, MutableList<Channel>>()
    private val categories = mutableListOf<String>()

    // --- LİSTE VE NAVİGASYON ---
    private val currentList = mutableListOf<Channel>()
    /**
     * Position of the playing channel in currentList. Channel up/down wraps this index within
     * currentList, so the contents of that list decide which channel comes next.
     */
    private var currentIndex = 0
    /**
     * The selected menu category. TÜMÜ and FAVORİLER are the two fixed entries; any other value is
     * a channelsByCategory key.
     */
    private var selectedCategory = "TÜMÜ"
    private val categoryNames = mutableListOf<String>()
    /**
     * The channels shown in the menu list. Key handling maps a focused adapter position back into
     * this list, so it must match what channelMenuAdapter shows.
     */
    private val menuChannels = mutableListOf<Channel>()

    /**
     * Program lists keyed by channel name or EPG id. The map stays empty until loadEpg's coroutine
     * finishes, so an EPG bar shown before then uses its no-program fallback.
     */
    private var epgByChannel: Map<String, List<EpgProgram>> = emptyMap()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set while a channel load is in flight, so a second loadChannels call returns at once.
     */
    private var loadingChannels = false
    /**
     * Digits typed on the remote, at most three; cleared when the numeric timer fires.
     */
    private var numericInput = ""
    private var numericHandler: Handler? = null
    /**
     * Keeps the security watch loop running. onDestroy sets it to false.
     */
    private var active = true

    // Şarkı başlığı için radyo ismini tut
    private var currentRadioName: String = ""

    // --- RADYO ŞARKISI ALGILAMA ---
    private val metadataListener = object : Player.Listener {
        // Checks the toString text of each metadata entry against three patterns in order:
        // title="…", then StreamTitle='…', then name="…". The first non-blank capture stops the
        // whole scan, and the first two patterns also skip the literal text StreamTitle. For entry
        // text containing title="A - B", the screen shows the radio name, a dash, and A - B. If no
        // entry matches, the screen keeps its current text.
        override fun onMetadata(metadata: Metadata) {
            Log.d("RadioMetadata", "========== onMetadata tetiklendi ==========")
            Log.d("RadioMetadata", "Metadata entry sayısı: ${metadata.length()}")

            for (i in 0 until metadata.length()) {
                val entry = metadata[i]
                val str = entry.toString()
                Log.d("RadioMetadata", "Entry $i: $str")

                val titleMatcher = Pattern.compile("title=\"([^\"]*)\"").matcher(str)
                if (titleMatcher.find()) {
                    val songTitle = titleMatcher.group(1)
                    Log.d("RadioMetadata", "🎵 ICY title bulundu: $songTitle")
                    if (!songTitle.isNullOrBlank() && songTitle != "StreamTitle") {
                        showSongTitle(songTitle)
                        return
                    }
                }

                val streamTitleMatcher = Pattern.compile("StreamTitle='([^']*)'").matcher(str)
                if (streamTitleMatcher.find()) {
                    val songTitle = streamTitleMatcher.group(1)
                    Log.d("RadioMetadata", "🎵 StreamTitle bulundu: $songTitle")
                    if (!songTitle.isNullOrBlank() && songTitle != "StreamTitle") {
                        showSongTitle(songTitle)
                        return
                    }
                }

                val nameMatcher = Pattern.compile("name=\"([^\"]*)\"").matcher(str)
                if (nameMatcher.find()) {
                    val songTitle = nameMatcher.group(1)
                    Log.d("RadioMetadata", "🎵 name bulundu: $songTitle")
                    if (!songTitle.isNullOrBlank()) {
                        showSongTitle(songTitle)
                        return
                    }
                }
            }
        }

        // Only logs the new playback state.
        override fun onPlaybackStateChanged(playbackState: Int) {
            Log.d("RadioMetadata", "Playback state değişti: $playbackState")
        }
    }

    // --- VIEW BAĞLAMA VE AYARLAR ---
    private fun bindViews() {
        // Must run right after setContentView, because every later setup step and all the key
        // handlers use these lateinit views.
        playerView = findViewById(R.id.playerView)
        ivRadioPlaybackBg = findViewById(R.id.ivRadioPlaybackBg)
        tvRadioChannelName = findViewById(R.id.tvRadioChannelName)
        vuMeterContainer = findViewById(R.id.vuMeterContainer)

        epgBar = findViewById(R.id.epgBar)
        ivEpgLogo = findViewById(R.id.ivEpgLogo)
        tvNowTitle = findViewById(R.id.tvNowTitle)
        tvNowTime = findViewById(R.id.tvNowTime)
        tvNowDesc = findViewById(R.id.tvNowDesc)
        progressBarFill = findViewById(R.id.progressBarFill)
        tvNextTitle = findViewById(R.id.tvNextTitle)
        tvNextTime = findViewById(R.id.tvNextTime)
        ivFavoriteEpg = findViewById(R.id.ivFavoriteEpg)
        tvProgressTime = findViewById(R.id.tvProgressTime)
        tvProgressEndTime = findViewById(R.id.tvProgressEndTime)

        tvNumericInput = findViewById(R.id.tvNumericInput)
        tvLoading = findViewById(R.id.tvLoading)
        tvQualityBadge = findViewById(R.id.tvQualityBadge)
        tvAudioBadge = findViewById(R.id.tvAudioBadge)

        channelMenuOverlay = findViewById(R.id.channelMenuOverlay)
        rvCategories = findViewById(R.id.rvCategories)
        rvChannelsMenu = findViewById(R.id.rvChannelsMenu)
        etChannelSearch = findViewById(R.id.etChannelSearch)

        // The star is kept out of D-pad focus, so remote focus never lands on it. D-pad right
        // toggles the favorite instead, and a tap still toggles it through the click listener.
        ivFavoriteEpg.isFocusable = false
        ivFavoriteEpg.isFocusableInTouchMode = false
        ivFavoriteEpg.setOnClickListener {
            getCurrentChannel()?.let { toggleFavorite(it) }
        }
    }

    private fun initPlayer() {
        // preferencesManager is created here, so initPlayer must run before loadChannels reads the
        // last channel and the favorites.
        preferencesManager = PreferencesManager(this)
        playerManager = RadioPlayer(this, playerView)
    }

    private fun loadEpg() {
        lifecycleScope.launch {
            // The map is replaced only when loadEpgData returns. An EPG bar that is already
            // showing is not refreshed afterwards.
            epgByChannel = EpgRepository(this@MainActivity).loadEpgData()
        }
    }

    private fun loadChannels(type: Int) {
        // A second call while loading is ignored. The flag is cleared on success before any
        // channel starts playing, and also in the catch block.
        if (loadingChannels) return
        loadingChannels = true
        val repository = ChannelRepository(this)

        lifecycleScope.launch {
            try {
                tvLoading.visibility = View.VISIBLE
                // Only the first component of the returned value is used, as the channel list.
                val (channels) = repository.loadMedia(type)

                allChannels.clear()
                allChannels.addAll(channels)

                // Favorites and category groups are both derived from allChannels, so they are
                // rebuilt right after it. playChannel, called below, reads channelsByCategory.
                refreshFavorites()
                groupChannelsByCategory()

                tvLoading.visibility = View.GONE
                loadingChannels = false

                // If SELECT_CHANNEL_DIRECTLY is set, the channel whose url equals CHANNEL_URL
                // plays, or else the first channel. Otherwise the channel whose name matches the
                // saved last name plays, or else the first channel. An empty list plays nothing.
                if (intent.getBooleanExtra("SELECT_CHANNEL_DIRECTLY", false)) {
                    val url = intent.getStringExtra("CHANNEL_URL")
                    val target = allChannels.firstOrNull { it.url == url }

                    when {
                        target != null -> playChannel(target)
                        allChannels.isNotEmpty() -> playChannel(allChannels.first())
                    }
                } else {
                    val lastName = preferencesManager.getLastChannelName()
                    val start = allChannels.firstOrNull { it.name == lastName } ?: allChannels.firstOrNull()
                    if (start != null) playChannel(start)
                }
            } catch (e: Exception) {
                tvLoading.visibility = View.GONE
                loadingChannels = false
                Log.e("AtakTV", "Yükleme Hatası: ${e.message}")
            }
        }
    }

    /**
     * Only the text before the first space is parsed, so a trailing offset such as +0300 is
     * dropped. The fourteen digits are then read in the device's default time zone. Any parse
     * failure returns 0, which callers treat as no time.
     */
    private fun parseTimestamp(ts: String): Long {
        return try {
            val clean = ts.split(" ")[0]
            val fmt = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
            fmt.parse(clean)?.time ?: 0L
        } catch (_: Exception) { 0L }
    }

    /**
     * Reads the hour from characters 8–9 and the minute from 10–11 of each timestamp. A start
     * whose characters 8 to 11 are 2030 and an end with 2115 give 20:30 - 21:15. Input that is too
     * short returns an empty string.
     */
    private fun formatTimeRange(start: String, end: String): String {
        return try {
            val s = "${start.substring(8, 10)}:${start.substring(10, 12)}"
            val e = "${end.substring(8, 10)}:${end.substring(10, 12)}"
            "$s - $e"
        } catch (e: Exception) { "" }
    }

    /**
     * Prefers currentList at currentIndex. When currentList is empty or the index is past its end,
     * it indexes allChannels with the same index. It returns null only when both lists are empty.
     */
    private fun getCurrentChannel(): Channel? {
        return if (currentList.isNotEmpty() && currentIndex < currentList.size)
            currentList[currentIndex]
        else if (allChannels.isNotEmpty())
            allChannels[currentIndex]
        else null
    }

    /**
     * Returns the first program, in list order, whose start and end bracket the current time, with
     * both ends included. A program with an unparsable end gets 0 and can never match.
     */
    private fun findCurrentProgram(programs: List<EpgProgram>?): EpgProgram? {
        if (programs.isNullOrEmpty()) return null
        val now = System.currentTimeMillis()
        return programs.find { parseTimestamp(it.start) <= now && now <= parseTimestamp(it.end) }
    }

    /**
     * Sorts by start and returns the first program that starts at or after the current one's end
     * and has a different title. Back-to-back repeats of the same show are therefore skipped: with
     * A until 21:00, A again at 21:00 and B at 21:30, B is returned.
     */
    private fun findNextProgram(programs: List<EpgProgram>?, current: EpgProgram): EpgProgram? {
        if (programs.isNullOrEmpty()) return null
        val endMillis = parseTimestamp(current.end)
        return programs
            .sortedBy { parseTimestamp(it.start) }
            .find { parseTimestamp(it.start) >= endMillis && it.title != current.title }
    }

    /**
     * Both adapters start empty; showChannelMenu and showCategory fill them later. A category
     * click sets selectedCategory before clearing the search box, because the search watcher
     * rebuilds menuChannels from selectedCategory on that change. showCategory then fills the list
     * again.
     */
    private fun setupMenus() {
        rvCategories.layoutManager = LinearLayoutManager(this)
        rvChannelsMenu.layoutManager = LinearLayoutManager(this)

        categoryAdapter = CategoryAdapter(emptyList()) { categoryName, _ ->
            selectedCategory = categoryName
            etChannelSearch.setText("") // ARAMA KUTUSUNU TEMİZLE
            showCategory(categoryName)
        }
        rvCategories.adapter = categoryAdapter

        channelMenuAdapter = ChannelAdapter(emptyList()) { channel, _ ->
            onChannelClick(channel)
        }
        rvChannelsMenu.adapter = channelMenuAdapter
    }

    private fun onChannelClick(channel: Channel) {
        // The play call is posted 200 ms later, matching the menu's fade-out. It goes on a
        // separate main-thread Handler, so hideEpgBar clearing mainHandler does not cancel it.
        hideChannelMenuAnimated()
        Handler(Looper.getMainLooper()).postDelayed({ playChannel(channel) }, 200)
    }

    private fun showChannelMenu() {
        // Opening the menu hides the EPG bar. showEpgInfo also refuses to show the bar while the
        // overlay is visible.
        hideEpgBar()
        channelMenuOverlay.visibility = View.VISIBLE
        channelMenuOverlay.alpha = 0f
        channelMenuOverlay.animate().alpha(1f).setDuration(200).start()
        // The overlay slides in from 500 px to the left while it fades in. hideChannelMenuAnimated
        // leaves it at -500 for the next open.
        channelMenuOverlay.translationX = -500f
        channelMenuOverlay.animate().translationX(0f).setDuration(250).start()

        // The category list is rebuilt on every open: TÜMÜ, then FAVORİLER, then the categories in
        // first-seen order.
        categoryNames.clear()
        categoryNames.add("TÜMÜ")
        categoryNames.add("FAVORİLER")
        categoryNames.addAll(categories)
        categoryAdapter.updateCategories(categoryNames)

        etChannelSearch.setText("")

        val playing = getCurrentChannel()
        val inFav = playing != null && preferencesManager.getFavorites().contains(playing.url)

        // FAVORİLER stays selected only when the playing channel is a favorite and that category
        // was already selected. Otherwise the playing channel's own category is chosen (DİĞER when
        // blank), or TÜMÜ when nothing is playing. A name missing from the list falls back to
        // index 0, which is TÜMÜ.
        val targetCategoryName = when {
            inFav && selectedCategory == "FAVORİLER" -> "FAVORİLER"
            playing != null -> playing.category.ifEmpty { "DİĞER" }
            else -> "TÜMÜ"
        }

        var index = categoryNames.indexOf(targetCategoryName)
        if (index < 0) index = 0

        selectedCategory = categoryNames[index]
        categoryAdapter.setSelectedPosition(index)
        rvCategories.scrollToPosition(index)
        showCategory(selectedCategory)
    }

    // --- KANAL OYNATMA ---
    private fun playChannel(channel: Channel) {
        // Rebuilds currentList from favorites when FAVORİLER is selected and the channel is a
        // favorite. Otherwise it uses the channel's category group, or allChannels when no group
        // exists. It then switches between the video and radio views, starts the stream and saves
        // the channel as the last one played. For video with media type 1, it shows the EPG bar
        // after 100 ms.
        Log.d("RadioMetadata", "========== playChannel: ${channel.name} ==========")

        val cat = channel.category.ifEmpty { "DİĞER" }
        val isFav = preferencesManager.getFavorites().contains(channel.url)

        currentList.clear()
        if (selectedCategory == "FAVORİLER" && isFav) {
            refreshFavorites()
            currentList.addAll(favoriteChannels)
        } else {
            currentList.addAll(channelsByCategory[cat] ?: allChannels)
        }

        // The match is by url. A result of -1 means the chosen list lacks this channel, so the
        // full list is used instead.
        currentIndex = currentList.indexOfFirst { it.url == channel.url }
        if (currentIndex == -1) {
            currentList.clear()
            currentList.addAll(allChannels)
            currentIndex = allChannels.indexOfFirst { it.url == channel.url }
        }

        // The radio rule (streamType 4 or category RADYO) is repeated in showEpgInfo,
        // changeChannel and onKeyDown, so those places must change together.
        val isRadio = (channel.streamType == 4 || channel.category == "RADYO")

        if (isRadio) {
            currentRadioName = channel.name

            // Video yerine radyo arka planını, kanal ismini ve VU metre barlarını göster
            playerView.visibility = View.GONE
            ivRadioPlaybackBg.visibility = View.VISIBLE
            tvRadioChannelName.text = channel.name

            startVuAnimation()
            // Song titles arrive through metadataListener, which only changes the screen while the
            // radio background is visible.
            playerManager.addListener(metadataListener)
            Log.d("RadioMetadata", "Radyo modu aktif, metadata dinleyici eklendi")
        } else {
            playerView.visibility = View.VISIBLE
            ivRadioPlaybackBg.visibility = View.GONE
            stopVuAnimation()
        }

        playerManager.play(channel.url, isRadio)
        preferencesManager.saveLastChannel(channel.name, channel.url)

        // hideEpgBar runs first, so a bar left over from the previous channel fades out. The new
        // bar appears 100 ms later through a separate Handler.
        if (mediaType == 1 && !isRadio) {
            hideEpgBar()
            Handler(Looper.getMainLooper()).postDelayed({
                showEpgInfo(channel)
            }, 100)
        } else {
            hideEpgBar()
        }
    }

    private fun groupChannelsByCategory() {
        // Both collections are cleared first, so a reload leaves no stale groups. Categories keep
        // first-seen order: channels in categories A, B, A give the category list A, B.
        channelsByCategory.clear()
        categories.clear()
        for (ch in allChannels) {
            val cat = ch.category.ifEmpty { "DİĞER" }
            if (!channelsByCategory.containsKey(cat)) {
                channelsByCategory[cat] = mutableListOf()
                categories.add(cat)
            }
            channelsByCategory[cat]?.add(ch)
        }
    }

    /**
     * The security check runs before super.onCreate. If its callback fires, every activity in the
     * task finishes and the process is killed. The order of the calls below matters: views are
     * bound before anything uses them, the player and preferences exist before channels load, and
     * the adapters exist before the search watcher can fire.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Her şeyden önce cihazın güvenliğini kontrol et
        com.garsanix.ataktv.utils.SecurityManager.checkAndBlock(this) {
            finishAffinity()
            android.os.Process.killProcess(android.os.Process.myPid())
        }

        // mediaType is read before super.onCreate; the intent is already available at this point.
        mediaType = intent.getIntExtra("media_type", 1)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        bindViews()
        enableImmersiveMode()
        initPlayer()
        setupMenus()
        loadChannels(mediaType)
        loadEpg()
        // loadChannels, loadEpg and checkForUpdates each launch a coroutine and return at once, so
        // this code fixes no order for their results.
        checkForUpdates()

        startSecurityWatch()

        setupSearch()
    }

    private fun setupSearch() {
        etChannelSearch.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The query is trimmed, so a search box holding only spaces shows the whole
                // selected category. Matching is a case-insensitive substring test on the channel
                // name. FAVORİLER uses favoriteChannels as it stood at the last refresh.
                val query = s.toString().trim()

                // O an seçili olan kategorinin listesini belirle
                val sourceList = when (selectedCategory) {
                    "TÜMÜ" -> allChannels
                    "FAVORİLER" -> favoriteChannels
                    else -> channelsByCategory[selectedCategory] ?: emptyList()
                }

                menuChannels.clear()

                if (query.isEmpty()) {
                    // Arama yoksa o kategorinin tamamını göster
                    menuChannels.addAll(sourceList)
                } else {
                    // Arama metnini isimde ara
                    val filtered = sourceList.filter { it.name.contains(query, ignoreCase = true) }
                    menuChannels.addAll(filtered)
                }

                // Listeyi anında güncelle
                channelMenuAdapter.updateChannels(menuChannels)
            }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })

        // The search key or Enter moves focus into the channel list when it has entries. The
        // action is always consumed.
        etChannelSearch.setOnEditorActionListener { _, actionId, event ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) {

                if (menuChannels.isNotEmpty()) {
                    rvChannelsMenu.requestFocus()
                }
                true
            } else false
        }
    }

    private fun enableImmersiveMode() {
        // Draws behind the system bars, hides them, and keeps the screen on while this window is
        // showing.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).hide(WindowInsetsCompat.Type.systemBars())
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun showEpgInfo(channel: Channel) {
        // Returns without drawing for radio channels or while the channel menu is open. Otherwise
        // every field is reset first, so a failed lookup never shows the previous channel's
        // program.
        val isRadio = channel.streamType == 4 || channel.category == "RADYO"
        if (isRadio) return
        if (channelMenuOverlay.visibility == View.VISIBLE) return

        stopProgressUpdates()
        tvNowTitle.text = ""
        tvNowDesc.text = ""
        tvProgressTime.text = "00:00"
        tvProgressEndTime.text = "--:--"
        tvNextTitle.text = ""
        tvNextTime.text = ""
        progressBarFill.layoutParams.width = 0
        progressBarFill.requestLayout()

        if (channel.logoUrl.isNotEmpty()) {
            Glide.with(this)
                .load(channel.logoUrl)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(8)))
                .placeholder(R.drawable.ic_default_channel)
                .error(R.drawable.ic_default_channel)
                .into(ivEpgLogo)
        } else {
            Glide.with(this).load(R.drawable.ic_default_channel).into(ivEpgLogo)
        }

        val isFav = preferencesManager.getFavorites().contains(channel.url)
        ivFavoriteEpg.setImageResource(if (isFav) R.drawable.ic_star_filled else R.drawable.ic_star)

        // Programs are looked up by channel name first. The EPG id is tried only when the name has
        // no entry.
        val programs = epgByChannel[channel.name] ?: epgByChannel[channel.epgId]
        val current = findCurrentProgram(programs)

        if (current != null) {
            tvNowTitle.text = current.title
            tvNowTime.text = formatTimeRange(current.start, current.end)
            tvNowDesc.text = current.description.ifEmpty { "Program bilgisi yok" }

            // These bounds drive startProgressUpdates. An unparsable timestamp gives 0, which
            // disables the progress tick.
            programStartMillis = parseTimestamp(current.start)
            programEndMillis = parseTimestamp(current.end)

            try {
                tvProgressEndTime.text = "${current.end.substring(8, 10)}:${current.end.substring(10, 12)}"
            } catch (e: Exception) {
                tvProgressEndTime.text = "--:--"
            }

            val next = findNextProgram(programs, current)
            // When there is no later program with a different title, the next line reads "Program
            // yok" and the next time stays empty.
            tvNextTitle.text = next?.title ?: "Program yok"

            var nextTimeText = ""
            try {
                if (next != null) {
                    nextTimeText = "${next.start.substring(8, 10)}:${next.start.substring(10, 12)}"
                }
            } catch (e: Exception) {}
            tvNextTime.text = nextTimeText

        } else {
            tvNowTitle.text = channel.name
            tvNowTime.text = "--:--"
            tvNowDesc.text = "Program bilgisi yok"
            tvProgressEndTime.text = "--:--"
            tvProgressTime.text = "00:00"
            programStartMillis = 0L
            programEndMillis = 0L
            progressBarFill.layoutParams.width = 0
            progressBarFill.requestLayout()
            tvNextTitle.text = "Program yok"
            tvNextTime.text = ""
        }

        // The quality badge is set to HD for every channel.
        tvQualityBadge.text = "HD"

        // The bar becomes visible at alpha 0, then fades in over 300 ms.
        epgBar.visibility = View.VISIBLE
        epgBar.alpha = 0f
        epgBar.animate().alpha(1f).setDuration(300).start()

        // Clears every pending callback on mainHandler, not only an earlier fade, so the 5 s fade
        // timer restarts from this call. Progress ticks start after it, once the bar is visible.
        mainHandler.removeCallbacksAndMessages(null)
        mainHandler.postDelayed({ fadeOutEpgBar() }, 5000)
        startProgressUpdates()
    }

    /**
     * The bar is hidden, and the progress tick stopped, only when the 300 ms fade ends.
     */
    private fun fadeOutEpgBar() {
        epgBar.animate().alpha(0f).setDuration(300).withEndAction {
            epgBar.visibility = View.GONE
            stopProgressUpdates()
        }.start()
    }

    private fun hideEpgBar() {
        // Does nothing when the bar is not visible. Otherwise it clears all pending mainHandler
        // work at once, including the 5 s fade and any progress tick. The 200 ms fade's end action
        // then hides the bar.
        if (epgBar.visibility == View.VISIBLE) {
            epgBar.animate().alpha(0f).setDuration(200).withEndAction {
                epgBar.visibility = View.GONE
                stopProgressUpdates()
            }.start()
            mainHandler.removeCallbacksAndMessages(null)
        }
    }

    /**
     * Returns without a tick when either bound is 0 or the range is empty or reversed. Each tick
     * sets the fill width to the elapsed share of the parent's width and the label to elapsed
     * minutes and seconds. It reposts itself every second until the program ends or the bar is
     * hidden. Example: a 3600 s program, 900 s in, gives 0.25, so an 800 px parent gets a 200 px
     * fill and the label 15:00.
     */
    private fun startProgressUpdates() {
        stopProgressUpdates()
        if (programStartMillis == 0L || programEndMillis == 0L || programEndMillis <= programStartMillis) return

        progressRunnable = object : Runnable {
            override fun run() {
                val now = System.currentTimeMillis()
                val total = programEndMillis - programStartMillis
                val elapsed = now - programStartMillis
                val progress = (elapsed.toFloat() / total.toFloat()).coerceIn(0f, 1f)

                // The parent's width is 0 before it is laid out, so an early tick can draw no
                // fill; the next tick corrects it.
                val containerWidth = (progressBarFill.parent as View).width
                val fillWidth = (containerWidth * progress).toInt()
                progressBarFill.layoutParams.width = fillWidth
                progressBarFill.requestLayout()

                // A negative elapsed time, before the program starts, shows 00:00. Minutes are not
                // wrapped into hours, so 90 minutes shows 90:00.
                val totalSeconds = maxOf((elapsed / 1000).toInt(), 0)
                val minutes = totalSeconds / 60
                val seconds = totalSeconds % 60
                tvProgressTime.text = String.format("%02d:%02d", minutes, seconds)

                if (now < programEndMillis && epgBar.visibility == View.VISIBLE) {
                    mainHandler.postDelayed(this, 1000)
                }
            }
        }
        // The first tick runs immediately, not after a second.
        progressRunnable?.run()
    }

    private fun stopProgressUpdates() {
        // Only the runnable stored in progressRunnable is removed from mainHandler, and the field
        // is then cleared.
        progressRunnable?.let { mainHandler.removeCallbacks(it) }
        progressRunnable = null
    }

    private fun toggleFavorite(channel: Channel) {
        // Favorites are stored as a set of channel urls, so any channels sharing a url share their
        // favorite status. The star icon and a toast show the new state, then favoriteChannels and
        // the menu adapter are refreshed.
        val favorites = preferencesManager.getFavorites().toMutableSet()
        if (favorites.contains(channel.url)) {
            favorites.remove(channel.url)
            Toast.makeText(this, "⭐ ${channel.name} favorilerden çıkarıldı", Toast.LENGTH_SHORT).show()
            ivFavoriteEpg.setImageResource(R.drawable.ic_star)
        } else {
            favorites.add(channel.url)
            Toast.makeText(this, "⭐ ${channel.name} favorilere eklendi", Toast.LENGTH_SHORT).show()
            ivFavoriteEpg.setImageResource(R.drawable.ic_star_filled)
        }
        preferencesManager.saveFavorites(favorites.toList())
        refreshFavorites()
        channelMenuAdapter.refreshFavorites()
    }

    private fun refreshFavorites() {
        // Keeps allChannels' order, not the order in which favorites were saved. Saved urls with
        // no loaded channel are left out of the list but stay in preferences.
        val favorites = preferencesManager.getFavorites()
        favoriteChannels.clear()
        favoriteChannels.addAll(allChannels.filter { favorites.contains(it.url) })
    }

    private fun showCategory(category: String) {
        // Fills menuChannels from TÜMÜ, from FAVORİLER (refreshed first) or from a category group;
        // an unknown name gives an empty list. Favorite urls are passed to the adapter before the
        // list, so the star marks match.
        menuChannels.clear()
        when (category) {
            "TÜMÜ" -> menuChannels.addAll(allChannels)
            "FAVORİLER" -> {
                refreshFavorites()
                menuChannels.addAll(favoriteChannels)
            }
            else -> menuChannels.addAll(channelsByCategory[category] ?: emptyList())
        }

        channelMenuAdapter.setFavorites(preferencesManager.getFavorites().toSet())
        channelMenuAdapter.updateChannels(menuChannels)

        // Posted so it runs after the adapter update reaches the list. Focus moves to the
        // categories unless the categories or the search box already hold it. The first channel is
        // then marked as selected.
        rvChannelsMenu.post {
            if (!rvCategories.hasFocus() && !etChannelSearch.hasFocus()) {
                rvCategories.requestFocus()
            }
            if (menuChannels.isNotEmpty()) {
                channelMenuAdapter.setSelectedPosition(0)
                rvChannelsMenu.scrollToPosition(0)
            }
        }
    }

    // --- RADYO ŞARKI ADINI EKRANA YAZ ---
    private fun showSongTitle(songTitle: String) {
        // The update is run on the UI thread and changes the text only while the radio background
        // is visible. With radio name R and title S, the text becomes R - S; a blank radio name
        // shows S alone.
        runOnUiThread {
            // Sadece radyo arka planı görünürse güncelle
            if (ivRadioPlaybackBg.visibility == View.VISIBLE) {
                // "Radyo adı - Şarkı adı" biçiminde göster
                if (songTitle.isNotBlank() && currentRadioName.isNotBlank()) {
                    tvRadioChannelName.text = "$currentRadioName - $songTitle"
                } else if (currentRadioName.isNotBlank()) {
                    tvRadioChannelName.text = currentRadioName
                } else {
                    tvRadioChannelName.text = songTitle
                }
                Log.d("RadioMetadata", "📺 Ekran güncellendi: ${tvRadioChannelName.text}")
            } else {
                Log.d("RadioMetadata", "📺 Radyo arka planı görünür değil, güncelleme yapılmadı")
            }
        }
    }

    // --- VU METRE ANİMASYONU ---
    private fun startVuAnimation() {
        // Returns at once if already running. Each child bar of the container gets an endlessly
        // reversing animator from 25 up to its maximum height. Speed and height come from the two
        // lists by index modulo 12, so the thirteenth bar repeats the first bar's 340 ms and 110.
        if (vuRunning) return
        vuRunning = true
        vuAnimators.clear()

        val barSpeeds = listOf(340L, 270L, 410L, 300L, 380L, 240L, 260L, 390L, 320L, 360L, 280L, 440L)
        val maxHeights = listOf(110, 190, 80, 230, 130, 260, 260, 100, 210, 90, 150, 75)

        for (i in 0 until vuMeterContainer.childCount) {
            val bar = vuMeterContainer.getChildAt(i) ?: continue
            val targetMax = maxHeights[i % 12]
            val currentSpeed = barSpeeds[i % 12]

            val animator = ValueAnimator.ofInt(25, targetMax).apply {
                duration = currentSpeed
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                interpolator = android.view.animation.AccelerateDecelerateInterpolator()
                addUpdateListener { updateVuBarHeight(bar, it) }
                start()
            }
            vuAnimators.add(animator)
        }
    }

    private fun updateVuBarHeight(vuBar: View, valueAnimator: ValueAnimator) {
        // Writes the animated value into the bar's layout height, in pixels, and reassigns the
        // params so the bar is laid out again.
        val lp = vuBar.layoutParams
        lp.height = valueAnimator.animatedValue as Int
        vuBar.layoutParams = lp
    }

    private fun stopVuAnimation() {
        // Clears the guard and cancels every animator. The bars keep the heights they had when
        // cancelled.
        vuRunning = false
        for (animator in vuAnimators) animator.cancel()
        vuAnimators.clear()
    }

    private fun changeChannel(direction: Int) {
        // Steps currentIndex by direction and wraps at both ends: with five channels, index 4 plus
        // 1 becomes 0, and index 0 minus 1 becomes 4. Unlike playChannel, it keeps currentList as
        // it is and shows the EPG bar at once instead of after 100 ms. It does nothing when
        // currentList is empty.
        if (currentList.isEmpty()) return
        currentIndex += direction
        if (currentIndex < 0) currentIndex = currentList.size - 1
        if (currentIndex >= currentList.size) currentIndex = 0

        val newChannel = currentList[currentIndex]
        val isRadio = newChannel.streamType == 4 || newChannel.category == "RADYO"

        if (isRadio) {
            currentRadioName = newChannel.name
            playerView.visibility = View.GONE
            ivRadioPlaybackBg.visibility = View.VISIBLE
            tvRadioChannelName.text = newChannel.name
            startVuAnimation()
            hideEpgBar()
            playerManager.addListener(metadataListener)
        } else {
            playerView.visibility = View.VISIBLE
            ivRadioPlaybackBg.visibility = View.GONE
            stopVuAnimation()
        }

        playerManager.play(newChannel.url, isRadio)
        preferencesManager.saveLastChannel(newChannel.name, newChannel.url)

        if (mediaType == 1 && !isRadio) {
            showEpgInfo(newChannel)
        } else {
            hideEpgBar()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Digit keys go to numeric entry before anything else, even while the menu is open.
        if (keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) {
            return handleNumericKey(keyCode)
        }

        // While the menu is open, left and right move focus between the categories, the search box
        // and the channel list. Center or Enter selects in whichever has focus, and back closes
        // the menu. Other keys fall through to the default handling.
        if (channelMenuOverlay.visibility == View.VISIBLE) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (rvCategories.hasFocus() || etChannelSearch.hasFocus()) {
                        if (menuChannels.isNotEmpty()) rvChannelsMenu.requestFocus()
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (rvChannelsMenu.hasFocus()) {
                        rvCategories.requestFocus()
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    if (etChannelSearch.hasFocus()) {
                        if (menuChannels.isNotEmpty()) rvChannelsMenu.requestFocus()
                    } else if (rvCategories.hasFocus()) {
                        // The focused row's adapter position selects the category. NO_POSITION,
                        // for example when no row has focus, is ignored.
                        val catPos = rvCategories.getChildAdapterPosition(rvCategories.focusedChild)
                        if (catPos != RecyclerView.NO_POSITION) {
                            selectedCategory = categoryNames[catPos]
                            categoryAdapter.setSelectedPosition(catPos)
                            showCategory(selectedCategory)
                        }
                    } else if (rvChannelsMenu.hasFocus()) {
                        val focused = rvChannelsMenu.focusedChild
                        val chPos = if (focused != null) rvChannelsMenu.getChildAdapterPosition(focused) else RecyclerView.NO_POSITION
                        // The position is also checked against menuChannels, so a stale row cannot
                        // index past the end of the list.
                        if (chPos != RecyclerView.NO_POSITION && chPos < menuChannels.size) {
                            onChannelClick(menuChannels[chPos])
                        }
                    }
                    return true
                }
                KeyEvent.KEYCODE_BACK -> {
                    hideChannelMenuAnimated()
                    return true
                }
            }
            return super.onKeyDown(keyCode, event)
        }

        // With the menu closed: center toggles the EPG bar for video channels in media type 1, and
        // up or channel-up goes to the previous channel. Down goes to the next channel, left opens
        // the menu, right toggles the favorite, and back finishes the activity.
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                val channel = getCurrentChannel()
                val isRadio = channel?.streamType == 4 || channel?.category == "RADYO"

                if (epgBar.visibility == View.VISIBLE) hideEpgBar()
                else if (!isRadio && channel != null && mediaType == 1) showEpgInfo(channel)
                true
            }
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> { changeChannel(-1); true }
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> { changeChannel(1); true }
            KeyEvent.KEYCODE_DPAD_LEFT -> { showChannelMenu(); true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { getCurrentChannel()?.let { toggleFavorite(it) }; true }
            KeyEvent.KEYCODE_BACK -> { finish(); true }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    private fun handleNumericKey(keyCode: Int): Boolean {
        // Keeps the last three digits typed, so 1, 2, 3, 4 leaves 234. Each digit restarts a 2 s
        // timer on a new Handler. When the timer fires, the number is read as a 1-based position
        // in allChannels, not in currentList. So 012 plays the twelfth channel, and 0 or a number
        // past the end of the list is ignored.
        val digit = (keyCode - KeyEvent.KEYCODE_0).toString()
        numericInput += digit
        if (numericInput.length > 3) numericInput = numericInput.drop(1)

        tvNumericInput.text = numericInput
        tvNumericInput.visibility = View.VISIBLE
        tvNumericInput.alpha = 1f

        numericHandler?.removeCallbacksAndMessages(null)
        numericHandler = Handler(Looper.getMainLooper())
        numericHandler?.postDelayed({
            val channelNum = numericInput.toIntOrNull()
            if (channelNum != null && channelNum in 1..allChannels.size) {
                playChannel(allChannels[channelNum - 1])
            }
            numericInput = ""
            tvNumericInput.visibility = View.GONE
        }, 2000)
        return true
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Lifting a finger toggles the channel menu; other touch actions go to the default
        // handling.
        if (event?.action == MotionEvent.ACTION_UP) {
            if (channelMenuOverlay.visibility == View.VISIBLE) hideChannelMenuAnimated()
            else showChannelMenu()
            return true
        }
        return super.onTouchEvent(event)
    }

    private fun hideChannelMenuAnimated() {
        // Fades out over 200 ms, then hides the overlay and resets its translation to -500, so the
        // next showChannelMenu slides in from the same place.
        channelMenuOverlay.animate().alpha(0f).setDuration(200).withEndAction {
            channelMenuOverlay.visibility = View.GONE
            channelMenuOverlay.translationX = -500f
        }.start()
    }

    override fun onPause() {
        // Pauses the stream and the VU bars while the activity is not in the foreground.
        super.onPause()
        playerManager.pause()
        stopVuAnimation()
    }

    override fun onResume() {
        super.onResume()
        playerManager.resume()
        // The VU bars restart only if the radio background is still visible.
        if (ivRadioPlaybackBg.visibility == View.VISIBLE) startVuAnimation()
    }

    override fun onDestroy() {
        // Clears active so the security loop ends, releases the player, and removes pending work
        // from both handlers. It also stops the progress tick and the VU animators.
        super.onDestroy()
        active = false
        playerManager.release()
        mainHandler.removeCallbacksAndMessages(null)
        numericHandler?.removeCallbacksAndMessages(null)
        stopProgressUpdates()
        stopVuAnimation()
    }

    // --- GÜNCELLEME KONTROLÜ ---
    private fun checkForUpdates() {
        // Runs the update check in lifecycleScope with a new UpdateCheckCallback, which handles
        // its result.
        lifecycleScope.launch {
            val updateManager = UpdateManager(this@MainActivity)
            updateManager.checkUpdate(UpdateCheckCallback())
        }
    }

    // --- ÇALIŞMA ZAMANI GÜVENLİK KONTROLÜ ---
    private fun startSecurityWatch() {
        // Aktivite açık olduğu sürece her 3 saniyede bir kontrol et
        lifecycleScope.launch {
            // Checks every 3 s while active. On a positive result it calls checkAndBlock with the
            // same shutdown callback used in onCreate, then leaves the loop. The coroutine also
            // ends when lifecycleScope is cancelled on destroy.
            while (active) {
                kotlinx.coroutines.delay(3000L)
                if (com.garsanix.ataktv.utils.SecurityManager.isRuntimeSecurityCompromised(this@MainActivity)) {
                    com.garsanix.ataktv.utils.SecurityManager.checkAndBlock(this@MainActivity) {
                        finishAffinity()
                        android.os.Process.killProcess(android.os.Process.myPid())
                    }
                    break
                }
            }
        }
    }
}
