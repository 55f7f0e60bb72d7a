/*
 * Renders channels into item_channel rows that show a one-based number, the name, a logo loaded
 * through Glide, and a heart when the channel's url is in the favorites set. The selection is one
 * index, where -1 means no row; it starts at -1 and returns to -1 on updateChannels. Each public
 * setter rebinds every row with notifyDataSetChanged. Taps pass the channel and its index to
 * onChannelClick without changing the selection, so the caller decides whether to call
 * setSelectedPosition. Focus gives the focused row the selected styling, and on focus loss the
 * default styling returns unless that row is selected.
 */
package app.channels

import com.garsanix.ataktv.R
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView adapter for channels
 */
class ChannelAdapter(
    private var channels: List<Channel>,
    private val onChannelClick: (Channel, Int) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>() {

    /**
     * -1 matches no adapter position, so no row is highlighted until setSelectedPosition is
     * called.
     */
    private var selectedPosition = -1
    /**
     * Keyed by Channel.url rather than name, so two channels with the same url show the same heart
     * state; it stays empty until setFavorites is called.
     */
    private var favorites: Set<String> = emptySet()

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }
    
    fun setFavorites(favs: Set<String>) {
        favorites = favs
        notifyDataSetChanged()
    }
    
    /**
     * Rebinds every row against the favorites set already held, without replacing it.
     */
    fun refreshFavorites() {
        notifyDataSetChanged()
    }
    
    class ChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvChannelNumber: TextView = itemView.findViewById(R.id.tvChannelNumber)
        val ivChannelLogo: ImageView = itemView.findViewById(R.id.ivChannelLogo)
        val tvChannelName: TextView = itemView.findViewById(R.id.tvChannelName)
        val ivFavorite: ImageView = itemView.findViewById(R.id.ivFavorite)
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel, parent, false)
        return ChannelViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val channel = channels[position]
        // Checked once per bind; the focus listener below reuses this captured value, so a
        // favorites change appears only after the next rebind.
        val isFav = favorites.contains(channel.url)

        holder.tvChannelName.text = channel.name
        // Derived from list order, not from any Channel field: position 0 shows "1", and position
        // 9 shows "10".
        holder.tvChannelNumber.text = (position + 1).toString()
        
        // Show channel logo if available
        if (channel.logoUrl.isNotEmpty()) {
            // RoundedCorners(8) rounds the logo corners by 8 pixels, and the same drawable serves
            // as the placeholder while loading and the fallback on error.
            com.bumptech.glide.Glide.with(holder.itemView.context)
                .load(channel.logoUrl)
                .apply(com.bumptech.glide.request.RequestOptions.bitmapTransform(com.bumptech.glide.load.resource.bitmap.RoundedCorners(8)))
                .placeholder(R.drawable.ic_channel_new)
                .error(R.drawable.ic_channel_new)
                .into(holder.ivChannelLogo)
        } else {
             // Loading the default icon through Glide, rather than setting it directly, replaces
             // any request still pending on a recycled holder, so an earlier channel's logo cannot
             // land in this row.
             com.bumptech.glide.Glide.with(holder.itemView.context)
                .load(R.drawable.ic_channel_new)
                .into(holder.ivChannelLogo)
        }
        
        if (isFav) {
            holder.ivFavorite.visibility = View.VISIBLE
            holder.ivFavorite.setImageResource(R.drawable.ic_heart)
        } else {
            // GONE rather than INVISIBLE, so a non-favorite row takes no space for the heart.
            holder.ivFavorite.visibility = View.GONE
        }
        
        if (selectedPosition == position) {
            // Selected state
            holder.itemView.setBackgroundResource(R.drawable.item_background_selected)
            holder.tvChannelName.setTextColor(ContextCompat.getColor(holder.itemView.context, android.R.color.white))
            // A selected number uses editext_bg text and a 2-pixel stroke in that colour;
            // unselected rows get gray text and a 1-pixel gray stroke.
            holder.tvChannelNumber.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.editext_bg))
            holder.tvChannelNumber.background = ContextCompat.getDrawable(holder.itemView.context, R.drawable.circle_background)
            (holder.tvChannelNumber.background as? GradientDrawable)?.setStroke(2, ContextCompat.getColor(holder.itemView.context, R.color.editext_bg))
        } else {
            // Default state (not selected)
            holder.itemView.setBackgroundResource(R.drawable.item_background)
            holder.tvChannelName.setTextColor(ContextCompat.getColor(holder.itemView.context, android.R.color.darker_gray))
            holder.tvChannelNumber.setTextColor(ContextCompat.getColor(holder.itemView.context, android.R.color.darker_gray))
            holder.tvChannelNumber.background = ContextCompat.getDrawable(holder.itemView.context, R.drawable.circle_background)
            (holder.tvChannelNumber.background as? GradientDrawable)?.setStroke(1, ContextCompat.getColor(holder.itemView.context, android.R.color.darker_gray))
        }
        
        // Handle click
        holder.itemView.setOnClickListener {
            // Selection is not changed here; the highlight moves only when the caller calls
            // setSelectedPosition.
            onChannelClick(channel, position)
        }
        
        // Handle focus change
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                holder.itemView.setBackgroundResource(R.drawable.item_background_selected)
                holder.tvChannelName.setTextColor(ContextCompat.getColor(holder.itemView.context, android.R.color.white))
                holder.tvChannelNumber.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.editext_bg))
                holder.tvChannelNumber.background = ContextCompat.getDrawable(holder.itemView.context, R.drawable.circle_background)
                (holder.tvChannelNumber.background as? GradientDrawable)?.setStroke(2, ContextCompat.getColor(holder.itemView.context, R.color.editext_bg))
                // Reapplies the heart from isFav as captured at bind time, so focus never shows a
                // favorites change made after binding.
                holder.ivFavorite.visibility = if (isFav) View.VISIBLE else View.GONE
            } else if (selectedPosition != position) {
                // Reached only on focus loss for a row that is not selected; the selected row
                // keeps its styling when focus leaves it.
                holder.itemView.setBackgroundResource(R.drawable.item_background)
                holder.tvChannelName.setTextColor(ContextCompat.getColor(holder.itemView.context, android.R.color.darker_gray))
                holder.tvChannelNumber.setTextColor(ContextCompat.getColor(holder.itemView.context, android.R.color.darker_gray))
                holder.tvChannelNumber.background = ContextCompat.getDrawable(holder.itemView.context, R.drawable.circle_background)
                (holder.tvChannelNumber.background as? GradientDrawable)?.setStroke(1, ContextCompat.getColor(holder.itemView.context, android.R.color.darker_gray))
                holder.ivFavorite.visibility = if (isFav) View.VISIBLE else View.GONE
            }
        }
    }
    
    override fun getItemCount(): Int = channels.size
    
    fun updateChannels(newChannels: List<Channel>) {
        channels = newChannels
        // Old indices do not refer to the new list, so the selection is cleared rather than
        // carried over to an unrelated channel.
        selectedPosition = -1
        notifyDataSetChanged()
    }
}
