/*
 * Shows a fixed list of SourceItem entries as focusable rows, each with a name and a logo loaded
 * by Glide, and hands the chosen item to a callback on click. The list is read by index and never
 * replaced, so its size stays the item count. Focus changes scale each row up slightly and back.
 */
package app.browse

import com.garsanix.ataktv.R
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class SourceAdapter(
    private val sources: List<SourceItem>,
    private val onSourceSelected: (SourceItem) -> Unit
) : RecyclerView.Adapter<SourceAdapter.SourceViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SourceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.source_item, parent, false)
        
        // Both flags are set so rows can take focus through key navigation as well as in touch
        // mode, which the focus listener bound later relies on.
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        
        return SourceViewHolder(view)
    }

    override fun getItemCount(): Int = sources.size

    override fun onBindViewHolder(holder: SourceViewHolder, position: Int) {
        val source = sources[position]
        holder.tvSourceName.text = source.name
        
        // Cargar el logo de la fuente con Glide
        Glide.with(holder.itemView.context)
            .load(source.logoUrl)
            .placeholder(R.drawable.no_thumbnail)
            .error(R.drawable.no_thumbnail)
            .skipMemoryCache(false)
            .into(holder.ivSourceLogo)
        
        // The listener is set again on each bind, so a recycled view drops the previous row's
        // handler; scale goes to 1.02 and back over 80 ms.
        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.animate().scaleX(1.02f).scaleY(1.02f).setDuration(80).start()
            } else {
                view.animate().scaleX(1f).scaleY(1f).setDuration(80).start()
            }
        }
        
        holder.itemView.setOnClickListener {
            onSourceSelected(source)
        }
    }

    class SourceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivSourceLogo: ImageView = itemView.findViewById(R.id.ivSourceLogo)
        val tvSourceName: TextView = itemView.findViewById(R.id.tvSourceName)
    }
}
