/*
 * Shows featured items in one of two looks fixed at construction: layoutStyle 1 inflates the logo
 * layout, and any other value inflates the poster layout. The item list can't be replaced after
 * creation, so only the selected index changes. setSelectedPosition changes it and redraws the old
 * and new rows, so bind can animate them between normal and enlarged states. Clicks pass the item
 * to the callback without touching selection.
 */
package app.browse

import com.garsanix.ataktv.R
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class PosterAdapter(
    private val items: List<FeaturedContent>,
    private val layoutStyle: Int, // 1 = logo layout, otherwise poster layout
    private val onItemClick: (FeaturedContent) -> Unit
) : RecyclerView.Adapter<PosterAdapter.PosterViewHolder>() {

    /**
     * Starts at -1, so every row binds as unselected until setSelectedPosition is called.
     */
    private var selectedPosition: Int = -1

    /**
     * Redraws the previously and newly selected rows, and each rebind then animates its own scale
     * and background.
     */
    fun setSelectedPosition(position: Int) {
        val prev = selectedPosition
        selectedPosition = position
        notifyItemChanged(prev)
        notifyItemChanged(selectedPosition)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PosterViewHolder {
        // Example: layoutStyle 2 falls to the else branch and inflates item_featured_menu. The
        // same value goes to each holder so that bind picks the matching views.
        val layoutId = when (layoutStyle) {
            1 -> R.layout.item_featured_logo
            else -> R.layout.item_featured_menu
        }
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return PosterViewHolder(view, layoutStyle)
    }

    override fun onBindViewHolder(holder: PosterViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item, position == selectedPosition)
        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    override fun getItemCount(): Int = items.size

    class PosterViewHolder(itemView: View, private val layoutType: Int) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are nullable because findViewById returns null for ids a layout lacks. Each is
         * used through a safe call, so a missing view is simply skipped.
         */
        private val imgPoster: ImageView? = itemView.findViewById(R.id.imgPoster)
        private val imgLogo: ImageView? = itemView.findViewById(R.id.imgLogo)
        private val txtTitle: TextView? = itemView.findViewById(R.id.txtTitle)
        private val layoutTitle: LinearLayout? = itemView.findViewById(R.id.layoutTitle)

        /**
         * Rows are made focusable here, but focus alone never changes selectedPosition, because
         * this adapter sets no focus listener.
         */
        init {
            itemView.isFocusable = true
            itemView.isFocusableInTouchMode = true
        }

        fun bind(item: FeaturedContent, isSelected: Boolean) {
            // The logo layout draws into imgLogo and the poster layout into imgPoster; both load
            // posterUrl.
            val targetImage = if (layoutType == 1) imgLogo else imgPoster

            txtTitle?.text = item.title

            if (layoutType == 1) {
                // Logo layout
                targetImage?.let {
                    Glide.with(itemView.context)
                        .load(item.posterUrl)
                        .placeholder(R.drawable.test_poster)
                        .error(R.drawable.test_poster)
                        .into(it)
                }

                // Scale is animated over 150 ms from whatever scale the recycled view had, ending
                // at 1.12 when selected and 1 otherwise.
                if (isSelected) {
                    itemView.animate()
                        .scaleX(1.12f)
                        .scaleY(1.12f)
                        .setDuration(150)
                        .start()
                    itemView.setBackgroundResource(R.drawable.featured_item_selected_bg)
                } else {
                    itemView.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(150)
                        .start()
                    itemView.setBackgroundResource(android.R.color.transparent)
                }
            } else {
                // Poster layout
                layoutTitle?.visibility = if (isSelected) View.VISIBLE else View.GONE
                
                // In the poster layout the title row shows only on the selected item, and images
                // are center-cropped with 14-pixel rounded corners.
                targetImage?.let {
                    Glide.with(itemView.context)
                        .load(item.posterUrl)
                        .apply(
                            com.bumptech.glide.request.RequestOptions()
                                .transform(com.bumptech.glide.load.resource.bitmap.CenterCrop(), com.bumptech.glide.load.resource.bitmap.RoundedCorners(14))
                        )
                        .placeholder(R.drawable.test_poster)
                        .error(R.drawable.test_poster)
                        .into(it)
                }

                // Selected posters grow to 1.1 with the highlight background. Others return to 1
                // over ui_item_glass_bg rather than a transparent background.
                if (isSelected) {
                    itemView.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start()
                    itemView.setBackgroundResource(R.drawable.ui_highlight)
                } else {
                    itemView.animate().scaleX(1f).scaleY(1f).setDuration(150).start()
                    itemView.setBackgroundResource(R.drawable.ui_item_glass_bg)
                }
            }
        }
    }
}
