/*
 * Binds Channel objects into card rows of a RecyclerView, showing name, logo, a favorite marker
 * and a selection color, and forwards clicks and long clicks with the channel and its position to
 * two callbacks. Favorite status means the channel URL is in PreferencesManager.getFavorites(),
 * and it is read only once setPreferencesManager has been called; until then no row shows as
 * favorite. selectedPosition starts at -1, so no card is selected until setSelectedPosition runs,
 * and updateList resets it to -1. Each state change calls notifyDataSetChanged, and the focus
 * listener installed per bind enlarges and recolors a card, then restores it from the bind-time
 * favorite flag and the current selection.
 */
package com.garsanix.ataktv.channel;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.garsanix.ataktv.R;
import com.garsanix.ataktv.utils.PreferencesManager;
import com.bumptech.glide.b_2;
import com.bumptech.glide.j_2;
import com.bumptech.glide.l_2;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import androidx.core.content.ContextCompat;

import x3.x_2;

public final class ChannelAdapter extends RecyclerView.Adapter {
    private List<Channel> channels;
    private final Function2 onItemClick;
    private final Function2 onItemLongClick;
    /**
     * -1 means nothing selected, since no adapter position equals it.
     */
    private int selectedPosition;
    /**
     * Optional; while null every row is treated as not a favorite.
     */
    private PreferencesManager preferencesManager;

    public ChannelAdapter(List<Channel> channels, Function2 onItemClick, Function2 onItemLongClick) {
        super();
        Intrinsics.checkNotNullParameter(channels, "channels");
        Intrinsics.checkNotNullParameter(onItemClick, "onItemClick");
        Intrinsics.checkNotNullParameter(onItemLongClick, "onItemLongClick");
        this.channels = channels;
        this.onItemClick = onItemClick;
        this.onItemLongClick = onItemLongClick;
        this.selectedPosition = -1;
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((ChannelViewHolder) holder, position);
    }

    public final void refreshFavorites() {
        // Favorites are read only during binding, so rows show a changed favorites set only after
        // this rebinds all of them.
        notifyDataSetChanged();
    }

    public final void setPreferencesManager(PreferencesManager prefs) {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        this.preferencesManager = prefs;
    }

