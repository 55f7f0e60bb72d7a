/*
 * Wraps one Media3 ExoPlayer, bound to a PlayerView, to play live TV or radio URLs over HTTP.
 * Construction builds the player with large time-based buffers, attaches it to the view and starts
 * a once-per-second stall watchdog on the main looper. play() picks a TS, HLS or default media
 * source from substrings of the URL, tags the item as a radio station or TV channel, and starts
 * playback. The watchdog calls play() again with the stored URL when the position freezes. The
 * other methods forward to the player and do nothing once release() has cleared it, which also
 * stops the watchdog.
 */
package app.player

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.ui.PlayerView

/**
 * The view passed in is configured here: its player, buffering spinner, controller and resize mode
 * are set in initPlayer and setPlayerMode.
 */
class RadioPlayer(
    private val context: Context,
    private val playerView: PlayerView
) {

    /**
     * Null only after release(); every method checks it with ?., so calls after release do
     * nothing.
     */
    private var player: ExoPlayer? = null
    /**
     * Stored by play() so the watchdog can restart the same stream with the same radio/TV flag.
     */
    private var currentUrl: String? = null
    private var currentIsRadio: Boolean = false
    /**
     * Counts consecutive watchdog ticks with an unchanged position.
     */
    private var stallCount = 0
    /**
     * -1 means no position has been seen yet, so the first tick after play() only records a
     * position.
     */
    private var lastPosition: Long = -1L
    private val handler = Handler(Looper.getMainLooper())

    // Oynatma konumu 3 saniye boyunca ilerlemezse yayını yeniden başlatır
    private val stallChecker = object : Runnable {
        override fun run() {
            val p = player ?: return
            // Counting happens only while isPlaying is true; while paused or buffering the
            // counters are left unchanged.
            if (p.isPlaying) {
                val pos = p.currentPosition
                // Example: 5000 is stored on one tick and then read again on the next three ticks,
                // giving counts 1, 2 and 3, then a restart.
                if (pos == lastPosition) {
                    stallCount++
                    if (stallCount >= 3) {
                        stallCount = 0
                        lastPosition = -1L
                        play(currentUrl ?: "", currentIsRadio)
                    }
                } else {
                    stallCount = 0
                    lastPosition = pos
                }
            }
            // The runnable reposts itself; the early return above ends the loop once player is
            // null.
            handler.postDelayed(this, 1000L)
        }
    }

    init {
        initPlayer()
    }

    /**
     * Playback starts or resumes once 5 s of media is buffered, and the loader keeps 30 to 120 s
     * ahead, limited by time rather than by bytes.
     */
    private fun initPlayer() {
        // Buffer ayarları
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                30000,  // minBufferMs
                120000, // maxBufferMs
                5000,   // bufferForPlaybackMs
                5000    // bufferForPlaybackAfterRebufferMs
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        // Renderer ayarları
        val renderersFactory = DefaultRenderersFactory(context)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            .setEnableDecoderFallback(true)

        // Extension decoders are preferred, and decoder fallback lets another decoder be tried if
        // the first one fails to initialise.
        player = ExoPlayer.Builder(context, renderersFactory)
            .setLoadControl(loadControl)
            .build().apply {
                playerView.player = this
                // The spinner shows only while buffering with playWhenReady true.
                playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                // Controls stay off until setPlayerMode(true).
                playerView.useController = false
                // FILL stretches the video to the view's bounds without keeping its aspect ratio.
                playerView.setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL)
                volume = 1f
                trackSelectionParameters = trackSelectionParameters
                    .buildUpon()
                    .setPreferredAudioLanguage("tr")
                    .setPreferredAudioLanguage("tur")
                    .build()
            }

        // Unmutes the system music stream; ADJUST_SAME with flags 0 leaves the level unchanged and
        // shows no volume UI. Exceptions are swallowed, so construction still finishes.
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_SAME,
                    0
                )
            }
        } catch (e: Exception) {}

        // The first tick runs before any play(); with nothing playing it only reposts.
        handler.post(stallChecker)
    }

    fun play(url: String, isRadio: Boolean = false) {
        Log.d("RadioMetadata", "========== play() çağrıldı ==========")
        Log.d("RadioMetadata", "URL: $url")
        Log.d("RadioMetadata", "isRadio: $isRadio")
        // Resetting the watchdog state gives each start a fresh three-tick window, which matters
        // when the watchdog itself calls play().
        currentUrl = url
        currentIsRadio = isRadio
        stallCount = 0
        lastPosition = -1L

        player?.let { p ->
            p.stop()
            p.clearMediaItems()

            // A new factory is built per call, so every request carries these headers and 15 s
            // timeouts, and redirects may switch between http and https.
            val httpFactory = DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36")
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(15000)
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(mapOf(
                    "Referer" to "https://vavoo.to/",
                    "Origin" to "https://vavoo.to",
                    "Accept" to "*/*",
                    "Cache-Control" to "no-cache",
                    "Pragma" to "no-cache",
                    "Connection" to "keep-alive",
                    "Icy-MetaData" to "1"          // Radyo metadata için önemli header
                ))

            // TS is tested first in the when below, so a URL matching both tests plays as raw TS.
            // Example: host:8080/live/1 has no "m3u", so it is TS, while host:8080/list.m3u8 is
            // not TS and goes to HLS.
            val isTsStream = url.contains(".ts") || (url.contains(":8080") && !url.contains("m3u"))
            val isHlsStream = url.contains("m3u8") || url.contains("workers.dev") || url.contains("m3u")

            // isRadio parametresine göre mediaType belirle
            val metadataBuilder = MediaMetadata.Builder()
                .setIsPlayable(true)
                .setIsBrowsable(false)

            // Only the item's metadata changes here; the source choice depends on the URL alone.
            if (isRadio) {
                metadataBuilder.setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
            } else {
                metadataBuilder.setMediaType(MediaMetadata.MEDIA_TYPE_TV_CHANNEL)
            }

            // These TS flags matter only in the TS branch, the only place this factory is used.
            val extractorsFactory = DefaultExtractorsFactory()
                .setTsExtractorFlags(
                    DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
                        DefaultTsPayloadReaderFactory.FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS or
                        DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS
                )

            val mediaSource: MediaSource = when {
                isTsStream -> {
                    val mediaItem = MediaItem.Builder()
                        .setUri(url)
                        .setMimeType(MimeTypes.VIDEO_MP2T)
                        .setMediaMetadata(metadataBuilder.build())
                        .build()
                    // The TS is read as one continuous HTTP stream.
                    ProgressiveMediaSource.Factory(httpFactory, extractorsFactory)
                        .createMediaSource(mediaItem)
                }
                isHlsStream -> {
                    val mediaItem = MediaItem.Builder()
                        .setUri(url)
                        .setMimeType(MimeTypes.APPLICATION_M3U8)
                        .setMediaMetadata(metadataBuilder.build())
                        .build()
                    // With chunkless preparation off, the player loads segments to learn track
                    // formats before it reports ready.
                    HlsMediaSource.Factory(httpFactory)
                        .setExtractorFactory(HlsExtractorFactory.DEFAULT)
                        .setAllowChunklessPreparation(false)
                        .createMediaSource(mediaItem)
                }
                else -> {
                    val mediaItem = MediaItem.Builder()
                        .setUri(url)
                        .setMediaMetadata(metadataBuilder.build())
                        .build()
                    // The format is inferred from the URI, still using the same HTTP headers.
                    DefaultMediaSourceFactory(context)
                        .setDataSourceFactory(httpFactory)
                        .createMediaSource(mediaItem)
                }
            }

            p.setMediaSource(mediaSource)
            p.prepare()
            // Playback begins as soon as preparation has buffered enough.
            p.playWhenReady = true
            Log.d("RadioMetadata", "Player başlatıldı, playWhenReady=true")
        }
    }

    fun pause() {
        // The source stays loaded, and the watchdog does not count while paused.
        player?.playWhenReady = false
    }

    fun resume() {
        player?.playWhenReady = true
    }

    /**
     * stop() leaves the player idle, so resume() alone does not restart playback; play() must be
     * called again.
     */
    fun stop() {
        player?.stop()
    }

    fun release() {
        // Callbacks are removed first so no tick touches the released player. The player is never
        // rebuilt, so the instance cannot be used again.
        handler.removeCallbacks(stallChecker)
        player?.release()
        player = null
        currentUrl = null
    }

    fun togglePlayPause() {
        // This flips the requested state rather than isPlaying, so it also works while buffering.
        player?.let { it.playWhenReady = !it.playWhenReady }
    }

    fun setPlayerMode(show: Boolean) {
        playerView.useController = show
        // The controller appears on its own and hides after 5 s without interaction.
        if (show) {
            playerView.controllerAutoShow = true
            playerView.setControllerShowTimeoutMs(5000)
        } else {
            playerView.controllerAutoShow = false
            playerView.hideController()
        }
    }

    fun addListener(listener: Player.Listener) {
        // A listener added after release() is silently dropped.
        player?.addListener(listener)
    }

    fun removeListener(listener: Player.Listener) {
        player?.removeListener(listener)
    }

    fun getCurrentPosition(): Long {
        return player?.currentPosition ?: 0
    }

    fun getDuration(): Long {
        // Returns 0 only after release; for live streams the player's own value is returned
        // unchanged.
        return player?.duration ?: 0
    }

    fun seekTo(position: Int) {
        // The position is in milliseconds and is widened from Int to Long.
        player?.seekTo(position.toLong())
    }
}
