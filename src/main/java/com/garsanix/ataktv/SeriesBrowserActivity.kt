/*
 * Loads series categories from SeriesRepository into a side list and shows the chosen category's
 * series in a five-column poster grid. Clicking a poster fetches the full series and passes it as
 * Gson JSON to EpisodeListActivity. currentCategory links these steps: it lets late results be
 * discarded and supplies the detail URL when a series is opened. All loading runs in
 * lifecycleScope and shares one progress bar.
 */
package com.garsanix.ataktv

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.browse.CategoryAdapter
import app.browse.CategoryWithLogo
import com.bumptech.glide.Glide
import com.garsanix.ataktv.data.CategoryIndex
import com.garsanix.ataktv.data.SeriesItem
import com.garsanix.ataktv.data.SeriesRepository
import com.garsanix.ataktv.databinding.ItemSeriesPosterBinding
import com.google.gson.Gson
import kotlinx.coroutines.launch

/**
 * Series categories (TÜMÜ first) beside a poster grid; a chosen series opens its episode list.
 */
class SeriesBrowserActivity : AppCompatActivity() {

    private lateinit var rvCategories: RecyclerView
    private lateinit var rvSeries: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView

    private lateinit var repository: SeriesRepository
    private lateinit var categoryAdapter: CategoryAdapter
    private val seriesAdapter = SeriesAdapter()
    /**
     * This is set before each load starts, so it names the latest request even while an earlier
     * request is still running.
     */
    private var currentCategory: CategoryIndex? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_browser)

        rvCategories = findViewById(R.id.rvCategories)
        rvSeries = findViewById(R.id.rvSeries)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)
        repository = SeriesRepository(this)

        // Each row carries its CategoryIndex as originalCategory, which is cast back here.
        categoryAdapter = CategoryAdapter(emptyList()) { category, _ ->
            loadSeries(category.originalCategory as CategoryIndex)
        }
        rvCategories.layoutManager = LinearLayoutManager(this)
        rvCategories.adapter = categoryAdapter
        rvSeries.layoutManager = GridLayoutManager(this, 5)
        rvSeries.adapter = seriesAdapter

        loadCategories()
    }

    private fun loadCategories() {
        progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            val categories = repository.getCategories()
            categoryAdapter.updateCategories(categories.map { CategoryWithLogo(it.name, it.logoUrl, it) })
            // With no categories, the progress bar is hidden here, because loadSeries never runs
            // to hide it.
            if (categories.isEmpty()) {
                progressBar.visibility = View.GONE
                tvEmpty.visibility = View.VISIBLE
            } else {
                // The first category loads and its row takes focus without a click.
                loadSeries(categories.first())
                rvCategories.post { rvCategories.getChildAt(0)?.requestFocus() }
            }
        }
    }

    // TÜMÜ has no index of its own: it lists every category's series.
    private fun loadSeries(category: CategoryIndex) {
        currentCategory = category
        progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            // An empty indexUrl is what marks TÜMÜ.
            val series = if (category.indexUrl.isEmpty()) repository.getAllSeries() else repository.getSeriesList(category.indexUrl)
            // A slower answer for a category the user has already left is dropped.
            if (currentCategory != category) return@launch
            progressBar.visibility = View.GONE
            tvEmpty.visibility = if (series.isEmpty()) View.VISIBLE else View.GONE
            seriesAdapter.updateList(series)
        }
    }

    private fun openSeries(item: SeriesItem) {
        // The detail URL is empty under TÜMÜ, and also when no category has been chosen yet.
        val detailUrl = currentCategory?.detailUrl ?: ""
        progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            // Under TÜMÜ (no detailUrl) the repository looks for the series in every category.
            val series = repository.getSeriesDetail(detailUrl, item.id)
            progressBar.visibility = View.GONE
            // A null result shows a toast and leaves this screen open.
            if (series != null) {
                startActivity(Intent(this@SeriesBrowserActivity, EpisodeListActivity::class.java).apply {
                    // EpisodeListActivity reads this under series_json, so the key and the Gson
                    // shape must match what it parses.
                    putExtra("series_json", Gson().toJson(series))
                })
            } else {
                Toast.makeText(this@SeriesBrowserActivity, "Dizi detayları yüklenemedi", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * inner lets the adapter call openSeries and use the activity's layoutInflater.
     */
    inner class SeriesAdapter : RecyclerView.Adapter<SeriesAdapter.SeriesViewHolder>() {

        private var items: List<SeriesItem> = emptyList()

        fun updateList(newItems: List<SeriesItem>) {
            items = newItems
            // Every replacement redraws the whole grid.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeriesViewHolder =
            SeriesViewHolder(ItemSeriesPosterBinding.inflate(layoutInflater, parent, false))

        override fun onBindViewHolder(holder: SeriesViewHolder, position: Int) {
            val item = items[position]
            val binding = holder.binding
            binding.tvTitle.text = item.name
            // The index gives only id, name and poster.
            binding.tvYear.visibility = View.GONE
            binding.tvRating.visibility = View.GONE
            Glide.with(binding.ivPoster)
                .load(item.poster)
                .placeholder(R.drawable.poster_placeholder)
                .error(R.drawable.poster_error)
                .into(binding.ivPoster)
            // The listeners are reset on each bind, so a recycled poster always opens the item
            // currently bound to it.
            binding.root.setOnClickListener { openSeries(item) }
            binding.root.setOnFocusChangeListener { _, hasFocus ->
                binding.focusBorder.visibility = if (hasFocus) View.VISIBLE else View.GONE
            }
        }

        override fun getItemCount(): Int = items.size

        inner class SeriesViewHolder(val binding: ItemSeriesPosterBinding) : RecyclerView.ViewHolder(binding.root)
    }
}
