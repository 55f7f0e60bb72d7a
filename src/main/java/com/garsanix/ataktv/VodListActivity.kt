/*
 * Shows a grid of media entries for one media type taken from the launching intent, loading them
 * from a saved cache when possible and otherwise from the repository, and opens a detail screen
 * for the chosen entry. onCreate binds the views, sets up a four-column grid with an empty
 * adapter, then starts loading in a coroutine on the lifecycle scope. loadVodData fills the shared
 * items list and calls refreshUi, which hands that list to the adapter. Each card shows the title,
 * year, rating, a resume-progress bar from saved positions and a Glide-loaded poster, and grows
 * when focused.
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
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.channels.Channel
import com.garsanix.ataktv.data.ChannelRepository
import com.garsanix.ataktv.utils.PreferencesManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import kotlinx.coroutines.launch

class VodListActivity : AppCompatActivity() {

    lateinit var rvVodList: RecyclerView
    lateinit var tvTitle: TextView
    lateinit var progressBar: ProgressBar
    lateinit var tvEmpty: TextView
    lateinit var tvProgressText: TextView
    lateinit var adapter: VodAdapter
    lateinit var preferencesManager: PreferencesManager

    /**
     * Defaults to 2 when the intent has no "media_type" extra; this value selects the cache slot,
     * the repository query and the fallback title.
     */
    var mediaType = 2
    /**
     * Cleared and refilled on each load, then passed by reference to the adapter in refreshUi, so
     * the adapter reads this same list.
     */
    var items: MutableList<Channel> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vod_list)

        preferencesManager = PreferencesManager(this)
        mediaType = intent.getIntExtra("media_type", 2)
        // Any media type other than 2 gets the second title, and a "title" extra overrides both.
        val fallbackTitle = if (mediaType == 2) "Filmler" else "Diziler"
        val pageTitle = intent.getStringExtra("title") ?: fallbackTitle

        // The views must be bound before setupRecyclerView and loadVodData use them, because
        // reading an unset lateinit field throws.
        bindViews(pageTitle)
        setupRecyclerView()
        loadVodData()
    }

    fun bindViews(pageTitle: String) {
        rvVodList = findViewById(R.id.rvVodList)
        tvTitle = findViewById(R.id.tvTitle)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)
        tvProgressText = findViewById(R.id.tvProgressText)
        tvTitle.text = pageTitle
    }

    private fun setupRecyclerView() {
        rvVodList.layoutManager = GridLayoutManager(this, 4)
        // The adapter starts empty. The click lambda copies the entry into extras, turning a null
        // year or rating into 0 and null text fields into an empty string, and uses logoUrl when
        // there is no poster.
        adapter = VodAdapter(emptyList()) { selectedItem ->
            val intent = Intent(this, VodItemDetailActivity::class.java).apply {
                putExtra("title", selectedItem.name)
                putExtra("url", selectedItem.url)
                putExtra("year", selectedItem.year ?: 0)
                putExtra("poster", selectedItem.posterUrl ?: selectedItem.logoUrl)
                putExtra("description", selectedItem.description ?: "")
                putExtra("imdb_rating", selectedItem.imdbRating ?: 0.0)
                putExtra("duration", selectedItem.duration ?: "")
                putExtra("director", selectedItem.director ?: "")
                putExtra("cast", selectedItem.cast ?: "")
                putExtra("genre", selectedItem.genre ?: "")
                putExtra("stream_type", selectedItem.streamType)
            }
            startActivity(intent)
        }
        rvVodList.adapter = adapter
    }

    fun loadVodData() {
        progressBar.visibility = View.VISIBLE

        // lifecycleScope runs this block on the main thread, so it can touch views directly, and
        // cancels it when the activity is destroyed.
        lifecycleScope.launch {
            try {
                val repository = ChannelRepository(this@VodListActivity)

                // A non-empty cache ends the load early without calling the repository. An empty
                // cache counts as a miss.
                val cachedMedia = preferencesManager.getVodCache(mediaType)
                if (cachedMedia.isNotEmpty()) {
                    items.clear()
                    items.addAll(cachedMedia)
                    refreshUi()
                    progressBar.visibility = View.GONE
                    tvProgressText.visibility = View.GONE
                    return@launch
                }

                tvProgressText.visibility = View.VISIBLE
                tvProgressText.text = "Türkçe bilgiler yükleniyor..."

                // Only the first part of the returned pair is used. The result is cached before it
                // is shown, so the next visit for this media type takes the cached path unless the
                // result was empty.
                val (loaded, _) = repository.loadVodMedia(mediaType)
                items.clear()
                items.addAll(loaded)
                preferencesManager.saveVodCache(mediaType, loaded)

                refreshUi()
                tvProgressText.visibility = View.GONE
                progressBar.visibility = View.GONE

            } catch (e: Exception) {
                // An exception from the cache read, the repository or the cache write shows its
                // message in the empty-state text. The grid's visibility is left unchanged.
                progressBar.visibility = View.GONE
                tvProgressText.visibility = View.GONE
                tvEmpty.visibility = View.VISIBLE
                tvEmpty.text = "Yüklenirken hata: ${e.message}"
            }
        }
    }

    /**
     * An empty list hides the grid but leaves the adapter's previous contents in place. Otherwise
     * the adapter gets the activity's list and redraws.
     */
    fun refreshUi() {
        if (items.isEmpty()) {
            tvEmpty.visibility = View.VISIBLE
            rvVodList.visibility = View.GONE
        } else {
            tvEmpty.visibility = View.GONE
            rvVodList.visibility = View.VISIBLE
            adapter.updateList(items)
        }
    }

    inner class VodAdapter(
        var items: List<Channel>,
        val onItemClick: (Channel) -> Unit
    ) : RecyclerView.Adapter<VodAdapter.VodViewHolder>() {

        /**
         * Redraws every row, because no per-item change is worked out.
         */
        fun updateList(newItems: List<Channel>) {
            items = newItems
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VodViewHolder {
            val view = layoutInflater.inflate(R.layout.item_vod_card, parent, false)
            return VodViewHolder(view)
        }

        override fun onBindViewHolder(holder: VodViewHolder, position: Int) {
            val item = items[position]
            holder.bind(item)
            // Listeners are set again on every bind, so a recycled card acts on its current entry
            // and not on the one it held before.
            holder.itemView.setOnClickListener { onItemClick(item) }
            // On focus the card grows to 105% over 150 ms, its elevation rises from 8 to 30, and
            // the focus title appears if the layout has one. Losing focus reverses each of these
            // steps.
            holder.itemView.setOnFocusChangeListener { view, hasFocus ->
                val tvFocusTitle = view.findViewById<View>(R.id.tvFocusTitle)
                if (hasFocus) {
                    holder.cardView.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150).start()
                    tvFocusTitle?.visibility = View.VISIBLE
                    holder.cardView.elevation = 30f
                } else {
                    holder.cardView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    tvFocusTitle?.visibility = View.GONE
                    holder.cardView.elevation = 8f
                }
            }
        }

        override fun getItemCount(): Int = items.size

        inner class VodViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * The root of the card layout must be a CardView, or this cast throws when the holder
             * is created.
             */
            val cardView: CardView = itemView as CardView
            val ivPoster: ImageView = itemView.findViewById(R.id.ivPoster)
            val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
            val tvYear: TextView = itemView.findViewById(R.id.tvYear)
            val tvImdbRating: TextView = itemView.findViewById(R.id.tvImdbRating)
            val layoutProgress: LinearLayout = itemView.findViewById(R.id.layoutProgress)
            val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
            val tvProgressText: TextView = itemView.findViewById(R.id.tvProgressText)

            fun bind(item: Channel) {
                tvTitle.text = item.name
                tvYear.text = item.year?.toString() ?: ""

                val rating = item.imdbRating
                if (rating != null && rating > 0.0) {
                    tvImdbRating.visibility = View.VISIBLE
                    // The rating is shown with one decimal place, so 7.46 becomes 7.5. The default
                    // locale sets the decimal separator.
                    tvImdbRating.text = "⭐ ${String.format("%.1f", rating)}"
                } else {
                    tvImdbRating.visibility = View.GONE
                }

                // Resume progress is shown only past 5 s into items longer than a minute.
                val resumeState = preferencesManager.getResumePosition(item.url)
                val positionMs = resumeState.first
                val durationMs = resumeState.second
                if (positionMs > 5_000L && durationMs > 60_000L) {
                    // The position is multiplied by 100 before the integer division so the result
                    // isn't truncated to 0. For example, 90,000 ms of 3,600,000 ms gives 9,000,000
                    // / 3,600,000 = 2.
                    val progressPercent = ((positionMs * 100) / durationMs).toInt()
                    layoutProgress.visibility = View.VISIBLE
                    progressBar.progress = progressPercent
                    tvProgressText.text = "Kaldığın yer: %$progressPercent"
                } else {
                    layoutProgress.visibility = View.GONE
                }

                val posterSource = item.posterUrl ?: item.logoUrl
                // When the chosen source is empty the placeholder goes through Glide, which also
                // replaces a recycled card's poster and any load still pending for it.
                if (posterSource.isNotEmpty()) {
                    Glide.with(itemView.context)
                        .load(posterSource)
                        .apply(RequestOptions.bitmapTransform(RoundedCorners(12)))
                        .placeholder(R.drawable.poster_placeholder)
                        .error(R.drawable.poster_error)
                        .into(ivPoster)
                } else {
                    Glide.with(itemView.context).load(R.drawable.poster_placeholder).into(ivPoster)
                }
            }
        }
    }

    /**
     * Back finishes the activity and returns true, so the event goes no further. Other keys get
     * the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
