/*
 * Shows a detail screen for one video-on-demand item. It builds a Channel from the launching
 * intent's extras and fills the views at once with those basics and loading texts. It then asks
 * ChannelRepository for fuller details in a coroutine and overwrites the views with the result or
 * with not-found texts. The `channel` field is read by showChannelInfo, loadDetailsFromTmdb,
 * playVideo and showWatchProgress, so onCreate must assign it before calling any of them. A saved
 * resume position drives the progress line, and the watch button opens VodPlayerActivity.
 */
package com.garsanix.ataktv

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.channels.Channel
import com.garsanix.ataktv.data.ChannelRepository
import com.garsanix.ataktv.utils.PreferencesManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import kotlinx.coroutines.launch

class VodItemDetailActivity : AppCompatActivity() {

    lateinit var posterView: ImageView
    lateinit var titleView: TextView
    lateinit var yearView: TextView
    lateinit var durationView: TextView
    lateinit var ratingBar: RatingBar
    lateinit var imdbRatingView: TextView
    lateinit var genreView: TextView
    lateinit var directorView: TextView
    lateinit var castView: TextView
    lateinit var descriptionView: TextView
    lateinit var watchButton: Button
    lateinit var progressBar: ProgressBar
    lateinit var watchProgressView: TextView

    lateinit var preferencesManager: PreferencesManager
    /**
     * Built from the intent extras in onCreate and never replaced; repository results are only
     * displayed, so playback always uses this object's url and name.
     */
    lateinit var channel: Channel

    /**
     * Truncates toward zero, so at density 2.0 a value of 12f gives 24 px.
     */
    fun dpToPx(dp: Float): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    private fun bindViews() {
        posterView = findViewById(R.id.ivPoster)
        titleView = findViewById(R.id.tvTitle)
        yearView = findViewById(R.id.tvYear)
        durationView = findViewById(R.id.tvDuration)
        ratingBar = findViewById(R.id.ratingBar)
        imdbRatingView = findViewById(R.id.tvImdbRating)
        genreView = findViewById(R.id.tvGenre)
        directorView = findViewById(R.id.tvDirector)
        castView = findViewById(R.id.tvCast)
        descriptionView = findViewById(R.id.tvDescription)
        watchButton = findViewById(R.id.btnWatch)
        progressBar = findViewById(R.id.progressBar)
        watchProgressView = findViewById(R.id.tvWatchProgress)

        // The listener reads `channel` only when clicked, which is after onCreate has assigned it.
        watchButton.setOnClickListener { playVideo() }
    }

    /**
     * The player receives only the url and name; other detail fields are not passed on.
     */
    fun playVideo() {
        val intent = Intent(this, VodPlayerActivity::class.java).apply {
            putExtra("VIDEO_URL", channel.url)
            putExtra("VIDEO_NAME", channel.name)
        }
        startActivity(intent)
    }

