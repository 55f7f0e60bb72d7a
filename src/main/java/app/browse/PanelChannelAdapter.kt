/*
 * Lists channels as logo-and-name tiles and keeps one selected index, where -1 means none. The
 * selected tile is drawn enlarged with a glow background. When a tile gains focus it becomes the
 * selected one and the previous and new tiles are redrawn, so the highlight follows the cursor and
 * stays on the last focused tile after focus leaves. Clicks only report the channel and leave
 * selection unchanged.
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

class PanelChannelAdapter(
    private var channels: List<PanelChannel>,
    private val onItemClick: (PanelChannel) -> Unit
) : RecyclerView.Adapter<PanelChannelAdapter.PanelChannelViewHolder>() {

    /**
     * -1 means nothing is selected, so no tile is highlighted until focus or setSelectedPosition
     * picks one.
     */
    private var selectedPosition: Int = -1

    /**
     * Only the rows involved are redrawn: moving from 2 to 4 redraws 2 and 4, and passing -1
     * redraws just the old row, clearing its highlight.
     */
    fun setSelectedPosition(position: Int) {
        val prev = selectedPosition
        selectedPosition = position
        if (prev != -1) notifyItemChanged(prev)
        if (selectedPosition != -1) notifyItemChanged(selectedPosition)
    }

    /**
     * Replaces the whole list but keeps selectedPosition, so the same index stays highlighted in
     * the new data.
     */
    fun updateData(newChannels: List<PanelChannel>) {
        this.channels = newChannels
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PanelChannelViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_panel_channel, parent, false)
        return PanelChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: PanelChannelViewHolder, position: Int) {
        val channel = channels[position]
        holder.tvChannelName.text = channel.name
        
        // Glide's into() replaces any earlier request for this ImageView. CenterCrop runs before
        // the 8-pixel corner rounding, and the test poster shows while loading and on error.
        Glide.with(holder.itemView.context)
            .load(channel.logoUrl)
            .apply(
                com.bumptech.glide.request.RequestOptions()
                    .transform(
                        com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                        com.bumptech.glide.load.resource.bitmap.RoundedCorners(8)
                    )
            )
            .placeholder(R.drawable.test_poster)
            .error(R.drawable.test_poster)
            .skipMemoryCache(false)
            .into(holder.ivChannelLogo)

        // The bound state is applied without animation, and resource 0 removes the background.
        if (position == selectedPosition) {
            holder.itemView.isSelected = true
            holder.itemView.scaleX = 1.08f
            holder.itemView.scaleY = 1.08f
            holder.itemView.setBackgroundResource(R.drawable.ui_playing_glow)
        } else {
            holder.itemView.isSelected = false
            holder.itemView.scaleX = 1.0f
            holder.itemView.scaleY = 1.0f
            holder.itemView.setBackgroundResource(0)
        }

        // On focus the tile grows over 80 ms, takes the glow and becomes the selected row, with
        // the notices sent directly. On blur only a tile that isn't selected shrinks back, so the
        // selected tile keeps its scale and glow.
        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.animate().scaleX(1.08f).scaleY(1.08f).setDuration(80).start()
                view.setBackgroundResource(R.drawable.ui_playing_glow)
                // Keep selection persistent when focused
                val prev = selectedPosition
                if (prev != position) {
                    selectedPosition = position
                    if (prev != -1) notifyItemChanged(prev)
                    notifyItemChanged(position)
                }
            } else {
                // If not selected, shrink and remove background
                if (position != selectedPosition) {
                    view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(80).start()
                    view.setBackgroundResource(0)
                }
            }
        }

        holder.itemView.setOnClickListener {
            onItemClick(channel)
        }
    }

    override fun getItemCount(): Int = channels.size

    class PanelChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivChannelLogo: ImageView = itemView.findViewById(R.id.ivPanelChannelLogo)
        val tvChannelName: TextView = itemView.findViewById(R.id.tvPanelChannelName)
    }
}