    public final void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public final void updateList(List<Channel> newChannels) {
        Intrinsics.checkNotNullParameter(newChannels, "newChannels");
        this.channels = newChannels;
        // An old index would point at an unrelated channel in the new list, so the selection is
        // cleared.
        this.selectedPosition = -1;
        notifyDataSetChanged();
    }

    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        Channel channel = channels.get(position);
        holder.bind(channel);
        // Local copy so the null check and the getFavorites call use the same reference.
        final PreferencesManager preferencesManager = this.preferencesManager;
        // Computed once per bind; the focus listener below restores the icon from this value, so a
        // favorites change without a rebind leaves the old state after focus loss.
        final boolean isFavorite = preferencesManager != null ? preferencesManager.getFavorites().contains(channel.getUrl()) : false;
        if (isFavorite) {
            // GONE also removes the icon's space from the layout.
            holder.getIvFavorite().setVisibility(View.VISIBLE);
            holder.getIvFavorite().setImageResource(R.drawable.ic_favorite);
        } else {
            holder.getIvFavorite().setVisibility(View.GONE);
        }
        // Only a non-empty logo URL is requested through Glide, with the x_2 transformation and
        // the ic_channel_placeholder drawable applied before loading into ivChannelLogo.
        if (channel.getLogoUrl().length() > 0) {
            l_2 requestManager = b_2.d(holder.itemView.getContext());
            String logoUrl = channel.getLogoUrl();
            j_2 requestBuilder = new j_2(requestManager.i, requestManager, Drawable.class, requestManager.j).A(logoUrl);
            x_2 transformation = new x_2();
            ((j_2) ((j_2) requestBuilder.a((g4.e_2) new g4.e_2().s(transformation, true)).j(R.drawable.ic_channel_placeholder)).e())
                    .y(holder.getIvChannelLogo());
        } else {
            // With an empty URL a request without the logo URL still targets ivChannelLogo, so
            // each bind ends with a Glide request on that view.
            b_2.d(holder.itemView.getContext()).n().y(holder.getIvChannelLogo());
        }
        // Both branches set the card color so a recycled card does not keep another row's
        // selection color.
        if (this.selectedPosition == position) {
            holder.getCardView().setCardBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.selected_channel_bg));
        } else {
            holder.getCardView().setCardBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.default_channel_bg));
        }
        // The click lambdas capture this bind's channel and position; a rebind after a list change
        // installs fresh ones.
        holder.itemView.setOnClickListener(view -> onItemClick.invoke(channel, position));
        holder.itemView.setOnLongClickListener(
                view -> {
                    onItemLongClick.invoke(channel, position);
                    // Returning true consumes the long press so the click listener does not also
                    // fire.
                    return true;
                }
        );
        // Enlarge and highlight the card while focused; restore selected or default look on focus loss.
        holder.itemView.setOnFocusChangeListener(
                (view, hasFocus) -> {
                    if (hasFocus) {
                        holder.getCardView().setCardBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.focused_channel_bg));
                        // Focused card uses elevation 20 and text size 14, against the 4 and 12
                        // restored on focus loss.
                        holder.getCardView().setCardElevation(20.0f);
                        holder.getTvChannelName().setTextColor(Color.WHITE);
                        holder.getTvChannelName().setTextSize(14.0f);
                        holder.getIvFavorite().setVisibility(View.VISIBLE);
                        // While focused the favorite icon is always shown, as the border variant,
                        // even for non-favorites.
                        holder.getIvFavorite().setImageResource(R.drawable.ic_favorite_border);
                    } else {
                        holder.getCardView().setCardElevation(4.0f);
                        holder.getTvChannelName().setTextSize(12.0f);
                        if (selectedPosition != position) {
                            holder.getCardView().setCardBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.default_channel_bg));
                        } else {
                            holder.getCardView().setCardBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.selected_channel_bg));
                        }

                        holder.getTvChannelName().setTextColor(Color.WHITE);
                        // On focus loss non-favorites go back to GONE, and favorites get
                        // ic_favorite again because focus replaced it with the border image.
                        holder.getIvFavorite().setVisibility(isFavorite ? View.VISIBLE : View.GONE);
                        if (isFavorite) {
                            holder.getIvFavorite().setImageResource(R.drawable.ic_favorite);
                        }
                    }
                }
        );
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new ChannelViewHolder(view);
    }

    public final class ChannelViewHolder extends RecyclerView.ViewHolder {
        private final CardView cardView;
        private final ImageView ivChannelLogo;
        private final ImageView ivFavorite;
        private final TextView tvChannelName;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            // The inflated root of item_channel must itself be a CardView, or this cast throws
            // ClassCastException.
            this.cardView = (CardView)itemView;
            View viewFindViewById = itemView.findViewById(R.id.ivChannelLogo);
            Intrinsics.checkNotNullExpressionValue(viewFindViewById, "itemView.findViewById(R.id.ivChannelLogo)");
            this.ivChannelLogo = (ImageView)viewFindViewById;
            View viewFindViewById2 = itemView.findViewById(R.id.tvChannelName);
            Intrinsics.checkNotNullExpressionValue(viewFindViewById2, "itemView.findViewById(R.id.tvChannelName)");
            this.tvChannelName = (TextView)viewFindViewById2;
            View viewFindViewById3 = itemView.findViewById(R.id.ivFavorite);
            Intrinsics.checkNotNullExpressionValue(viewFindViewById3, "itemView.findViewById(R.id.ivFavorite)");
            this.ivFavorite = (ImageView)viewFindViewById3;
        }

        /**
         * Sets only the name; logo, favorite icon and colors are applied by the adapter's
         * onBindViewHolder.
         */
        public final void bind(Channel channel) {
            Intrinsics.checkNotNullParameter(channel, "channel");
            this.tvChannelName.setText(channel.getName());
        }

        public final CardView getCardView() {
            return this.cardView;
        }

        public final ImageView getIvChannelLogo() {
            return this.ivChannelLogo;
        }

        public final ImageView getIvFavorite() {
            return this.ivFavorite;
        }

        public final TextView getTvChannelName() {
            return this.tvChannelName;
        }
    }
}