    /**
     * Any field the fetched details leave null gets a fixed "no info" text; year instead falls
     * back to the intent year, then to "?".
     */
    fun showDetails(details: Channel) {
        // Başlık
        titleView.text = details.name

        // Yıl
        val year = details.year?.toString() ?: channel.year?.toString() ?: "?"
        yearView.text = year

        // Süre
        durationView.text = details.duration ?: "Süre bilgisi yok"

        // Tür
        genreView.text = details.genre ?: "Tür bilgisi yok"

        // Açıklama
        descriptionView.text = details.description ?: "Açıklama bulunmuyor."

        // Yönetmen
        val directorText = if (details.director.isNullOrEmpty() || details.director == "null") {
            "Bilgi yok"
        } else {
            details.director
        }
        // Director and cast also treat the literal string "null" as missing, not just null or
        // empty.
        directorView.text = directorText

        // Oyuncular
        val castText = if (details.cast.isNullOrEmpty() || details.cast == "null") {
            "Bilgi yok"
        } else {
            details.cast
        }
        castView.text = castText

        // IMDb Puanı
        details.imdbRating?.let { rating ->
            imdbRatingView.text = String.format("⭐ %.1f/10", rating)
            // IMDb scores are out of 10 and the bar is scaled by half, so a rating of 7.4 shows "⭐
            // 7.4/10" and 3.7 stars. The bar is only made visible here, since showChannelInfo
            // hides it.
            ratingBar.rating = (rating / 2).toFloat()
            ratingBar.visibility = View.VISIBLE
        } ?: run { imdbRatingView.text = "⭐ Bilgi yok" }

        // Poster
        details.posterUrl?.let { posterUrl ->
            Glide.with(this)
                .load(posterUrl)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(16)))
                .into(posterView)
        }
    }

    /**
     * Fills the views before the network result arrives, so the screen is never blank;
     * loadDetailsFromTmdb later overwrites these texts.
     */
    fun showChannelInfo() {
        // Temel bilgiler zaten Intent'ten
        titleView.text = channel.name
        yearView.text = channel.year?.toString() ?: "?"

        // Yükleniyor mesajları
        durationView.text = "Süre bilgisi yükleniyor..."
        genreView.text = "Tür bilgisi yükleniyor..."

        // Intent'ten gelen posteri hemen göster
        channel.posterUrl?.let { posterUrl ->
            Glide.with(this)
                .load(posterUrl)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(16)))
                .placeholder(R.drawable.placeholder_channel)
                .error(R.drawable.error_channel)
                .into(posterView)
        }

        // IMDb bilgileri için de yükleniyor mesajları
        directorView.text = "Yükleniyor..."
        castView.text = "Yükleniyor..."
        descriptionView.text = "IMDb bilgileri getiriliyor..."
        imdbRatingView.text = "⭐ IMDb yükleniyor..."
        // Kept hidden until a real rating is known, so no empty bar shows while loading.
        ratingBar.visibility = View.GONE
    }

    fun loadDetailsFromTmdb() {
        // lifecycleScope is cancelled when the activity is destroyed and runs on the main thread
        // by default, so the view updates inside can touch widgets directly.
        lifecycleScope.launch {
            try {
                val repository = ChannelRepository(this@VodItemDetailActivity)

                // Series are looked up by name plus epgId; every other stream type is looked up as
                // a movie by name alone.
                val tmdbDetails = if (channel.streamType == 3) { // 3 = TV Dizisi
                    repository.fetchSingleTvSeriesDetails(channel.name, channel.epgId)
                } else {
                    repository.fetchSingleMovieDetails(channel.name)
                }

                // A null result and a thrown exception end the same way: the loading texts are
                // swapped for not-found texts.
                if (tmdbDetails != null) {
                    showDetails(tmdbDetails)
                } else {
                    showDetailsUnavailable()
                }
            } catch (e: Exception) {
                Log.e("VodDetail", "TMDB hatası: ${e.message}")
                showDetailsUnavailable()
            }
        }
    }

    /**
     * Leaves title, year and poster from the intent in place and only replaces the fields that
     * were showing loading texts.
     */
    fun showDetailsUnavailable() {
        directorView.text = "Bilgi bulunamadı"
        castView.text = "Bilgi bulunamadı"
        durationView.text = "Süre bilgisi yok"
        genreView.text = "Tür bilgisi yok"
        descriptionView.text = "IMDb bilgileri getirilemedi."
        imdbRatingView.text = "⭐ Bilgi yok"
        ratingBar.visibility = View.GONE
    }

    /**
     * Each focus change builds a new drawable, because replacing the background drops the one set
     * by the layout.
     */
    fun setupFocusListeners() {
        watchButton.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Grows the button by 8% over 150 ms; losing focus returns it to 1.0, so the two
                // branches must stay symmetric.
                watchButton.animate()
                    .scaleX(1.08f)
                    .scaleY(1.08f)
                    .setDuration(150)
                    .start()

                // Custom focus background
                val focusDrawable = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(Color.parseColor("#1565C0"))
                    setStroke(6, Color.parseColor("#FFFFFF"))
                    cornerRadius = dpToPx(12f).toFloat()
                }
                watchButton.background = focusDrawable
                watchButton.elevation = 20f
            } else {
                watchButton.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(150)
                    .start()

                // Normal background
                val normalDrawable = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(Color.parseColor("#1976D2"))
                    cornerRadius = dpToPx(8f).toFloat()
                }
                watchButton.background = normalDrawable
                watchButton.elevation = 0f
            }
        }

        // İlk focus için
        watchButton.postDelayed({
            // Delayed by 300 ms so the request lands after the first layout and the button has
            // initial focus for D-pad navigation.
            watchButton.requestFocus()
        }, 300)
    }

    /**
     * Order matters: views must be bound before any text is set, and `channel` must exist before
     * the info, fetch and progress calls.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vod_item_detail)
        bindViews()

        preferencesManager = PreferencesManager(this)

        val title = intent.getStringExtra("title") ?: ""
        val url = intent.getStringExtra("url") ?: ""
        // A missing or zero year extra becomes null, which the views show as "?".
        val year = intent.getIntExtra("year", 0).takeIf { it > 0 }
        val poster = intent.getStringExtra("poster")
        // Stream type defaults to 2 when absent, which the repository lookup treats as a movie
        // rather than a series.
        val streamType = intent.getIntExtra("stream_type", 2)
        val logoUrl = intent.getStringExtra("poster") ?: ""

        channel = Channel(
            name = title,
            url = url,
            category = "",
            logoUrl = logoUrl,
            epgId = "",
            streamType = streamType,
            year = year,
            posterUrl = poster
        )

        showChannelInfo()
        // Runs asynchronously, so the following setup executes before the details arrive.
        loadDetailsFromTmdb()

        setupFocusListeners()

        showWatchProgress()
    }
    // Geri tuşu kontrolü
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back closes the activity directly and consumes the event so the default handling does
        // not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish() // Activity'yi sonlandırır
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
    /**
     * Runs only once, in onCreate.
     */
    fun showWatchProgress() {
        val (position, duration) = preferencesManager.getResumePosition(channel.url)

        // Shows progress only after more than 5 s watched of an item longer than 1 minute;
        // otherwise both views are hidden.
        if (position > 5000 && duration > 60000) {
            // Multiplies before dividing so the integer percentage isn't truncated to zero;
            // 1,800,000 ms of 5,400,000 ms gives 33% and 30 minutes.
            val progress = ((position * 100) / duration).toInt()
            val positionMin = (position / 60000).toInt()

            watchProgressView.text = "Kaldığın yer: $positionMin dk (%$progress)"
            watchProgressView.visibility = View.VISIBLE
            progressBar.visibility = View.VISIBLE
            progressBar.progress = progress
        } else {
            watchProgressView.visibility = View.GONE
            progressBar.visibility = View.GONE
        }
    }
}
