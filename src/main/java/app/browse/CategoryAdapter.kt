/*
 * Shows categories as logo-and-name rows and tracks one selected index that follows both clicks
 * and focus moves. Callers replace the list with updateCategories, which resets selection to the
 * first row, or move the highlight with setSelectedPosition. Each bind draws a row through its
 * holder's updateSelection, where focus styling outranks selection styling. Each bind also wires
 * click and focus listeners that change selectedPosition and ask RecyclerView to redraw the old
 * and new rows. Redraws caused by focus are posted to the main thread, while redraws caused by
 * clicks happen at once.
 */
package app.browse

import com.garsanix.ataktv.R
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class CategoryAdapter(
    private var categories: List<CategoryWithLogo>,
    private val onCategoryClick: (CategoryWithLogo, Int) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {
    
    /**
     * Index of the highlighted row. It starts at 0, so the first row shows as selected before any
     * input, and it is reset to 0 whenever the list is replaced.
     */
    private var selectedPosition = 0
    /**
     * Main-thread handler used to defer redraw notices until the current call has returned.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    
    fun setSelectedPosition(position: Int) {
        // Negative indexes, indexes past the end, any index on an empty list and the index already
        // selected all return without a redraw.
        if (position < 0 || position >= categories.size) return
        val previousPosition = selectedPosition
        if (previousPosition == position) return
        
        // Example: with 5 categories and row 3 selected, calling with 1 sets the index to 1, and
        // the posted block redraws rows 3 and 1.
        selectedPosition = position
        // Posting runs both notices on a later main-loop pass, outside any layout or scroll pass
        // in progress, where RecyclerView refuses change notices. The bounds are checked again
        // because the list may have been replaced before the block runs.
        mainHandler.post {
            if (previousPosition >= 0 && previousPosition < categories.size) {
                notifyItemChanged(previousPosition)
            }
            if (position >= 0 && position < categories.size) {
                notifyItemChanged(position)
            }
        }
    }
    
    fun updateCategories(newCategories: List<CategoryWithLogo>) {
        categories = newCategories
        selectedPosition = 0
        // Notified at once: the item count changes with the list, so the notice can't wait.
        notifyDataSetChanged()
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_category, parent, false)
        return CategoryViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categories[position]
        holder.bind(category, position == selectedPosition)
        
        // A click moves selection to this row and redraws the old and new rows right away. It then
        // always reports the category and its bound position, even when that row was already
        // selected.
        holder.itemView.setOnClickListener {
            val previousPosition = selectedPosition
            if (previousPosition != position) {
                selectedPosition = position
                notifyItemChanged(previousPosition)
                notifyItemChanged(position)
            }
            onCategoryClick(category, position)
        }
        
        holder.itemView.setFocusable(true)
        holder.itemView.setFocusableInTouchMode(true)
        // Focus gain styles this row as focused at once and moves selection here; focus loss
        // restyles it as selected or unselected. The position used is the one captured when this
        // row was bound.
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                holder.updateSelection(true, position == selectedPosition)
                val previousPosition = selectedPosition
                if (previousPosition != position) {
                    selectedPosition = position
                    // Deferred the same way as in setSelectedPosition, so the notices don't fire
                    // from inside the focus callback.
                    mainHandler.post {
                        if (previousPosition >= 0 && previousPosition < categories.size) {
                            notifyItemChanged(previousPosition)
                        }
                        if (position >= 0 && position < categories.size) {
                            notifyItemChanged(position)
                        }
                    }
                }
            } else {
                holder.updateSelection(false, position == selectedPosition)
            }
        }
    }
    
    override fun getItemCount(): Int = categories.size
    
    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val logoView: ImageView = itemView.findViewById(R.id.ivCategoryLogo)
        private val nameView: TextView = itemView.findViewById(R.id.tvCategoryName)
        private val focusBorder: View = itemView.findViewById(R.id.categoryFocusBorder)
        
        /**
         * Sets the name, applies the unfocused look for the given selection state, and shows or
         * hides the logo.
         */
        fun bind(category: CategoryWithLogo, isSelected: Boolean) {
            nameView.text = category.name
            
            updateSelection(false, isSelected)
            
            // Load logo
            if (!category.logoUrl.isNullOrEmpty()) {
                // A null or empty logo URL hides the image with GONE, leaving only the name.
                // Otherwise Glide shows the system app icon while loading and on failure.
                logoView.visibility = View.VISIBLE
                Glide.with(itemView.context)
                    .load(category.logoUrl)
                    .apply(
                        com.bumptech.glide.request.RequestOptions()
                            .centerInside()
                    )
                    .placeholder(android.R.drawable.sym_def_app_icon)
                    .error(android.R.drawable.sym_def_app_icon)
                    .into(logoView)
            } else {
                logoView.visibility = View.GONE
            }
        }
        
        /**
         * Focus wins over selection and adds the border and an elevation of 15. Selected-only
         * keeps the bold yellow text without the border, and anything else gets gray normal text.
         * Both unfocused looks set elevation back to 0, so a recycled view loses earlier focus
         * styling.
         */
        fun updateSelection(isFocused: Boolean, isSelected: Boolean) {
            when {
                isFocused -> {
                    nameView.setTextColor(Color.parseColor("#FFD700")) // Yellow for focus
                    nameView.setTypeface(null, android.graphics.Typeface.BOLD)
                    focusBorder.visibility = View.VISIBLE
                    itemView.elevation = 15f
                }
                isSelected -> {
                    nameView.setTextColor(Color.parseColor("#FFD700")) // Yellow for selected
                    nameView.setTypeface(null, android.graphics.Typeface.BOLD)
                    focusBorder.visibility = View.GONE
                    itemView.elevation = 0f
                }
                else -> {
                    nameView.setTextColor(Color.parseColor("#CCCCCC")) // Gray for unselected
                    nameView.setTypeface(null, android.graphics.Typeface.NORMAL)
                    focusBorder.visibility = View.GONE
                    itemView.elevation = 0f
                }
            }
        }
    }
}
