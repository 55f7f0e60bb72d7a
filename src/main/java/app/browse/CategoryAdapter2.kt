package app.browse

import com.garsanix.ataktv.R
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter per le categorie del browse che avvisa tramite callback quando un elemento viene selezionato.
 */
class CategoryAdapter2(
    private val categories: List<String>,
    private val onCategoryClick: (String) -> Unit
) : RecyclerView.Adapter<CategoryAdapter2.CategoryViewHolder>() {

    // Variable para rastrear la categoría seleccionada actualmente
    private var selectedPosition: Int = 0
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.category_item, parent, false)
        return CategoryViewHolder(view)
    }

    override fun getItemCount(): Int = categories.size
    
    // Método para actualizar la categoría seleccionada desde el exterior
    fun setSelectedPosition(position: Int) {
        val oldPosition = selectedPosition
        selectedPosition = position
        // Both the old and the new row are rebound so only one row keeps the highlight. If
        // position equals the old one, that row is simply rebound twice.
        notifyItemChanged(oldPosition)  // Actualizar el item anterior (quitar resaltado)
        notifyItemChanged(selectedPosition)  // Actualizar el nuevo item (poner resaltado)
    }

    /**
     * selectedPosition starts at 0, so the first row is highlighted before any click. With an
     * empty list, no row is highlighted.
     */
    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categories[position]
        
        // Establecer el texto de la categoría
        holder.tvCategoryName.text = category
        
        // Activar resaltado si la categoría está seleccionada
        if (position == selectedPosition) {
            holder.itemView.isSelected = true
            holder.tvCategoryName.setTextColor(Color.parseColor("#FFD700"))
            holder.itemView.setBackgroundColor(Color.parseColor("#4A4A6A"))
        } else {
            // No resaltar categorías cuando no está seleccionada
            holder.itemView.isSelected = false
            holder.tvCategoryName.setTextColor(Color.WHITE)
            holder.itemView.setBackgroundColor(Color.TRANSPARENT)
        }
        
        // Añadir comportamiento de foco mejorado
        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                // Aplicar efecto de foco manteniendo la selección
                view.setBackgroundResource(R.drawable.card_focus_overlay)
                // A focused row gets the same gold text as the selected row, even when it is not
                // selected.
                holder.tvCategoryName.setTextColor(Color.parseColor("#FFD700"))
                
                // Añadir la transición y hacer que sea más ligera
                view.animate().scaleX(1.02f).scaleY(1.02f).setDuration(100).start()
            } else {
                // Quitar el efecto de foco manteniendo la selección actual
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start()
                
                // The focus overlay replaced the background, so losing focus restores the selected
                // or plain look. selectedPosition is read when focus leaves, so a click made while
                // focused is reflected.
                if (position == selectedPosition) {
                    view.setBackgroundColor(Color.parseColor("#4A4A6A"))
                    holder.tvCategoryName.setTextColor(Color.parseColor("#FFD700"))
                } else {
                    view.setBackgroundColor(Color.TRANSPARENT)
                    holder.tvCategoryName.setTextColor(Color.WHITE)
                }
            }
        }
        
        // Configurar el listener de clic
        holder.itemView.setOnClickListener {
            // Actualizar la categoría seleccionada
            setSelectedPosition(position)
            
            // Llamar al callback de clic original
            onCategoryClick(category)
        }
    }

    /**
     * The text view is looked up once per holder, not on every bind.
     */
    class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvCategoryName: TextView = itemView.findViewById(R.id.tvCategoryName)
    }
}
