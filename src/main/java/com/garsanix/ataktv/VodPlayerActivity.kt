package com.garsanix.ataktv

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast
import androidx.annotation.OptIn
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import app.channels.Channel
import com.garsanix.ataktv.utils.PreferencesManager
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

@OptIn(UnstableApi::class)
class VodPlayerActivity : AppCompatActivity() {
    private lateinit var playerView: PlayerView
    private lateinit var progressBar: ProgressBar
    private lateinit var preferencesManager: PreferencesManager

    internal val userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

    private var videoUrl = ""
    private var videoTitle = ""
    private var resumePositionMs: Long = 0
    private var resumePromptShown = false

    private val mainHandler = Handler(Looper.getMainLooper())

    internal var sourceResolved = false
    private var webView: WebView? = null
    internal var player: ExoPlayer? = null

    // Oynatma hızları
    private val playbackSpeeds = floatArrayOf(1.0f, 1.5f, 2.0f, 0.5f)
    private val speedLabels = arrayOf("1.0x", "1.5x", "2.0x", "0.5x")
    private var speedIndex = 0

    // Ekran oranı modları (AspectRatioFrameLayout sabitleri)
    private var resizeModeIndex = 0
    private val resizeModes = intArrayOf(
        AspectRatioFrameLayout.RESIZE_MODE_FIT,          // Orijinal
        AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,  // Doldur
        AspectRatioFrameLayout.RESIZE_MODE_FILL          // Tam Sığdır (esner)
    )
    private val resizeLabels = arrayOf("Orijinal", "Doldur", "Tam Sığdır")

