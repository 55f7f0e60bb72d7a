/*
 * The home screen of a remote-driven TV interface. It shows five menu buttons, a featured poster
 * row that mixes random movies and series, a live channel row, a clock, weather and an update
 * check. Content is loaded once through the repositories on IO threads. It is kept in companion
 * fields so later instances of the activity reuse it. Focus is tracked by focusedSection plus two
 * row indexes, which onKeyDown moves with D-pad keys. A 3-second handler loop advances the
 * featured row only while the menu has focus. Back leaves a row first, then shows an in-layout
 * exit panel that captures every key.
 */
package com.garsanix.ataktv

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.browse.FeaturedContent
import app.browse.PosterAdapter
import app.channels.Channel

import com.garsanix.ataktv.data.ChannelRepository
import com.garsanix.ataktv.data.SeriesRepository
import com.garsanix.ataktv.utils.UpdateManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainMenuActivity : AppCompatActivity() {

    /**
     * The five menu buttons are LinearLayouts that setupMenuFocus makes focusable; onKeyDown
     * cycles through them in this declared order.
     */
    private lateinit var btnLiveTv: LinearLayout
    private lateinit var btnMovies: LinearLayout
    private lateinit var btnSeries: LinearLayout
    private lateinit var btnPanels: LinearLayout
    private lateinit var btnSettings: LinearLayout
    /**
     * A view inside the layout, not a system dialog. It is shown and hidden with visibility, and
     * while it is shown exitDialogVisible makes onKeyDown consume every key.
     */
    private lateinit var exitDialogContainer: View
    private lateinit var btnExitYes: Button
    private lateinit var btnExitNo: Button
    private lateinit var tvClock: TextView
    private lateinit var tvDate: TextView
    /**
     * These weather views are internal rather than private, so code in the module outside this
     * class can write to them.
     */
    internal lateinit var tvWeatherIcon: TextView
    internal lateinit var tvWeatherTemp: TextView
    internal lateinit var tvWeatherCity: TextView
    private lateinit var featuredRecycler: RecyclerView
    private lateinit var channelsRecycler: RecyclerView

    /**
     * posterAdapter stays null until the featured list has been built, and the key handling checks
     * it before letting focus enter the featured row.
     */
    private var posterAdapter: PosterAdapter? = null
    private var channelsAdapter: PosterAdapter? = null
    /**
     * Holds up to three movies plus up to three series. The same list object is handed to
     * PosterAdapter and indexed by featuredIndex and featuredPosition.
     */
    private var featuredItems = mutableListOf<FeaturedContent>()
    private var channelItems = mutableListOf<FeaturedContent>()
    /**
     * Filled only by loadContent and read only by buildFeatured; the cached start path in onCreate
     * leaves both lists empty.
     */
    private var movies = mutableListOf<Channel>()
    private var channels = mutableListOf<Channel>()
    /**
     * Created in showDownloadDialog and null before that, so progress updates and dismissal use
     * safe calls.
     */
    private var downloadDialog: AlertDialog? = null
    private var downloadProgressBar: ProgressBar? = null
    private var downloadProgressText: TextView? = null

    /**
     * Bound to the main looper so the runnable can touch views. The clock runnable reposts itself
     * every second until onDestroy removes it.
     */
    private val clockHandler = Handler(Looper.getMainLooper())
    private var clockRunnable: Runnable? = null
    private val autoScrollHandler = Handler(Looper.getMainLooper())
    private var autoScrollRunnable: Runnable? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    /**
     * Guards against registering location updates twice. It also tells the 10-second timeout in
     * requestLocationUpdates whether a fix has already arrived, because stopLocationUpdates resets
     * it.
     */
    private var locationRequested = false

    /**
     * featuredPosition is the auto-scroll cursor. Each tick copies it into featuredIndex, so
     * pressing down enters the row at the poster currently scrolled to.
     */
    private var featuredPosition = 0
    /**
     * Set when focus enters a poster row and cleared on return to the menu; startAutoScroll
     * returns early while it is true.
     */
    private var autoScrollPaused = false
    private var exitDialogVisible = false

    // 0: menü, 1: öne çıkanlar, 2: canlı kanallar
    private var focusedSection: Int = 0
    /**
     * The row cursors survive leaving a row, so moving back into the featured or channel row
     * restores the previously selected item.
     */
    private var featuredIndex = 0
    private var channelIndex = 0

    /**
     * Views must be bound first, because every later setup step touches them. The location client
     * is assigned before setupLocationCallback and requestLocationPermission, because
     * requestLocationUpdates uses it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_menu)
        // The callback is enabled from the start, so every back press goes to handleBack. While
        // the exit panel is visible, onKeyDown also catches KEYCODE_BACK itself.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { handleBack() }
        })
        initViews()
        setupExitButtons()
        setupMenuFocus()
        startClock()
        setupRecyclerViews()
        // Both caches must be present. cachedChannelContent is only written when the channel list
        // is non-empty, so an empty channel result makes every new instance reload everything.
        if (cachedFeaturedContent != null && cachedChannelContent != null) {
            featuredItems.clear()
            featuredItems.addAll(cachedFeaturedContent!!)
            // On the cached path buildFeatured never runs, so the adapters are built here and
            // startAutoScroll is called directly.
            posterAdapter = PosterAdapter(featuredItems, 2) {
                content -> openContent(content)
            }
            featuredRecycler.adapter = posterAdapter

            channelItems.clear()
            channelItems.addAll(cachedChannelContent!!)
            channelsAdapter = PosterAdapter(channelItems, 1) {
                openContent(it)
            }
            channelsRecycler.adapter = channelsAdapter
            startAutoScroll()
        } else {
            loadContent()
        }
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        setupLocationCallback()
        requestLocationPermission()
        checkForUpdates()
    }

    /**
     * Removes the queued auto-scroll and clock runnables and location updates, so nothing keeps
     * posting into this activity after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopAutoScroll()
        stopLocationUpdates()
        clockRunnable?.let { clockHandler.removeCallbacks(it) }
        downloadDialog?.dismiss()
    }

    /**
     * Companion fields outlive a single activity instance within the process. clearFeaturedCache
     * resets both lists together, so the next onCreate falls back to loadContent.
     */
    companion object {
        private var cachedFeaturedContent: List<FeaturedContent>? = null
        private var cachedChannelContent: List<FeaturedContent>? = null

        fun clearFeaturedCache() {
            cachedFeaturedContent = null
            cachedChannelContent = null
        }
    }

    /**
     * Binds every view used later and wires the menu clicks. The media_type extra sent here (1 for
     * live, 2 for movies) uses the same codes as FeaturedContent.type in openContent.
     */
    private fun initViews() {
        btnLiveTv = findViewById(R.id.btnLiveTv)
        btnMovies = findViewById(R.id.btnMovies)
        btnSeries = findViewById(R.id.btnSeries)
        btnPanels = findViewById(R.id.btnPanels)
        btnSettings = findViewById(R.id.btnSettings)
        tvClock = findViewById(R.id.tvClock)
        tvDate = findViewById(R.id.tvDate)
        tvWeatherIcon = findViewById(R.id.tvWeatherIcon)
        tvWeatherTemp = findViewById(R.id.tvWeatherTemp)
        tvWeatherCity = findViewById(R.id.tvWeatherCity)
        featuredRecycler = findViewById(R.id.rvFeatured)
        channelsRecycler = findViewById(R.id.rvFeaturedChannels)
        exitDialogContainer = findViewById(R.id.exit_dialog_container)
        btnExitYes = findViewById(R.id.btn_exit_yes)
        btnExitNo = findViewById(R.id.btn_exit_no)

        btnLiveTv.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java).apply {
                putExtra("media_type", 1)
            }
            startActivity(intent)
        }

        btnMovies.setOnClickListener {
            val intent = Intent(this, VodListActivity::class.java).apply {
                putExtra("media_type", 2)
            }
            startActivity(intent)
        }

        btnSeries.setOnClickListener {
            startActivity(Intent(this, SeriesBrowserActivity::class.java))
        }

        btnPanels.setOnClickListener {
            startActivity(Intent(this, PanelActivity::class.java))
        }

        btnSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    /**
     * The two loaders run concurrently on IO, and both results are awaited before buildFeatured
     * runs on the main thread. An exception thrown from either await is only logged, and the rows
     * stay empty.
     */
    private fun loadContent() {
        lifecycleScope.launch {
            try {
                val repo = ChannelRepository(this@MainMenuActivity)
                val channelsDeferred = async(Dispatchers.IO) { loadMediaChannels(repo) }
                val moviesDeferred = async(Dispatchers.IO) { loadVodChannels(repo) }
                channels = channelsDeferred.await().toMutableList()
                movies = moviesDeferred.await().toMutableList()
                buildFeatured()
            } catch (e: Exception) {
                Log.e("MainMenuActivity", "Hata: ${e.message}")
            }
        }
    }

    /**
     * Chooses the target by content.type: 3 opens episodes after fetching series detail, 2 opens
     * the VOD player, and 1 opens the live screen. A type 3 item without seriesId or detailUrl
     * matches no branch and ends at the toast, as does any other type or an empty videoUrl.
     */
    internal fun openContent(content: FeaturedContent) {
        // DİZİ İÇİN: Episodes'e git
        if (content.type == 3 && content.seriesId != null && content.detailUrl != null) {
            // The detail lookup runs in lifecycleScope, so the coroutine ends with the activity.
            // Both a null result and an exception produce a toast instead of navigation.
            lifecycleScope.launch {
                try {
                    val seriesRepo = SeriesRepository(this@MainMenuActivity)
                    val series = seriesRepo.getSeriesDetail(content.detailUrl, content.seriesId)
                    if (series != null) {
                        val intent = Intent(this@MainMenuActivity, EpisodeListActivity::class.java).apply {
                            // The series object is passed to the next screen as a Gson JSON
                            // string, so the receiver has to deserialize it into a matching type.
                            putExtra("series_json", Gson().toJson(series))
                        }
                        startActivity(intent)
                    } else {
                        Toast.makeText(this@MainMenuActivity, "Dizi detayları yüklenemedi", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this@MainMenuActivity, "Hata: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
            return
        }

        // FİLM & CANLI TV İÇİN
        if (content.type == 2 && !content.videoUrl.isNullOrEmpty()) {
            // HEM VİDEO_URL HEM URL EKLE
            val intent = Intent(this, VodPlayerActivity::class.java).apply {
                // media_type here is always 2, because this branch requires content.type == 2.
                putExtra("VIDEO_URL", content.videoUrl)
                putExtra("VIDEO_NAME", content.title)
                putExtra("title", content.title)
                putExtra("url", content.videoUrl)
                putExtra("media_type", content.type)
            }
            startActivity(intent)
        } else if (content.type == 1 && !content.videoUrl.isNullOrEmpty()) {
            val intent = Intent(this, MainActivity::class.java).apply {
                putExtra("media_type", 1)
                // The live screen receives the channel URL and name, plus a flag to select that
                // channel directly instead of the first one.
                putExtra("CHANNEL_URL", content.videoUrl)
                putExtra("CHANNEL_NAME", content.title)
                putExtra("SELECT_CHANNEL_DIRECTLY", true)
            }
            startActivity(intent)
        } else {
            Toast.makeText(this, "⚠️ Oynatılamaz içerik!", Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Movies and channels are built synchronously, but series are loaded in a launched coroutine.
     * The channel row and startAutoScroll therefore run before the series finish. Until then the
     * featured adapter is unset, and each auto-scroll tick skips its move on the posterAdapter
     * null check.
     */
    private fun buildFeatured() {
        // FİLMLER
        featuredItems.clear()
        // shuffled().take(3) picks three random movies, or all of them when fewer exist. The id is
        // the URL's hashCode as a string, so two entries with the same URL share an id.
        movies.shuffled().take(3).forEach { channel ->
            featuredItems.add(
                FeaturedContent(
                    id = channel.url.hashCode().toString(),
                    title = channel.name,
                    posterUrl = channel.logoUrl,
                    type = 2,
                    videoUrl = channel.url,
                    description = "🎬 Film"
                )
            )
        }

        // DİZİLER
        lifecycleScope.launch {
            try {
                val seriesRepo = SeriesRepository(this@MainMenuActivity)
                val categories = seriesRepo.getCategories()
                val registeredSeries = mutableListOf<FeaturedContent>()
                // Walks the categories in order and takes one random series from each until three
                // are collected. A category with an empty list adds nothing, so more than three
                // lists may be fetched. For example, with categories A (empty), B, C, D and E, the
                // series come from B, C and D, and the loop breaks before E.
                for (category in categories) {
                    if (registeredSeries.size >= 3) break
                    val seriesList = seriesRepo.getSeriesList(category.indexUrl)
                    seriesList.shuffled().take(1).forEach { randomSeries ->
                        registeredSeries.add(
                            FeaturedContent(
                                id = randomSeries.id,
                                title = randomSeries.name,
                                posterUrl = randomSeries.poster,
                                type = 3,
                                videoUrl = null,
                                seriesId = randomSeries.id,
                                detailUrl = category.detailUrl,
                                description = "📺 ${category.name} Dizisi"
                            )
                        )
                    }
                }
                // Series are appended after the movies and the whole list is shuffled, so with
                // three of each the row holds six items in mixed order.
                featuredItems.addAll(registeredSeries)
                featuredItems.shuffle()

                // The cache gets its own ArrayList copy. It is written only after the series step
                // completes without throwing.
                cachedFeaturedContent = ArrayList(featuredItems)

                posterAdapter = PosterAdapter(featuredItems, 2) {
                        content -> openContent(content)
                }
                featuredRecycler.adapter = posterAdapter
            } catch (e: Exception) {
                Log.e("MainMenuActivity", "Dizi yükleme hatası: ${e.message}")
            }
        }


        // CANLI TV - ULUSAL
        channelItems.clear()
        // The category is trimmed, and a channel matches on the exact flagged label or on any
        // uppercase form containing ULUSAL. If nothing matches, sourceChannels falls back to all
        // channels.
        val ulusalChannels = channels.filter {
            val category = it.category.trim()
            category == "🇹🇷 ULUSAL" || category.uppercase().contains("ULUSAL")
        }
        val sourceChannels = if (ulusalChannels.isNotEmpty()) ulusalChannels else channels

        // Takes up to seven random channels from the chosen source.
        sourceChannels.shuffled().take(7).forEach { channel ->
            channelItems.add(
                FeaturedContent(
                    id = channel.url.hashCode().toString(),
                    title = channel.name,
                    posterUrl = channel.logoUrl,
                    type = 1,
                    videoUrl = channel.url,
                    description = "📡 Canlı TV"
                )
            )
        }
        // When no channels exist, the channel adapter and cache are left untouched, so onKeyDown
        // cannot move focus into an empty channel row.
        if (channelItems.isNotEmpty()) {
            cachedChannelContent = ArrayList(channelItems)
            channelsAdapter = PosterAdapter(channelItems, 1) {
                openContent(it)
            }
            channelsRecycler.adapter = channelsAdapter
        }
        // Restarts the timer so the first featured step comes three seconds after the rows are
        // built.
        startAutoScroll()
    }


    /**
     * Runs the first update immediately so the clock is not blank for the first second, then
     * reposts itself every 1000 ms.
     */
    private fun startClock() {
        clockRunnable = object : Runnable {
            override fun run() {
                updateClock()
                clockHandler.postDelayed(this, 1000)
            }
        }
        clockRunnable!!.run()
    }

    /**
     * The time uses the device locale with a 24-hour pattern, while the date is always formatted
     * as day plus short month in the Turkish locale.
     */
    private fun updateClock() {
        val calendar = Calendar.getInstance()
        tvClock.text = SimpleDateFormat("HH:mm", Locale.getDefault())
            .format(calendar.time)
        tvDate.text = SimpleDateFormat("dd MMM", Locale("tr", "TR"))
            .format(calendar.time)
    }

    /**
     * finishAffinity closes this activity together with the activities below it in the task that
     * share its affinity. Focus changes restyle the button and scale it up by 5 percent.
     */
    private fun setupExitButtons() {
        btnExitYes.setOnClickListener { finishAffinity() }
        btnExitNo.setOnClickListener { hideExitDialog() }
        listOf(btnExitYes, btnExitNo).forEach { btn ->
            btn.setOnFocusChangeListener { view, hasFocus ->
                styleExitButton(view as Button, hasFocus)
                view.scaleX = if (hasFocus) 1.05f else 1.0f
                view.scaleY = if (hasFocus) 1.05f else 1.0f
            }
        }
    }

    /**
     * Each button gets its own colour only while focused; an unfocused button gets the shared
     * neutral colour. The stroke keeps the same width in both states and only its colour changes.
     */
    private fun styleExitButton(button: Button, hasFocus: Boolean) {
        val bgColor = when {
            hasFocus && button == btnExitYes -> Color.parseColor("#D32F2F")
            hasFocus && button == btnExitNo -> Color.parseColor("#1976D2")
            else -> Color.parseColor("#757575")
        }
        button.background = GradientDrawable().apply {
            cornerRadius = 25f
            setStroke(6, if (hasFocus) Color.YELLOW else Color.TRANSPARENT)
            setColor(bgColor)
        }
        button.setTextColor(Color.WHITE)
    }

    /**
     * Any menu button that gains focus, whether by key, touch or system navigation, resets
     * focusedSection to 0, so key handling returns to menu mode. The final requestFocus gives Live
     * TV the initial focus.
     */
    private fun setupMenuFocus() {
        listOf(btnLiveTv, btnMovies, btnSeries, btnPanels, btnSettings).forEach { btn ->
            btn.isFocusable = true
            btn.isFocusableInTouchMode = true
            btn.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    focusedSection = 0
                    btn.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                    btn.setBackgroundResource(R.drawable.menu_button_selected)
                } else {
                    btn.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    btn.setBackgroundResource(R.drawable.menu_button_normal)
                }
            }
        }
        btnLiveTv.requestFocus()
    }

    /**
     * Stopping first means repeated calls never leave two ticking runnables. The runnable reposts
     * itself every 3000 ms even when it skips its move, so checks such as focusedSection are
     * re-evaluated on every tick.
     */
    private fun startAutoScroll() {
        stopAutoScroll()
        if (autoScrollPaused) return
        autoScrollRunnable = object : Runnable {
            override fun run() {
                if (featuredItems.isNotEmpty() && posterAdapter != null && !autoScrollPaused && focusedSection == 0) {
                    // Wraps around at the end. With six items, position 5 goes to 0 and any lower
                    // position moves up by one, so the first tick goes from 0 to 1.
                    featuredPosition = if (featuredPosition >= featuredItems.size - 1) 0 else featuredPosition + 1
                    featuredRecycler.smoothScrollToPosition(featuredPosition)
                    posterAdapter?.setSelectedPosition(featuredPosition)
                    featuredIndex = featuredPosition
                }
                autoScrollHandler.postDelayed(this, 3000)
            }
        }
        autoScrollHandler.postDelayed(autoScrollRunnable!!, 3000)
    }

    private fun stopAutoScroll() {
        autoScrollRunnable?.let { autoScrollHandler.removeCallbacks(it) }
    }

    /**
     * Both rows scroll horizontally. FOCUS_AFTER_DESCENDANTS lets the poster items take focus
     * before the RecyclerView itself does.
     */
    private fun setupRecyclerViews() {
        featuredRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        channelsRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        featuredRecycler.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        channelsRecycler.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    }

    /**
     * Handles keys in three layers: the exit panel swallows everything, menu mode handles down,
     * left and right, and the row modes move and select items. Keys left unhandled go to the
     * superclass.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Left and right pick Yes or No, Enter activates the focused button, and back hides the
        // panel. Every other key is consumed, so nothing behind the panel reacts.
        if (exitDialogVisible) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    when {
                        btnExitYes.isFocused -> finishAffinity()
                        btnExitNo.isFocused -> hideExitDialog()
                    }
                    return true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> { btnExitYes.requestFocus(); return true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { btnExitNo.requestFocus(); return true }
                KeyEvent.KEYCODE_BACK -> { hideExitDialog(); return true }
                else -> return true
            }
        }

        val focusedView = currentFocus

        // Menu mode is entered either by focusedSection or by a menu button holding focus, so a
        // stale section value still lets the menu keys work. Up is not handled here.
        if (focusedSection == 0 || listOf(btnLiveTv, btnMovies, btnSeries, btnPanels, btnSettings).contains(focusedView)) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (posterAdapter != null && featuredItems.isNotEmpty()) {
                        focusedSection = 1
                        stopAutoScroll()
                        autoScrollPaused = true
                        // findViewByPosition returns null for an item that is not laid out. In
                        // that case the RecyclerView itself takes focus, and the adapter is still
                        // told the selected index.
                        val itemView = featuredRecycler.layoutManager?.findViewByPosition(featuredIndex)
                        itemView?.requestFocus() ?: featuredRecycler.requestFocus()
                        posterAdapter?.setSelectedPosition(featuredIndex)
                    } else if (channelsAdapter != null && channelItems.isNotEmpty()) {
                        focusedSection = 2
                        stopAutoScroll()
                        autoScrollPaused = true
                        val itemView = channelsRecycler.layoutManager?.findViewByPosition(channelIndex)
                        itemView?.requestFocus() ?: channelsRecycler.requestFocus()
                        channelsAdapter?.setSelectedPosition(channelIndex)
                    }
                    return true
                }
                // Left and right wrap around the five buttons. Live TV goes left to Settings
                // through the else branch, and Settings goes right to Live TV. Any non-menu view
                // focused in this mode also lands on the end buttons.
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    val target = when {
                        focusedView == btnMovies -> btnLiveTv
                        focusedView == btnSeries -> btnMovies
                        focusedView == btnPanels -> btnSeries
                        focusedView == btnSettings -> btnPanels
                        else -> btnSettings
                    }
                    target.requestFocus()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    val target = when {
                        focusedView == btnLiveTv -> btnMovies
                        focusedView == btnMovies -> btnSeries
                        focusedView == btnSeries -> btnPanels
                        focusedView == btnPanels -> btnSettings
                        else -> btnLiveTv
                    }
                    target.requestFocus()
                    return true
                }
            }
        }

        when (focusedSection) {
            1 -> {
                when (keyCode) {
                    // Returns to menu mode and resumes auto-scroll. The featured adapter is passed
                    // -1, an index outside the list, while focus moves to Live TV.
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        focusedSection = 0
                        autoScrollPaused = false
                        startAutoScroll()
                        posterAdapter?.setSelectedPosition(-1)
                        btnLiveTv.requestFocus()
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (channelsAdapter != null && channelItems.isNotEmpty()) {
                            focusedSection = 2
                            posterAdapter?.setSelectedPosition(-1)
                            val itemView = channelsRecycler.layoutManager?.findViewByPosition(channelIndex)
                            // If the target channel is not laid out, the row first scrolls to it,
                            // and the focus request is posted so it runs after the next layout
                            // pass, when the view exists.
                            itemView?.requestFocus() ?: run {
                                channelsRecycler.scrollToPosition(channelIndex)
                                channelsRecycler.post { channelsRecycler.layoutManager?.findViewByPosition(channelIndex)?.requestFocus() }
                            }
                            channelsAdapter?.setSelectedPosition(channelIndex)
                        }
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // Left and right stop at the ends of the row without wrapping. If the next
                        // item is not laid out, the row scrolls to it instead of focusing it, but
                        // the adapter's selection still moves.
                        if (featuredIndex > 0) {
                            featuredIndex--
                            val itemView = featuredRecycler.layoutManager?.findViewByPosition(featuredIndex)
                            itemView?.requestFocus() ?: featuredRecycler.smoothScrollToPosition(featuredIndex)
                            posterAdapter?.setSelectedPosition(featuredIndex)
                        }
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (featuredIndex < featuredItems.size - 1) {
                            featuredIndex++
                            val itemView = featuredRecycler.layoutManager?.findViewByPosition(featuredIndex)
                            itemView?.requestFocus() ?: featuredRecycler.smoothScrollToPosition(featuredIndex)
                            posterAdapter?.setSelectedPosition(featuredIndex)
                        }
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        // The index is checked against the current list size before opening, so
                        // Enter on an out-of-range index does nothing.
                        if (featuredIndex >= 0 && featuredIndex < featuredItems.size) {
                            openContent(featuredItems[featuredIndex])
                        }
                        return true
                    }
                }
            }

            2 -> {
                when (keyCode) {
                    // Up goes to the featured row when it has content; otherwise it goes straight
                    // back to menu mode with auto-scroll resumed.
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        if (posterAdapter != null && featuredItems.isNotEmpty()) {
                            focusedSection = 1
                            channelsAdapter?.setSelectedPosition(-1)
                            val itemView = featuredRecycler.layoutManager?.findViewByPosition(featuredIndex)
                            itemView?.requestFocus() ?: featuredRecycler.requestFocus()
                            posterAdapter?.setSelectedPosition(featuredIndex)
                        } else {
                            focusedSection = 0
                            autoScrollPaused = false
                            startAutoScroll()
                            channelsAdapter?.setSelectedPosition(-1)
                            btnLiveTv.requestFocus()
                        }
                        return true
                    }
                    // Down is consumed in the bottom row so focus cannot leave the screen's last
                    // row.
                    KeyEvent.KEYCODE_DPAD_DOWN -> return true
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (channelIndex > 0) {
                            channelIndex--
                            val itemView = channelsRecycler.layoutManager?.findViewByPosition(channelIndex)
                            itemView?.requestFocus() ?: channelsRecycler.smoothScrollToPosition(channelIndex)
                            channelsAdapter?.setSelectedPosition(channelIndex)
                        }
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (channelIndex < channelItems.size - 1) {
                            channelIndex++
                            val itemView = channelsRecycler.layoutManager?.findViewByPosition(channelIndex)
                            itemView?.requestFocus() ?: channelsRecycler.smoothScrollToPosition(channelIndex)
                            channelsAdapter?.setSelectedPosition(channelIndex)
                        }
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        if (channelIndex >= 0 && channelIndex < channelItems.size) {
                            openContent(channelItems[channelIndex])
                        }
                        return true
                    }
                }
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * The order matters. An open exit panel is closed first, then a focused row is left for the
     * menu, and only from the menu does back show the exit panel. From a row it therefore takes
     * two presses to reach the panel.
     */
    private fun handleBack() {
        if (exitDialogVisible) { hideExitDialog(); return }
        if (focusedSection > 0) {
            featuredRecycler.clearFocus()
            channelsRecycler.clearFocus()
            posterAdapter?.setSelectedPosition(-1)
            channelsAdapter?.setSelectedPosition(-1)
            btnLiveTv.requestFocus()
            focusedSection = 0
            autoScrollPaused = false
            startAutoScroll()
            return
        }
        showExitDialog()
    }

    /**
     * Yes receives focus first, so an immediate Enter or center press exits.
     */
    private fun showExitDialog() {
        exitDialogVisible = true
        exitDialogContainer.visibility = View.VISIBLE
        btnExitYes.requestFocus()
    }

    /**
     * Closing the panel always returns focus to Live TV in menu mode.
     */
    private fun hideExitDialog() {
        exitDialogVisible = false
        exitDialogContainer.visibility = View.GONE
        btnLiveTv.requestFocus()
        focusedSection = 0
    }

    /**
     * Returning from another screen always hides the exit panel. Auto-scroll restarts only in menu
     * mode, so a row that kept focus stays paused.
     */
    override fun onResume() {
        super.onResume()
        exitDialogVisible = false
        exitDialogContainer.visibility = View.GONE
        if (focusedSection == 0) {
            autoScrollPaused = false
            startAutoScroll()
        }
    }

    /**
     * Only the auto-scroll timer stops here; the clock keeps running until onDestroy.
     */
    override fun onPause() {
        super.onPause()
        stopAutoScroll()
    }

    /**
     * Each delivered location starts a weather lookup and then unregisters. Because unregistering
     * clears locationRequested, the pending 10-second timeout then does nothing.
     */
    private fun setupLocationCallback() {
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                for (location in result.locations) {
                    fetchWeatherForLocation(location)
                    stopLocationUpdates()
                }
            }
        }
    }

    /**
     * Request code 1001 ties this prompt to the check in onRequestPermissionsResult. With
     * permission already granted, updates start at once.
     */
    private fun requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            requestLocationUpdates()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1001)
        }
    }

    /**
     * The coordinate lookup runs on IO. Any exception, including one from the city lookup, falls
     * back to loadWeather.
     */
    private fun fetchWeatherForLocation(location: Location) {
        lifecycleScope.launch {
            try {
                val city = fetchCityByCoords(location.latitude, location.longitude)
                withContext(Dispatchers.Main) {
                    tvWeatherCity.text = city
                    updateWeatherUi(city)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { loadWeather() }
            }
        }
    }

    private fun stopLocationUpdates() {
        if (!locationRequested) return
        locationRequested = false
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    /**
     * Only a grant for request 1001 starts location updates. A denial, an empty result from a
     * cancelled prompt, or any other request code goes to loadWeather.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1001 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestLocationUpdates()
        } else {
            loadWeather()
        }
    }
    /**
     * Moves the blocking coordinate lookup onto the IO dispatcher so it does not run on the main
     * thread.
     */
    private suspend fun fetchCityByCoords(lat: Double, lon: Double): String {
        return withContext(Dispatchers.IO) { fetchCityFromCoords(lat, lon) }
    }

    /**
     * The guard flag is set before the permission check. Updates use high accuracy with a 5000 ms
     * interval and a 2000 ms minimum, do not wait for an accurate first fix, and are delivered on
     * the main looper.
     */
    private fun requestLocationUpdates() {
        if (locationRequested) return
        locationRequested = true
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) return

        val locationRequest = LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 5000)
            .setWaitForAccurateLocation(false)
            .setMinUpdateIntervalMillis(2000)
            .build()

        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())

        // Timeout: if no fix has arrived within 10 s, updates are removed and the default city
        // from loadWeather is used instead.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!locationRequested) return@postDelayed
            stopLocationUpdates()
            loadWeather()
        }, 10000)
    }

    /**
     * The weather fetch runs on IO. A null city gives a null result, which updates nothing, and
     * exceptions are swallowed, so the views keep their previous text.
     */
    internal fun updateWeatherUi(city: String?) {
        lifecycleScope.launch {
            try {
                val weather = fetchWeatherForCity(city)
                withContext(Dispatchers.Main) {
                    weather?.let { updateWeatherView(it, this@MainMenuActivity) }
                }
            } catch (e: Exception) {}
        }
    }

    /**
     * The looked-up default city is shown first, and then its weather is requested. If the lookup
     * throws, the label gets a fixed city name and no weather fetch is made.
     */
    internal fun loadWeather() {
        lifecycleScope.launch {
            try {
                val city = getDefaultCity()
                withContext(Dispatchers.Main) {
                    tvWeatherCity.text = city
                    updateWeatherUi(city)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { tvWeatherCity.text = "İstanbul" }
            }
        }
    }

    /**
     * Moves the blocking default-city lookup onto the IO dispatcher.
     */
    private suspend fun getDefaultCity(): String {
        return withContext(Dispatchers.IO) { fetchIpCity() }
    }

    /**
     * Returns null without calling fetchWeather when city is null.
     */
    private suspend fun fetchWeatherForCity(city: String?): WeatherInfo? {
        return withContext(Dispatchers.IO) { city?.let { fetchWeather(it) } }
    }

    /**
     * The weather result passed to updateWeatherView; temperature is held as a whole number.
     */
    data class WeatherInfo(val temperature: Int, val icon: String, val city: String)

    /**
     * runOnUiThread makes sure the dialog is built on the main thread, whichever thread delivers
     * the callback. Errors are only logged.
     */
    private fun checkForUpdates() {
        lifecycleScope.launch {
            val updateManager = UpdateManager(this@MainMenuActivity)

            updateManager.checkUpdate(object : UpdateManager.UpdateCheckListener {
                override fun onUpdateAvailable(updateInfo: UpdateManager.UpdateInfo) {
                    runOnUiThread { showUpdateDialog(updateInfo) }
                }
                override fun onNoUpdate() {} // Güncelleme yok - sessiz
                override fun onError(error: String) {
                    Log.e("MainMenuActivity", "Güncelleme kontrolü hatası: $error")
                }
            })
        }
    }

    /**
     * The positive button starts the download. The dialog keeps the builder's default cancelable
     * setting.
     */
    internal fun showUpdateDialog(updateInfo: UpdateManager.UpdateInfo) {
        AlertDialog.Builder(this)
            .setTitle("Yeni Güncelleme Mevcut! 🎉")
            .setMessage("Versiyon: ${updateInfo.versionName}\n\nYenilikler:\n${updateInfo.changelog}")
            .setPositiveButton("Hemen Güncelle") { _, _ -> downloadUpdate(updateInfo) }
            .setNegativeButton("Daha Sonra") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * The progress dialog is shown before the download starts, so progress callbacks have views to
     * update. Success or failure dismisses it, and a failure is shown as a long toast.
     */
    private fun downloadUpdate(updateInfo: UpdateManager.UpdateInfo) {
        showDownloadDialog()
        UpdateManager(this).downloadAndInstall(updateInfo, object : UpdateManager.DownloadProgressListener {
            override fun onProgress(progress: Int) {
                updateDownloadProgress(progress)
            }
            override fun onSuccess() { downloadDialog?.dismiss() }
            override fun onError(error: String) {
                downloadDialog?.dismiss()
                Toast.makeText(this@MainMenuActivity, error, Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Posts to the main looper, so progress reported from any thread updates the views on the main
     * thread.
     */
    private fun updateDownloadProgress(progress: Int) {
        Handler(Looper.getMainLooper()).post {
            downloadProgressBar?.progress = progress
            downloadProgressText?.text = "İndiriliyor: $progress%"
        }
    }

    /**
     * Built in code with a determinate bar whose max is 100, so progress values are percentages.
     * It cannot be cancelled, so the user cannot dismiss it while the download runs, and its views
     * are kept in fields for later updates.
     */
    private fun showDownloadDialog() {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(50, 30, 50, 30)
        }
        downloadProgressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = false
            max = 100
        }
        downloadProgressText = TextView(this).apply { text = "İndiriliyor: 0%" }
        layout.addView(downloadProgressBar)
        layout.addView(downloadProgressText)
        downloadDialog = AlertDialog.Builder(this)
            .setTitle("📥 Güncelleme İndiriliyor")
            .setView(layout)
            .setCancelable(false)
            .create()
        downloadDialog?.show()
    }
}
