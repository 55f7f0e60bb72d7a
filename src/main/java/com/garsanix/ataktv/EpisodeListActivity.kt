/*
 * Shows one series' details and its episode list on a TV-style screen, built from a Series passed
 * as JSON in the "series_json" intent extra. onCreate must bind views, parse the series and create
 * the adapter before filling details, because bindSeriesDetails ends in refreshEpisodeList, which
 * calls adapter.updateList. The activity and its inner adapter share selectedIndex: D-pad up and
 * down move it and scroll, a row gaining focus overwrites it, and center or enter plays the
 * episode at it. Playing launches VodPlayerActivity with the episode's first URL, a display name
 * and optional headers.
 */
package com.garsanix.ataktv

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garsanix.ataktv.data.Episode
import com.garsanix.ataktv.data.Series
import com.garsanix.ataktv.utils.PreferencesManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import java.util.HashMap

class EpisodeListActivity : AppCompatActivity() {

    private lateinit var posterImage: ImageView
    private lateinit var seriesNameText: TextView
    private lateinit var descriptionText: TextView
    private lateinit var genreText: TextView
    private lateinit var ratingText: TextView
    private lateinit var yearText: TextView
    private lateinit var episodeRecycler: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyText: TextView

    private lateinit var preferences: PreferencesManager

