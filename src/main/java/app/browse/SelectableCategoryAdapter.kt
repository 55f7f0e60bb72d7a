package app.browse

import com.garsanix.ataktv.R
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Un adaptador de categorías que gestiona el foco y la selección visual.
 */
class SelectableCategoryAdapter(
    private var categories: List<String>,
    private val onCategoryClick: (String, Int) -> Unit
) : RecyclerView.Adapter<SelectableCategoryAdapter.SelectableCategoryViewHolder>() {

    // Posición que está actualmente seleccionada
    private var selectedPosition: Int = 0
    
    // Handler para ejecutar actualizaciones en el hilo principal
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectableCategoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.selectable_category_item, parent, false)
        return SelectableCategoryViewHolder(view)
    }

    override fun getItemCount(): Int = categories.size

    /**
     * Establece la posición seleccionada manualmente desde fuera
     */
    fun setSelectedPosition(position: Int) {
        // Out-of-range positions and the current selection are ignored. With 5 categories, -1 or 5
        // does nothing.
        if (position >= 0 && position < categories.size) {
            val oldPosition = selectedPosition
            if (oldPosition != position) {
                selectedPosition = position
                // Notificar en el hilo principal mediante el handler
                handler.post {
                    // Bounds are rechecked because updateCategories may have replaced the list
                    // before this runnable runs.
                    if (oldPosition >= 0 && oldPosition < categories.size) {
                        notifyItemChanged(oldPosition)
                    }
                    if (position >= 0 && position < categories.size) {
                        notifyItemChanged(position)
                    }
                }
            }
        }
    }
    
    /**
     * Actualiza la lista de categorías
     */
    fun updateCategories(newCategories: List<String>) {
        categories = newCategories
        // The selection resets to 0 even for an empty list; then no row matches and nothing is
        // highlighted.
        selectedPosition = 0  // Resetear selección a la primera categoría
        // A full refresh is needed because the new list may differ in size and content. It runs at
        // once: the item count changes with the list, so the notice can't wait.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: SelectableCategoryViewHolder, position: Int) {
        val category = categories[position]
        
        // Binding de datos y estado seleccionado
        holder.bind(category, position == selectedPosition)
        
        // Clic listener
        holder.itemView.setOnClickListener {
            // Actualizar selección
            val oldPosition = selectedPosition
            // Notifies directly, not through the handler, since this runs from a click outside
            // layout.
            if (oldPosition != position) {
                selectedPosition = position
                notifyItemChanged(oldPosition)
                notifyItemChanged(selectedPosition)
            }
            
            // Notificar al listener externo
            onCategoryClick(category, position)
        }
        
        // Manejar foco
        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                // Cuando recibe el foco, actualizar el estado del ViewHolder
                holder.updateSelection(true, position == selectedPosition)
                
                // Asegurarse que solo este elemento esté seleccionado
                if (selectedPosition != position) {
                    // Focusing a row also selects it, so D-pad movement carries the highlight.
                    // onCategoryClick is not called on focus.
                    val oldPosition = selectedPosition
                    selectedPosition = position
                    // Notificar en el hilo principal mediante el handler
                    handler.post {
                        if (oldPosition >= 0 && oldPosition < categories.size) {
                            notifyItemChanged(oldPosition)
                        }
                        if (position >= 0 && position < categories.size) {
                            notifyItemChanged(position)
                        }
                    }
                }
            } else {
                // Cuando pierde el foco, actualizar estado pero mantener selección visual
                holder.updateSelection(false, position == selectedPosition)
            }
        }
        
        // Asegurar que todos los elementos sean focusables
        holder.itemView.isFocusable = true
        // Set on every bind so each recycled row can take D-pad focus.
        holder.itemView.isFocusableInTouchMode = true
    }

    /**
     * ViewHolder especializado que maneja su propio estado visual
     */
    inner class SelectableCategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvCategoryName: TextView = itemView.findViewById(R.id.tvCategoryName)
        
        /**
         * Vincula los datos y actualiza la apariencia según el estado
         */
        fun bind(category: String, isSelected: Boolean) {
            tvCategoryName.text = category
            // bind always draws the unfocused state. A focused row that is rebound still looks
            // right, because focused and selected styles match.
            updateSelection(false, isSelected)
        }
        
        /**
         * Actualiza la apariencia según los estados de selección y foco
         */
        fun updateSelection(hasFocus: Boolean, isSelected: Boolean) {
            // Focus is checked first. Focused and selected rows currently share gold bold text on
            // #2A2A2A.
            when {
                hasFocus -> {
                    // Prioridad máxima: tiene foco
                    tvCategoryName.setTextColor(Color.parseColor("#FFD700"))
                    tvCategoryName.setBackgroundColor(Color.parseColor("#2A2A2A"))
                    tvCategoryName.setTypeface(null, Typeface.BOLD)
                }
                isSelected -> {
                    // Segunda prioridad: está seleccionado visualmente
                    tvCategoryName.setTextColor(Color.parseColor("#FFD700"))
                    tvCategoryName.setBackgroundColor(Color.parseColor("#2A2A2A"))
                    tvCategoryName.setTypeface(null, Typeface.BOLD)
                }
                else -> {
                    // Estado normal (ni seleccionado ni con foco)
                    tvCategoryName.setTextColor(Color.parseColor("#CCCCCC"))
                    tvCategoryName.setBackgroundColor(Color.TRANSPARENT)
                    tvCategoryName.setTypeface(null, Typeface.NORMAL)
                }
            }
        }
    }
}
