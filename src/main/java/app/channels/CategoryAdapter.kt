/*
 * Binds a list of category strings to rows inflated from item_category, draws one row as selected,
 * and reports taps through onCategoryClick with the category and its index. The selection is a
 * single index that starts at 0, so the first category is highlighted before any tap, and it is
 * reset to 0 whenever the list is replaced. Both setters rebind every row with
 * notifyDataSetChanged. Keyboard or remote focus gives the focused row the selected look, and on
 * focus loss the default look comes back unless that row is the selected one.
 */
package app.channels

import com.garsanix.ataktv.R
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class CategoryAdapter(
    private var categories: List<String>,
    private val onCategoryClick: (String, Int) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    /**
     * Only compared for equality in onBindViewHolder and is not range-checked, so a value outside
     * 0 until categories.size highlights no row.
     */
    private var selectedPosition = 0
    
    class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvCategory: TextView = itemView.findViewById(R.id.tvCategory)
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_category, parent, false)
        return CategoryViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categories[position]
        holder.tvCategory.text = category
        
        // Set selected state
        if (selectedPosition == position) {
            holder.itemView.setBackgroundResource(R.drawable.item_background_selected)
            holder.tvCategory.setTextColor(holder.itemView.context.getColor(android.R.color.white))
        } else {
            holder.itemView.setBackgroundResource(R.drawable.item_background)
            holder.tvCategory.setTextColor(holder.itemView.context.getColor(android.R.color.darker_gray))
        }
        
        // Handle click
        holder.itemView.setOnClickListener {
            // position is the adapter index at bind time; tapping does not move the highlight by
            // itself, so the caller must call setSelectedPosition for that.
            onCategoryClick(category, position)
        }
        
        // Handle focus change
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                holder.itemView.setBackgroundResource(R.drawable.item_background_selected)
                holder.tvCategory.setTextColor(holder.itemView.context.getColor(android.R.color.white))
            } else if (selectedPosition != position) {
                // Reached only on focus loss; the selected row keeps its highlight so focus moving
                // away does not erase the selection.
                holder.itemView.setBackgroundResource(R.drawable.item_background)
                holder.tvCategory.setTextColor(holder.itemView.context.getColor(android.R.color.darker_gray))
            }
        }
    }
    
    override fun getItemCount(): Int = categories.size
    
    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        // Rebinds all rows because both the old and the new selected row need their styling
        // redrawn.
        notifyDataSetChanged()
    }
    
    fun updateCategories(newCategories: List<String>) {
        categories = newCategories
        // Index 0 refers to the new list, so a replaced list always starts with its first category
        // highlighted.
        selectedPosition = 0
        notifyDataSetChanged()
    }
}