    private val seekStepMs = 10000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vod_player)

        playerView = findViewById(R.id.playerView)
        progressBar = findViewById(R.id.progressBar)
        preferencesManager = PreferencesManager(this)

        videoUrl = intent.getStringExtra("VIDEO_URL") ?: intent.getStringExtra("url") ?: ""
        videoTitle = intent.getStringExtra("VIDEO_NAME") ?: intent.getStringExtra("title") ?: "Video"

        if (videoUrl.isEmpty()) {
            Toast.makeText(this, "Video URL bulunamadı!", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        Thread { loadResumePosition() }.start()
    }

    private fun loadResumePosition() {
        try {
            val (pos, duration) = preferencesManager.getResumePosition(videoUrl)
            resumePositionMs = pos
            runOnUiThread {
                if (resumePositionMs > 5000 && duration > 60000 && !resumePromptShown) showResumeDialog(duration)
                else startPlayback(0)
            }
        } catch (e: Exception) {
            runOnUiThread { startPlayback(0) }
        }
    }

    // ══════════════════════════════════════════
    // AKILLI START PLAYBACK
    // ══════════════════════════════════════════
    private fun startPlayback(startPositionMs: Long) {
        progressBar.visibility = View.VISIBLE
        sourceResolved = false

        // .mkv ve .mp4 → KESİNLİKLE WebView açılmaz, direkt ExoPlayer
        val urlLower = videoUrl.lowercase()
        if (urlLower.endsWith(".mkv") || urlLower.endsWith(".mp4")) {
            Log.d("MediaEngine", "🎬 MKV/MP4 direkt oynatılıyor: $videoUrl")
            initPlayer(videoUrl, startPositionMs)
            return
        }

        // Pixeldrain → Doğrudan ExoPlayer, asla WebView yok
        if (urlLower.contains("pixeldrain.com")) {
            Log.d("MediaEngine", "🎬 Pixeldrain dosyası tespit edildi: $videoUrl")
            initPlayer(videoUrl, startPositionMs)
            return
        }

        if (urlLower.contains("imagesbox.cloud") || urlLower.contains("imgmania.org")) {
            Log.d("MediaEngine", "🎬 Imgmania/Imagesbox video dosyası: $videoUrl")
            initPlayer(videoUrl, startPositionMs)
            return
        }

        if (urlLower.contains("dygdigital.com") || urlLower.contains("startv.com.tr")) {
            Log.d("MediaEngine", "🎬 Star TV linki tespit edildi: $videoUrl")
            initPlayer(videoUrl, startPositionMs)
            return
        }

        if (urlLower.contains("vidlop.com") || urlLower.contains("pixtures") || urlLower.contains("imglink")) {
            Log.d("VidlopSourceEngine", "Vidlop İçerik Avcısı Başlatılıyor...")
            loadVidlopSource(videoUrl, startPositionMs)
            return
        }

        // Diğer tüm linkler → ExoPlayer
        initPlayer(videoUrl, startPositionMs)
    }

    private fun loadVidlopSource(hedefUrl: String, startPositionMs: Long) {
        runOnUiThread { loadInWebView(hedefUrl, startPositionMs) }
    }

    private fun loadInWebView(hedefUrl: String, startPositionMs: Long) {
        stopWebView()
        val wv = WebView(this)
        webView = wv
        wv.layoutParams = ViewGroup.LayoutParams(1, 1)
        wv.visibility = View.INVISIBLE

        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true

            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

            allowFileAccess = false
            allowContentAccess = false

            setUserAgentString(this@VodPlayerActivity.userAgent)
        }

        wv.webViewClient = SourceWebViewClient(wv, startPositionMs, hedefUrl)
        wv.loadUrl(hedefUrl)

        Handler(Looper.getMainLooper()).postDelayed({
            if (!sourceResolved && !isFinishing) {
                Log.d("SourceEngine", "Kaynak avcısı zaman aşımı. Doğrudan akış deneniyor.")
                stopWebView()
                initPlayer(hedefUrl, startPositionMs)
            }
        }, 12000)
    }

    internal fun extractFromHtml(rawHtml: String, startPositionMs: Long, orijinalUrl: String) {
        if (sourceResolved) return

        val m3Pattern = Pattern.compile("(https?://[^\"'\\s<>]+?\\.(?:m3u8|txt)[^\"'\\s<>]*?)(?=\"|')")
        val matcher = m3Pattern.matcher(rawHtml)

        while (matcher.find()) {
            val cleanUrl = matcher.group(1)

            if (cleanUrl != null) {
                val urlLower = cleanUrl.lowercase()

                // Eğer link /m3/ veya vidlop içeriyorsa ve şu anki sayfa değilse yakalıyoruz
                if ((urlLower.contains("vidlop") || urlLower.contains("/m3/")) && !cleanUrl.equals(orijinalUrl, ignoreCase = true)) {
                    val parsedUrl = cleanUrl.replace("\\/", "/")
                    Log.d("SourceEngine", "🎯 HTML İçinden Gizli Link Sökündü: $parsedUrl")
                    sourceResolved = true
                    runOnUiThread { playCleanUrl(parsedUrl, startPositionMs) }
                    return
                }
            }
        }

        if (!sourceResolved) {
            val base64Pattern = Pattern.compile("[\"']([A-Za-z0-9+/]{40,}=*)[\"']")
            val base64Matcher = base64Pattern.matcher(rawHtml)

            while (base64Matcher.find()) {
                val encoded = base64Matcher.group(1)

                try {
                    val decoded = String(Base64.decode(encoded, Base64.DEFAULT))

                    if (decoded.lowercase().contains(".m3u8") || decoded.lowercase().contains("/m3/")) {
                        val urlRegex = Pattern.compile("https?://[^\"'\\s>]+")
                        val urlMatcher = urlRegex.matcher(decoded)

                        if (urlMatcher.find()) {
                            val extractedUrl = urlMatcher.group().replace("\\/", "/")
                            Log.d("SourceEngine", "🎯 Base64 Bloğundan Çözülen Gizli Link: $extractedUrl")

                            sourceResolved = true
                            runOnUiThread { playDecodedUrl(extractedUrl, startPositionMs) }
                            return
                        }
                    }
                } catch (e: Exception) { }
            }
        }

        if (!sourceResolved) {
            Log.d("SourceEngine", "HTML içinde m3u8 izine rastlanamadı. Standart akışa dönülüyor.")
            sourceResolved = true
            runOnUiThread { playOriginalUrl(orijinalUrl, startPositionMs) }
        }
    }

    private fun playCleanUrl(temizUrl: String, startPositionMs: Long) {
        stopWebView()
        initPlayer(temizUrl, startPositionMs)
    }

    private fun playDecodedUrl(extractedUrl: String, startPositionMs: Long) {
        stopWebView()
        initPlayer(extractedUrl, startPositionMs)
    }

    private fun playOriginalUrl(orijinalUrl: String, startPositionMs: Long) {
        stopWebView()
        initPlayer(orijinalUrl, startPositionMs)
    }

    private fun stopWebView() {
        webView?.let { wv ->
            wv.stopLoading()
            wv.webViewClient = WebViewClient()
            wv.loadUrl("about:blank")
            webView = null
        }
    }

    private inner class SourceWebViewClient(
        private val wv: WebView,
        private val startPositionMs: Long,
        private val orijinalUrl: String
    ) : com.garsanix.ataktv.SourceWebViewClient(this@VodPlayerActivity, wv, startPositionMs, orijinalUrl) {

        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {
            if (sourceResolved) return null

            val url = request.url.toString()
            val lower = url.lowercase()

            val isM3u8OrStreamFormat =
                lower.contains(".m3u8") ||
                lower.contains(".gif") ||
                lower.contains(".jpg") ||
                lower.contains(".jpeg") ||
                lower.contains(".png") ||
                lower.contains(".webp") ||
                lower.contains("/m0/") ||
                lower.contains("/m1/") ||
                lower.contains("/m2/") ||
                lower.contains("/m3/") ||
                lower.contains("/mz/")

            if (isM3u8OrStreamFormat) {
                if ((url.contains(".mkv") || url.contains(".mp4")) &&
                    !lower.contains(".gif") && !lower.contains(".jpg") &&
                    !lower.contains(".jpeg") && !lower.contains(".png") &&
                    !lower.contains(".webp") && !lower.contains("/m0/") &&
                    !lower.contains("/m2/") && !lower.contains("/mz/")) {
                    return null
                }

                if (url != orijinalUrl) {
                    // Arka plan iş parçacığından ana iş parçacığına aktarılır
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (!sourceResolved) {
                            sourceResolved = true
                            Log.d("SourceEngine", "🎯 WebView'dan Gelen Link Fethedildi: $url")
                            playCleanUrl(url, startPositionMs)
                        }
                    }, 0)
                }
            }
            return null
        }
    }

    private fun initPlayer(playUrl: String, startPositionMs: Long) {
        if (isFinishing) return

        val customHeaders = @Suppress("UNCHECKED_CAST")
            intent.getSerializableExtra("CUSTOM_HEADERS") as? HashMap<String, String>

        val baseHttpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)

        if (customHeaders != null) {
            baseHttpDataSourceFactory.setDefaultRequestProperties(customHeaders)
            Log.d("MediaEngine", "🎬 Custom headers uygulandı: ${customHeaders.keys}")
        }

        val dataSourceFactory = DataSource.Factory {
            HeaderDataSource(baseHttpDataSourceFactory.createDataSource(), this@VodPlayerActivity)
        }

        val mediaSourceFactory = DefaultMediaSourceFactory(this)
            .setDataSourceFactory(dataSourceFactory)

        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()

        playerView.player = player

        // Controller sürekli açık başlasın
        playerView.controllerAutoShow = true
        playerView.controllerShowTimeoutMs = 5000

        // Player UI kontrollerini kur
        playerView.post { setupPlayerControls() }

        player?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                runOnUiThread {
                    when (playbackState) {
                        Player.STATE_READY -> progressBar.visibility = View.GONE
                        Player.STATE_BUFFERING -> progressBar.visibility = View.VISIBLE
                        Player.STATE_ENDED -> {
                            Thread {
                                try {
                                    preferencesManager.clearResumePosition(videoUrl)
                                    preferencesManager.addToLastWatched(
                                        Channel(
                                            name = videoTitle,
                                            url = videoUrl,
                                            streamType = 2
                                        )
                                    )
                                } catch (_: Exception) {}
                            }.start()
                            finish()
                        }
                        else -> {}
                    }
                }
            }
        })

        Thread {
            try {
                val finalPlayableUrl = resolveFinalUrl(playUrl)

                val resolvedHeaders = buildHeaders(finalPlayableUrl, videoUrl)
                runOnUiThread {
                    val newProperties = mutableMapOf<String, String>()
                    resolvedHeaders.forEach { (key, value) -> newProperties[key] = value }
                    customHeaders?.let { newProperties.putAll(it) }
                    baseHttpDataSourceFactory.setDefaultRequestProperties(newProperties)

                    val isVideo = isVideoUrl(finalPlayableUrl)
                    val streamItem = when {
                        finalPlayableUrl.lowercase().contains(".gif") ||
                        finalPlayableUrl.lowercase().contains(".jpg") ||
                        finalPlayableUrl.lowercase().contains(".jpeg") ||
                        finalPlayableUrl.lowercase().contains(".png") ||
                        finalPlayableUrl.lowercase().contains(".webp") ||
                        finalPlayableUrl.lowercase().contains("vidmoly") ||
                        finalPlayableUrl.lowercase().contains("vidmody") ||
                        finalPlayableUrl.lowercase().contains("uk-traffic") ||
                        finalPlayableUrl.lowercase().contains("ag2m") ||
                        finalPlayableUrl.lowercase().contains("vidlop") ||
                        finalPlayableUrl.lowercase().contains("pixtures") ||
                        finalPlayableUrl.lowercase().contains("imglink") ||
                        finalPlayableUrl.lowercase().contains(".txt") ||
                        finalPlayableUrl.contains("dygdigital.com") ||
                        finalPlayableUrl.contains("startv.com.tr") ||
                        finalPlayableUrl.contains(".m3u8") || finalPlayableUrl.contains("master.m3u8") -> {
                            Log.d("MediaEngine", "🎬 M3U8 formatında oynatılıyor: $finalPlayableUrl")
                            MediaItem.Builder()
                                .setUri(finalPlayableUrl)
                                .setMimeType(MimeTypes.APPLICATION_M3U8)
                                .build()
                        }
                        isVideo -> {
                            MediaItem.fromUri(finalPlayableUrl)
                        }
                        else -> {
                            MediaItem.fromUri(finalPlayableUrl)
                        }
                    }

                    player?.setMediaItem(streamItem)
                    player?.prepare()

                    if (startPositionMs > 0) {
                        player?.seekTo(startPositionMs)
                    }
                    player?.playWhenReady = true
                }
            } catch (e: Exception) {
                Log.e("MediaEngine", "Oynatıcı yükleme hatası: ${e.message}")
            }
        }.start()

        startPositionSaver()
    }

    private fun isVideoUrl(url: String): Boolean {
        val lowerUrl = url.lowercase()

        val videoExtensions = listOf(".mp4", ".mkv", ".webm", ".avi", ".mov", ".flv", ".3gp", ".m4v", ".mpg", ".mpeg")
        for (ext in videoExtensions) {
            if (lowerUrl.endsWith(ext)) return true
        }

        val videoSegmentPatterns = listOf("vr1", "mn", "mk", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9")
        for (pattern in videoSegmentPatterns) {
            if (lowerUrl.endsWith(pattern)) {
                Log.d("MediaEngine", "🎯 Video pattern detected: .." + pattern)
                return true
            }
        }

        try {
            val uri = Uri.parse(url)
            val segment = uri.lastPathSegment ?: ""
            if (!segment.contains(".") && segment.length in 2..20) {
                val isAlphaNumeric = segment.all { it.isLetterOrDigit() }
                if (isAlphaNumeric) {
                    Log.d("MediaEngine", "🎯 Extensionless segment detected: $segment")
                    return true
                }
            }
        } catch (_: Exception) {}

        return false
    }

    private fun setupPlayerControls() {
        try {
            var timeBar: View? = findTimeBar(playerView)

            timeBar?.let { bar ->
                bar.setOnKeyListener { _, keyCode, event ->
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        when (keyCode) {
                            KeyEvent.KEYCODE_DPAD_LEFT -> {
                                seekBack()
                                true
                            }
                            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                                seekForward()
                                true
                            }
                            else -> false
                        }
                    } else {
                        false
                    }
                }
            }

            val playPauseButton = playerView.findViewById<ImageButton>(androidx.media3.ui.R.id.exo_play_pause)
            playPauseButton?.setOnClickListener { v ->
                player?.let { p ->
                    if (p.isPlaying) {
                        p.pause()
                        playPauseButton.setImageResource(R.drawable.ic_play)
                    } else {
                        p.play()
                        playPauseButton.setImageResource(R.drawable.ic_pause)
                    }
                }
                playerView.showController()
            }
            playPauseButton?.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) playerView.showController()
            }

            player?.addListener(object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    playPauseButton?.setImageResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
                }
            })

            val rewindButton = playerView.findViewById<ImageButton>(androidx.media3.ui.R.id.exo_rew)
            rewindButton?.setOnClickListener {
                player?.let { p ->
                    val newPos = p.currentPosition - 5000
                    p.seekTo(if (newPos < 0) 0 else newPos)
                    playerView.showController()
                }
            }
            rewindButton?.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) playerView.showController()
            }

            val forwardButton = playerView.findViewById<ImageButton>(androidx.media3.ui.R.id.exo_ffwd)
            forwardButton?.setOnClickListener {
                player?.let { p ->
                    val dur = p.duration
                    val newPos = p.currentPosition + 15000
                    p.seekTo(if (newPos >= dur) dur - 1000 else newPos)
                    playerView.showController()
                }
            }
            forwardButton?.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) playerView.showController()
            }

            // Hız Butonu (0.5x / 1.0x / 1.5x / 2.0x)
            val speedButton = playerView.findViewById<ImageButton>(R.id.exo_speed)
            speedButton?.setOnClickListener {
                cycleSpeed()
            }
            speedButton?.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) playerView.showController()
            }

            // Altyazı Butonu
            val subtitleButton = playerView.findViewById<ImageButton>(R.id.exo_subtitle)
            subtitleButton?.setOnClickListener {
                showSubtitleDialog()
            }
            subtitleButton?.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) playerView.showController()
            }

            // Ekran Oranı Butonu
            val aspectButton = playerView.findViewById<ImageButton>(R.id.exo_aspect)
            aspectButton?.setOnClickListener {
                cycleAspectRatio()
            }
            aspectButton?.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) playerView.showController()
            }

            val settingsButton = playerView.findViewById<ImageButton>(R.id.exo_settings)
            settingsButton?.setOnClickListener {
                showSettingsDialog()
            }
            settingsButton?.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) playerView.showController()
            }

        } catch (e: Exception) {}
    }

    // ══════════════════════════════════════════
    // SES DİLİ SEÇİMİ (DUAL AUDIO)
    // ══════════════════════════════════════════
    private fun showAudioTrackDialog() {
        val p = player ?: return
        val tracks = p.currentTracks
        val audioTracks = mutableListOf<Pair<Int, Tracks.Group>>()
        val labels = mutableListOf<String>()

        var index = 0
        for (groupIndex in tracks.groups.indices) {
            val group = tracks.groups[groupIndex]
            if (group.type == C.TRACK_TYPE_AUDIO) {
                for (trackIndex in 0 until group.length) {
                    val format = group.getTrackFormat(trackIndex)
                    val label = format.label ?: format.language ?: "Ses Kanalı #${index + 1}"
                    labels.add(label)
                    audioTracks.add(Pair(trackIndex, group))
                }
                index++
            }
        }

        if (audioTracks.isEmpty()) {
            Toast.makeText(this, "Alternatif ses kanalı bulunamadı.", Toast.LENGTH_SHORT).show()
            return
        }

        var selectedIndex = 0
        for (i in audioTracks.indices) {
            val (trackIndex, group) = audioTracks[i]
            if (group.isTrackSelected(trackIndex)) {
                selectedIndex = i
                break
            }
        }

        AlertDialog.Builder(this)
            .setTitle("Ses Dili Seçin")
            .setSingleChoiceItems(labels.toTypedArray(), selectedIndex) { dialog, which ->
                val (trackIndex, group) = audioTracks[which]
                p.trackSelectionParameters = p.trackSelectionParameters
                    .buildUpon()
                    .setOverrideForType(
                        TrackSelectionOverride(group.mediaTrackGroup, trackIndex)
                    )
                    .build()
                Toast.makeText(this, "${labels[which]} seçildi", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
            .setNegativeButton("İptal", null)
            .show()
    }

    // ══════════════════════════════════════════
    // ALTYAZI KONTROLLERİ
    // ══════════════════════════════════════════
    private fun showSubtitleDialog() {
        val p = player ?: return
        val tracks = p.currentTracks
        val subtitleTracks = mutableListOf<Pair<Int, Tracks.Group>>()
        val labels = mutableListOf<String>()

        // Altyazı kapat seçeneği
        labels.add("Altyazıyı Kapat")

        var index = 0
        for (groupIndex in tracks.groups.indices) {
            val group = tracks.groups[groupIndex]
            if (group.type == C.TRACK_TYPE_TEXT) {
                for (trackIndex in 0 until group.length) {
                    val format = group.getTrackFormat(trackIndex)
                    val label = format.label ?: format.language ?: "Altyazı #${index + 1}"
                    labels.add(label)
                    subtitleTracks.add(Pair(trackIndex, group))
                }
                index++
            }
        }

        if (subtitleTracks.isEmpty()) {
            Toast.makeText(this, "Bu videoda altyazı bulunamadı.", Toast.LENGTH_SHORT).show()
            return
        }

        var selectedIndex = 0
        for (i in subtitleTracks.indices) {
            val (trackIndex, group) = subtitleTracks[i]
            if (group.isTrackSelected(trackIndex)) {
                selectedIndex = i + 1 // +1 çünkü 0 = kapat seçeneği
                break
            }
        }

        AlertDialog.Builder(this)
            .setTitle("Altyazı Seçimi")
            .setSingleChoiceItems(labels.toTypedArray(), selectedIndex) { dialog, which ->
                if (which == 0) {
                    // Altyazı kapat
                    p.trackSelectionParameters = p.trackSelectionParameters
                        .buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                        .build()
                    Toast.makeText(this, "Altyazı kapatıldı", Toast.LENGTH_SHORT).show()
                } else {
                    val (trackIndex, group) = subtitleTracks[which - 1]
                    p.trackSelectionParameters = p.trackSelectionParameters
                        .buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .setOverrideForType(
                            TrackSelectionOverride(group.mediaTrackGroup, trackIndex)
                        )
                        .build()
                    Toast.makeText(this, "${labels[which]} aktifleştirildi", Toast.LENGTH_SHORT).show()
                }
                dialog.dismiss()
            }
            .setNegativeButton("İptal", null)
            .show()
    }

    // ══════════════════════════════════════════
    // VİDEO KALİTESİ SEÇİMİ
    // ══════════════════════════════════════════
    private fun showVideoQualityDialog() {
        val p = player ?: return
        val tracks = p.currentTracks
        val videoTracks = mutableListOf<Pair<Int, Tracks.Group>>()
        val labels = mutableListOf<String>()

        labels.add("Otomatik (En İyi Kalite)")

        for (groupIndex in tracks.groups.indices) {
            val group = tracks.groups[groupIndex]
            if (group.type == C.TRACK_TYPE_VIDEO) {
                for (trackIndex in 0 until group.length) {
                    val format = group.getTrackFormat(trackIndex)
                    if (format.height > 0) {
                        val label = "${format.height}p" + if (format.bitrate > 0) " (${format.bitrate / 1000} kbps)" else ""
                        labels.add(label)
                        videoTracks.add(Pair(trackIndex, group))
                    }
                }
            }
        }

        if (videoTracks.size <= 1) {
            Toast.makeText(this, "Bu video için alternatif çözünürlük bulunmuyor.", Toast.LENGTH_SHORT).show()
            return
        }

        var selectedIndex = 0 // Otomatik varsayılan
        for (i in videoTracks.indices) {
            val (trackIndex, group) = videoTracks[i]
            if (group.isTrackSelected(trackIndex)) {
                selectedIndex = i + 1
                break
            }
        }

        AlertDialog.Builder(this)
            .setTitle("Video Kalitesi Seçin")
            .setSingleChoiceItems(labels.toTypedArray(), selectedIndex) { dialog, which ->
                if (which == 0) {
                    // Otomatik
                    p.trackSelectionParameters = p.trackSelectionParameters
                        .buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                        .build()
                    Toast.makeText(this, "Otomatik kaliteye geçildi", Toast.LENGTH_SHORT).show()
                } else {
                    val (trackIndex, group) = videoTracks[which - 1]
                    p.trackSelectionParameters = p.trackSelectionParameters
                        .buildUpon()
                        .setOverrideForType(
                            TrackSelectionOverride(group.mediaTrackGroup, trackIndex)
                        )
                        .build()
                    Toast.makeText(this, "${labels[which]} kalitesi sabitlendi", Toast.LENGTH_SHORT).show()
                }
                dialog.dismiss()
            }
            .setNegativeButton("İptal", null)
            .show()
    }

    // ══════════════════════════════════════════
    // HIZ DEĞİŞTİRME (0.5x → 1.0x → 1.5x → 2.0x → 0.5x döngüsü)
    // ══════════════════════════════════════════
    private fun cycleSpeed() {
        speedIndex = (speedIndex + 1) % playbackSpeeds.size
        val newSpeed = playbackSpeeds[speedIndex]
        val label = speedLabels[speedIndex]
        player?.setPlaybackSpeed(newSpeed)
        Toast.makeText(this, "Oynatma Hızı: $label", Toast.LENGTH_SHORT).show()
        Log.d("MediaEngine", "⚡ Oynatma hızı değiştirildi: $label")
    }

    // ══════════════════════════════════════════
    // EKRAN ORANI (Orijinal → Doldur → Tam Sığdır döngüsü)
    // ══════════════════════════════════════════
    private fun cycleAspectRatio() {
        resizeModeIndex = (resizeModeIndex + 1) % resizeModes.size
        val newMode = resizeModes[resizeModeIndex]
        val label = resizeLabels[resizeModeIndex]
        playerView.resizeMode = newMode
        Toast.makeText(this, "Ekran Oranı: $label", Toast.LENGTH_SHORT).show()
        Log.d("MediaEngine", "🔄 Aspect Ratio değiştirildi: $label (resizeMode=$newMode)")
    }

    // ══════════════════════════════════════════
    // GENEL AYARLAR DİALOGU (Ses Dili + Video Kalitesi)
    // ══════════════════════════════════════════
    private fun showSettingsDialog() {
        val options = arrayOf<CharSequence>("Ses Dili (Dual Seçimi)", "Video Kalitesi")
        
        AlertDialog.Builder(this)
            .setTitle("Oynatma Ayarları")
            .setItems(options) { dialog, which ->
                when (which) {
                    0 -> showAudioTrackDialog()
                    1 -> showVideoQualityDialog()
                }
                dialog.dismiss()
            }
            .setNegativeButton("Kapat", null)
            .show()
    }

    private fun findTimeBar(view: View): View? {
        if (view is DefaultTimeBar) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val found = findTimeBar(view.getChildAt(i))
                if (found != null) return found
            }
        }
        return null
    }


    private fun seekForward() {
        val p = player ?: return
        val dur = p.duration
        val newPos = p.currentPosition + seekStepMs
        if (newPos < dur) p.seekTo(newPos)
        else p.seekTo(dur - 1000)
    }

    private fun seekBack() {
        val p = player ?: return
        val newPos = p.currentPosition - seekStepMs
        if (newPos > 0) p.seekTo(newPos)
        else p.seekTo(0)
    }

    private fun resolveFinalUrl(sourceUrl: String): String {
        val srcLower = sourceUrl.lowercase()

        // Pixeldrain ve .mkv, .mp4 linkleri, m3u8 URL'leri asla yönlendirme takibi yapmaz, doğrudan kalabilir.
        if (srcLower.contains("dygdigital.com") || srcLower.contains("startv.com.tr")) {
            Log.d("MediaEngine", "🎬 Star TV link atlanıyor: $sourceUrl")
            return sourceUrl
        }

        val isDirectLink = srcLower.endsWith(".mkv") || srcLower.endsWith(".mp4") ||
                           srcLower.contains("pixeldrain.com") || srcLower.contains("imagesbox.cloud") ||
                           srcLower.contains("imgmania.org") ||
                           // Dışarıdan gelen direkt normal m3u8 IPTV linkleri asla resolve edilmez
                           (sourceUrl.contains(".m3u8") && !srcLower.contains("vidmoly") &&
                            !srcLower.contains("vidmody") && !srcLower.contains("vercel.app") &&
                            !srcLower.contains("uk-traffic") && !srcLower.contains(".gif") &&
                            !srcLower.contains(".jpg") && !srcLower.contains(".jpeg") &&
                            !srcLower.contains("vidlop") && !srcLower.contains("pixtures") &&
                            !srcLower.contains("imglink"))

        if (isDirectLink) return sourceUrl

        // Yönlendirme sonrası adres; gövde okunurken hata olursa bu döner
        var finalUrl = sourceUrl
        return try {
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()

            val request = Request.Builder().url(sourceUrl)
            val headers = buildHeaders(sourceUrl, sourceUrl)
            headers.forEach { (k, v) -> request.addHeader(k, v) }

            val response = client.newCall(request.build()).execute()
            finalUrl = response.request.url.toString()

            val body = response.use { if (it.isSuccessful) it.body?.string() else null }
            if (body == null) return finalUrl

            if (body.contains("#EXTM3U") || body.contains("#EXT-X-STREAM-INF")) {
                val lines = body.split("\n")
                for (line in lines) {
                    val trimmedLine = line.trim()
                    val urlLower = trimmedLine.lowercase()
                    if (trimmedLine.startsWith("http://") || trimmedLine.startsWith("https://"))
                        if (urlLower.contains(".gif") || urlLower.contains(".jpg") ||
                            urlLower.contains(".jpeg") || urlLower.contains(".png") ||
                            urlLower.contains(".webp") || urlLower.contains(".m3u8") ||
                            urlLower.contains(".txt") || urlLower.contains("/m0/") ||
                            urlLower.contains("/mz/")) {
                        finalUrl = trimmedLine
                        break
                    }
                }
            } else {
                if (body.contains("file:") || body.contains("source:") ||
                    body.contains(".m3u8") || body.contains(".txt")) {
                    val sourcePattern = Pattern.compile("(?:file|source)\\s*:\\s*[\"'](https?://[^\"']+)[\"']")
                    val sourceMatcher = sourcePattern.matcher(body)
                    if (sourceMatcher.find()) {
                        val foundUrl = sourceMatcher.group(1)
                        return resolveFinalUrl(foundUrl)
                    }
                    val m3u8Pattern = Pattern.compile("[\"'](https?://[^\"']+\\.(?:m3u8|gif|jpg|jpeg|png|webp|txt)[^\"']*)[\"']")
                    val m3u8Matcher = m3u8Pattern.matcher(body)
                    if (m3u8Matcher.find()) return resolveFinalUrl(m3u8Matcher.group(1))
                }
                // Doğrudan bağlantı bulunamazsa gömülü Base64 blokları taranır
                if (body.contains("atob(") || body.contains("eval(")) {
                    val base64Pattern = Pattern.compile("[\"']([A-Za-z0-9+/]{40,}=*)[\"']")
                    val matcher = base64Pattern.matcher(body)
                    while (matcher.find()) {
                        try {
                            val encoded = matcher.group(1)
                            val decoded = String(Base64.decode(encoded, Base64.DEFAULT))
                            val decodedLower = decoded.lowercase()
                            if (decodedLower.contains(".m3u8") || decodedLower.contains(".gif") ||
                                decodedLower.contains(".jpg") || decodedLower.contains(".jpeg") ||
                                decodedLower.contains(".txt")) {
                                val urlRegex = Pattern.compile("https?://[^\"'\\s>]+")
                                val urlMatcher = urlRegex.matcher(decoded)
                                if (urlMatcher.find()) {
                                    val decodedUrl = urlMatcher.group()
                                    if (decodedUrl != sourceUrl) { finalUrl = resolveFinalUrl(decodedUrl); break }
                                }
                            }
                        } catch (e: Exception) { }
                    }
                }
            }
            finalUrl
        } catch (e: Exception) {
            Log.e("MediaEngine", "Yönlendirme takibi hatası: ", e)
            finalUrl
        }
    }

    // Kaynağa göre istek başlıkları
    private fun buildHeaders(finalUrl: String, requestUrl: String): Map<String, String> {
        val h = mutableMapOf<String, String>()
        val fUrlLower = finalUrl.lowercase()
        val rUrlLower = requestUrl.lowercase()

        // Star TV
        if (fUrlLower.contains("dygdigital.com") || fUrlLower.contains("startv.com.tr") ||
            rUrlLower.contains("dygdigital.com") || rUrlLower.contains("startv.com.tr")) {
            h["User-Agent"] = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
            h["Referer"] = "https://www.startv.com.tr/"
            h["Origin"] = "https://www.startv.com.tr"
            h["Accept"] = "*/*"
            h["Accept-Language"] = "tr-TR,tr;q=0.9,en-US;q=0.8,en;q=0.7"
            return h
        }

        // Pixeldrain
        if (fUrlLower.contains("pixeldrain.com") || rUrlLower.contains("pixeldrain.com")) {
            h["User-Agent"] = userAgent
            h["Referer"] = "https://pixeldrain.com/"
            h["Origin"] = "https://pixeldrain.com"
            h["Accept"] = "*/*"
            return h
        }

        // prectv63
        if (fUrlLower.contains("prectv63.lol") || fUrlLower.contains("load.prectv63")) {
            h["User-Agent"] = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
            h["Referer"] = "https://twitter.com/"
            h["Origin"] = "https://twitter.com"
            h["Accept"] = "*/*"
            h["Accept-Language"] = "tr-TR,tr;q=0.9,en-US;q=0.8,en;q=0.7"
            return h
        }

        // Imgmania / Imagesbox
        val isImgFamily = fUrlLower.contains("imgmania.org") || rUrlLower.contains("imgmania.org") ||
                          fUrlLower.contains("imagesbox.cloud") || rUrlLower.contains("imagesbox.cloud")

        if (isImgFamily) {
            h["User-Agent"] = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
            val domainName = if (fUrlLower.contains("imgmania.org") || rUrlLower.contains("imgmania.org")) "https://imgmania.org/" else "https://imagesbox.cloud/"
            h["Referer"] = domainName
            h["Origin"] = domainName.dropLast(1)
            h["Accept"] = "*/*"
            h["Accept-Language"] = "tr-TR,tr;q=0.9,en-US;q=0.8,en;q=0.7"
        }

        // Vidlop
        if (fUrlLower.contains("vidlop") || rUrlLower.contains("vidlop") ||
            fUrlLower.contains("pixtures") || rUrlLower.contains("pixtures") ||
            fUrlLower.contains("imglink") || rUrlLower.contains("imglink")) {
            h["User-Agent"] = userAgent
            h["Origin"] = "https://vidlop.com"
            h["Referer"] = "https://vidlop.com/"
        } else if (!isImgFamily) {
            h["User-Agent"] = "Mozilla/5.0 (Linux; Android 13; Pixel 6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"
        }

        h["Accept"] = "*/*"
        h["Accept-Language"] = "tr-TR,tr;q=0.9,en-US;q=0.8,en;q=0.7"

        // uk-traffic / filmhane / ag2m / Vercel
        if (fUrlLower.contains("uk-traffic") || fUrlLower.contains("filmhane") || fUrlLower.contains("ag2m") ||
            rUrlLower.contains("vercel.app") || fUrlLower.contains("vercel.app")) {
            
            // Dosya token'ı URL yolundan veya parametreden çekiliyor
            val token = extractFileToken(finalUrl) ?: extractFileToken(requestUrl) ?: ""
            h["Origin"] = "https://x.ag2m4.cfd"

            if (token.isNotEmpty()) {
                h["Referer"] = "https://x.ag2m4.cfd/embed-$token.html"
            } else {
                h["Referer"] = "https://www.filmhane.ink/"
            }
        } else if (fUrlLower.contains("vidmoly") || fUrlLower.contains("vidmody")) {
            h["Referer"] = "https://vidmody.com/"
            h["Origin"] = "https://vidmody.com"
        }

        return h
    }

    // Ortak dosya adlarından (varyantlı veya tokenlı halde gelse bile) kalıcı dosya token'ını cımbızlar
    private fun extractFileToken(url: String): String? {
        return try {
            val uri = Uri.parse(url)
            
            // Eğer sorgu parametresi olarak geliyorsa (?fr=...)
            val frParam = uri.getQueryParameter("fr")
            if (frParam != null && frParam.trim().isNotEmpty() && frParam.matches("^[A-Za-z0-9]{6,}$".toRegex())) {
                return frParam.trim()
            }

            // Eğer standart dosya yolunuysa (Örn: bl86y7c4lm91.mkv veya bl86y7c4lm91_1.mkv son parçadır)
            for (segment in (uri.pathSegments ?: emptyList()).reversed()) {
                val cleanSegment = segment.substringBefore("_")
                                          .substringBefore(".")
                                          .substringBefore(",")
                                          .trim()
                if (cleanSegment.matches("^[A-Za-z0-9]{6,}$".toRegex())) {
                    return cleanSegment
                }
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    private fun showResumeDialog(durationMs: Long) {
        resumePromptShown = true
        val percent = if (durationMs > 0) (resumePositionMs * 100 / durationMs).toInt() else 0
        val timeText = formatTime(resumePositionMs)

        AlertDialog.Builder(this)
            .setTitle("Kaldığın Yerden Devam Et")
            .setMessage("$timeText ($percent%) noktasından devam etmek ister misin?")
            .setPositiveButton("Devam Et") { _, _ ->
                startPlayback(resumePositionMs)
            }
            .setNegativeButton("Baştan Başla") { _, _ ->
                Thread { try { preferencesManager.clearResumePosition(videoUrl) } catch (_: Exception) {} }.start()
                startPlayback(0)
            }
            .setOnCancelListener { startPlayback(0) }
            .show()
    }

    private fun formatTime(ms: Long): String {
        val totalMinutes = (ms / 60000).toInt()
        val seconds = ((ms % 60000) / 1000).toInt()
        return if (totalMinutes > 60) {
            val hours = totalMinutes / 60
            val mins = totalMinutes % 60
            "$hours saat $mins dk"
        } else "$totalMinutes dakika $seconds saniye"
    }

    private fun startPositionSaver() {
        val saver = object : Runnable {
            override fun run() {
                val p = player
                if (p != null) {
                    val pos = p.currentPosition
                    val dur = p.duration
                    if (dur > 0 && pos > 5000 && pos < dur - 3000) {
                        Thread { try { preferencesManager.saveResumePosition(videoUrl, pos, dur) } catch (_: Exception) {} }.start()
                    }
                }
                mainHandler.postDelayed(this, 3000)
            }
        }
        mainHandler.postDelayed(saver, 3000)
    }

    private fun savePositionNow() {
        player?.let { p ->
            val pos = p.currentPosition
            val dur = p.duration
            if (dur > 0 && pos > 5000 && pos < dur - 3000) {
                Thread { try { preferencesManager.saveResumePosition(videoUrl, pos, dur) } catch (_: Exception) {} }.start()
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            savePositionNow()
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        savePositionNow()
        player?.pause()
    }

    override fun onResume() {
        super.onResume()
        player?.play()
    }

    override fun onDestroy() {
        super.onDestroy()
        mainHandler.removeCallbacksAndMessages(null)
        savePositionNow()
        stopWebView()
        player?.release()
    }
}

class PlayButtonListener(private val activity: VodPlayerActivity, private val button: ImageButton) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) { if (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_ENDED) activity.runOnUiThread { updatePlayPauseIcon(button, activity) } }
    companion object { fun updatePlayPauseIcon(button: ImageButton?, activity: VodPlayerActivity) { if (button != null) button.setImageResource(if (activity.player?.isPlaying == true) R.drawable.ic_pause else R.drawable.ic_play) } }
}

// Vidlop isteklerine tarayıcı başlıklarını ekleyen DataSource
@OptIn(UnstableApi::class)
class HeaderDataSource(private val source: DefaultHttpDataSource, private val activity: VodPlayerActivity) : DataSource {

    @OptIn(UnstableApi::class)
    override fun open(dataSpec: DataSpec): Long {
        val urlString = dataSpec.uri.toString()
        val builder = dataSpec.buildUpon()

        // EĞER linkte 'vidlop.com' veya '/m3/' geçiyorsa
        if (urlString.contains("vidlop.com") || urlString.contains("/m3/")) {
            val headers = HashMap<String, String>()
            headers["User-Agent"] = activity.userAgent
            headers["Origin"] = "https://vidlop.com"
            headers["Referer"] = "https://vidlop.com/"
            headers["Accept"] = "*/*"

            // Başlıkları isteğe ekle
            builder.setHttpRequestHeaders(headers)
        }
        return source.open(builder.build())
    }

    @UnstableApi
    override fun addTransferListener(transferListener: TransferListener) {
        source.addTransferListener(transferListener)
    }

    @UnstableApi
    override fun close() {
        source.close()
    }

    @UnstableApi
    override fun getUri(): Uri? {
        return source.uri
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        return source.read(buffer, offset, length)
    }
}

open class SourceWebViewClient(private val activity: VodPlayerActivity, private val webView: WebView, private val positionMs: Long, private val targetUrl: String) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) { super.onPageFinished(view, url); Handler(Looper.getMainLooper()).postDelayed({ scanPage(activity, webView, positionMs, targetUrl) }, 2500) }
    companion object { fun scanPage(activity: VodPlayerActivity, webView: WebView, positionMs: Long, targetUrl: String) { if (activity.sourceResolved) return; webView.evaluateJavascript("(function() { return document.getElementsByTagName('html')[0].innerHTML; })();") { htmlContent -> analyzeSource(activity, positionMs, targetUrl, htmlContent) } } private fun analyzeSource(activity: VodPlayerActivity, positionMs: Long, targetUrl: String, html: String?) { if (html.isNullOrEmpty()) return; Log.d("SourceEngine", "Sayfa kaynak kodu başarıyla çekildi. Analiz ediliyor..."); activity.extractFromHtml(html, positionMs, targetUrl) } }
}