    /**
     * Stays null when the extra is missing or empty, and then bindSeriesDetails leaves every view
     * as the layout defines it.
     */
    private var series: Series? = null
    /**
     * The same list object is handed to the adapter at construction, and bindSeriesDetails later
     * clears and refills it in place.
     */
    private val episodes = mutableListOf<Episode>()
    private lateinit var adapter: EpisodeAdapter
    /**
     * Index of the episode the remote is on; onKeyDown keeps it within 0..itemCount-1, and the
     * adapter overwrites it whenever a row gains focus.
     */
    private var selectedIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_episode_list)

        preferences = PreferencesManager(this)

        // Views must exist before setupAdapter attaches to the RecyclerView, and the adapter must
        // exist before bindSeriesDetails reaches adapter.updateList.
        bindViews()
        loadSeriesFromIntent()
        setupAdapter()
        bindSeriesDetails()
    }

    // ---------------------------------------------------------------------------------------------
    // VIEW BINDINGS
    // ---------------------------------------------------------------------------------------------

    private fun bindViews() {
        posterImage = findViewById(R.id.ivPoster)
        seriesNameText = findViewById(R.id.tvSeriesName)
        descriptionText = findViewById(R.id.tvDescription)
        genreText = findViewById(R.id.tvGenre)
        ratingText = findViewById(R.id.tvRating)
        yearText = findViewById(R.id.tvYear)
        episodeRecycler = findViewById(R.id.rvEpisodes)
        progressBar = findViewById(R.id.progressBar)
        emptyText = findViewById(R.id.tvEmpty)

        // The list itself must be focusable so resetFocusToList can request focus on it before any
        // row holds focus.
        episodeRecycler.isFocusable = true
        episodeRecycler.isFocusableInTouchMode = true

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun loadSeriesFromIntent() {
        val seriesJson = intent.getStringExtra("series_json")
        // Gson maps the JSON onto Series; nothing here catches a parse exception, so malformed
        // JSON propagates out of onCreate.
        if (!seriesJson.isNullOrEmpty()) {
            series = Gson().fromJson(seriesJson, Series::class.java)
        }

        series?.let { supportActionBar?.title = it.name }
    }

    private fun bindSeriesDetails() {
        series?.let { show ->
            seriesNameText.text = show.name
            // Empty fields fall back to fixed placeholder texts; genres are joined with ", ", so
            // ["Drama","Comedy"] shows "Drama, Comedy", and an empty list gives the placeholder.
            descriptionText.text = show.overview.ifEmpty { "Açıklama bulunmuyor." }
            genreText.text = show.genres.joinToString(", ").ifEmpty { "Tür bilgisi yok" }
            yearText.text = show.year.ifEmpty { "?" }

            // The score is shown only when positive, with one decimal in the default locale, so
            // 7.46 becomes "⭐ 7.5/10" where a dot is the separator; zero hides the view.
            if (show.tmdb_score > 0.0) {
                ratingText.text = "⭐ ${"%.1f".format(show.tmdb_score)}/10"
                ratingText.visibility = View.VISIBLE
            } else {
                ratingText.visibility = View.GONE
            }

            // With an empty poster string no Glide request is made at all; otherwise the poster
            // loads with 16-pixel rounded corners plus placeholder and error drawables.
            if (show.poster.isNotEmpty()) {
                Glide.with(this)
                    .load(show.poster)
                    .apply(RequestOptions.bitmapTransform(RoundedCorners(16)))
                    .placeholder(R.drawable.poster_placeholder)
                    .error(R.drawable.poster_error)
                    .into(posterImage)
            }

            // Clearing first keeps the shared list from collecting duplicates if this runs again.
            episodes.clear()
            episodes.addAll(show.episodes)
            refreshEpisodeList()
        }
    }

    private fun refreshEpisodeList() {
        // The spinner is hidden in both branches, whether or not the series has episodes.
        progressBar.visibility = View.GONE

        if (episodes.isEmpty()) {
            emptyText.visibility = View.VISIBLE
            emptyText.text = "Bu dizide bölüm bulunmuyor"
            episodeRecycler.visibility = View.GONE
        } else {
            emptyText.visibility = View.GONE
            episodeRecycler.visibility = View.VISIBLE
            adapter.updateList(episodes)

            // The 300 ms delay lets rows be laid out first, since scrollToEpisode can only focus a
            // row whose view already exists.
            episodeRecycler.postDelayed({
                resetFocusToList()
            }, 300)
        }
    }

    private fun setupAdapter() {
        episodeRecycler.layoutManager = LinearLayoutManager(this)
        adapter = EpisodeAdapter(episodes) { playEpisode(it) }
        episodeRecycler.adapter = adapter
    }

    private fun resetFocusToList() {
        episodeRecycler.requestFocus()
        // Resets the selection to the first episode so it matches the row that scrollToEpisode(0)
        // focuses.
        selectedIndex = 0
        scrollToEpisode(0)
    }

    /**
     * The lookup is posted to run after pending layout; a row already laid out is focused at once,
     * otherwise the list smooth-scrolls and retries after 100 ms, and if the view still does not
     * exist no row gains focus.
     */
    private fun scrollToEpisode(position: Int) {
        episodeRecycler.post {
            val layoutManager = episodeRecycler.layoutManager
            val view = layoutManager?.findViewByPosition(position)

            if (view != null) {
                view.requestFocus()
            } else {
                episodeRecycler.smoothScrollToPosition(position)
                episodeRecycler.postDelayed({
                    val viewAfterScroll = episodeRecycler.layoutManager?.findViewByPosition(position)
                    viewAfterScroll?.requestFocus()
                }, 100)
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // EPISODE PLAYBACK
    // ---------------------------------------------------------------------------------------------

    private fun playEpisode(episode: Episode) {
        try {
            // Only the episode's first URL and first headers are used; an empty URL ends with a
            // toast before any intent is built.
            val videoUrl = episode.firstUrl
            val headers = episode.firstHeaders
            android.util.Log.d("EpisodeListActivity", "🎬 Oynatılacak URL: $videoUrl")
            android.util.Log.d("EpisodeListActivity", "📺 Headers: $headers")
            if (videoUrl.isEmpty()) {
                Toast.makeText(this, "Video URL'i bulunamadı!", Toast.LENGTH_SHORT).show()
                return
            }

            val intent = Intent(this, VodPlayerActivity::class.java)
            intent.putExtra("VIDEO_URL", videoUrl)
            // The title reads "<series> - <episode>"; with a null series the template prints
            // "null" in its place.
            intent.putExtra("VIDEO_NAME", "${series?.name} - ${episode.name}")
            
            if (headers != null) {
                // Copying into a java.util.HashMap gives putExtra a Serializable value; the extra
                // is left out entirely when headers are null.
                intent.putExtra("CUSTOM_HEADERS", HashMap(headers))
            }
            startActivity(intent)
            
        } catch (e: Exception) {
            android.util.Log.e("EpisodeListActivity", "Oynatma hatası: ${e.message}", e)
            Toast.makeText(this, "Hata: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // ---------------------------------------------------------------------------------------------
    // REMOTE CONTROL HANDLING
    // ---------------------------------------------------------------------------------------------

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Up and down move one step and refocus that row, stopping at the ends but still consuming
        // the key: with 5 episodes at index 4, DOWN leaves the index at 4.
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (selectedIndex > 0) {
                    selectedIndex--
                    scrollToEpisode(selectedIndex)
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (selectedIndex < adapter.itemCount - 1) {
                    selectedIndex++
                    scrollToEpisode(selectedIndex)
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // The bounds check covers an index left from an earlier, longer list; with no
                // episodes the key is consumed and nothing plays.
                if (episodes.isNotEmpty() && selectedIndex >= 0 && selectedIndex < episodes.size) {
                    playEpisode(episodes[selectedIndex])
                }
                return true
            }
            // Back closes this screen directly and returns true, so the default back handling does
            // not also run.
            KeyEvent.KEYCODE_BACK -> {
                finish()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    // ---------------------------------------------------------------------------------------------
    // RECYCLERVIEW ADAPTER
    // ---------------------------------------------------------------------------------------------

    inner class EpisodeAdapter(
        private var episodes: List<Episode>,
        private val onItemClick: (Episode) -> Unit
    ) : RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder>() {

        var selectedPosition = -1

        /**
         * Swaps the list reference and redraws every row; the activity passes the same list object
         * it built the adapter with.
         */
        fun updateList(newItems: List<Episode>) {
            episodes = newItems
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
            val view = layoutInflater.inflate(R.layout.item_episode, parent, false)
            return EpisodeViewHolder(view)
        }

        override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
            val episode = episodes[position]
            // Rows show 1-based numbers, so position 0 displays "1".
            holder.bind(episode, position + 1)

            // Listeners are set again on every bind so a recycled row view acts on the episode now
            // bound to it, not the one it showed before.
            holder.itemView.setOnClickListener {
                onItemClick(episode)
            }

            // Focus scales the row to 102%, shows the border and raises elevation to 30; losing
            // focus returns scale 1, hides the border and sets elevation 8. Gaining focus also
            // writes the position into the activity's selectedIndex, keeping D-pad moves in step
            // with the focused row.
            holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    holder.itemView.animate().scaleX(1.02f).scaleY(1.02f).setDuration(150).start()
                    holder.focusBorder?.visibility = View.VISIBLE
                    holder.itemView.elevation = 30f
                    selectedPosition = position
                    selectedIndex = position
                } else {
                    holder.itemView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    holder.focusBorder?.visibility = View.GONE
                    holder.itemView.elevation = 8f
                }
            }

            // Each row must be focusable for D-pad moves and for the requestFocus calls in
            // scrollToEpisode to land on it.
            holder.itemView.isFocusable = true
            holder.itemView.isFocusableInTouchMode = true
        }

        override fun getItemCount(): Int = episodes.size

        inner class EpisodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val episodeNumberText: TextView = itemView.findViewById(R.id.tvEpisodeNumber)
            val episodeNameText: TextView = itemView.findViewById(R.id.tvEpisodeName)
            val durationText: TextView = itemView.findViewById(R.id.tvDuration)
            val watchedIcon: ImageView = itemView.findViewById(R.id.ivWatched)
            val progressLayout: LinearLayout = itemView.findViewById(R.id.layoutProgress)
            val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
            val progressText: TextView = itemView.findViewById(R.id.tvProgressText)
            /**
             * Nullable and read with safe calls, so a layout without this id still gets the scale
             * and elevation focus effects.
             */
            val focusBorder: View? = itemView.findViewById(R.id.focusBorder)

            /**
             * Sets only number and name; duration, watched icon and progress are hidden on every
             * bind.
             */
            fun bind(episode: Episode, number: Int) {
                episodeNumberText.text = "$number"
                episodeNameText.text = episode.name
                durationText.visibility = View.GONE
                watchedIcon.visibility = View.GONE
                progressLayout.visibility = View.GONE
            }
        }
    }
}
