/*
 * Renders channels as numbered menu rows with logo, name and favorite marker, and passes row
 * clicks with the channel and its position to onChannelClick. Favorites are a set of channel URLs
 * held in the adapter, initialized from q_2.i and replaced through setFavorites, which rebinds all
 * rows. selectedPosition starts at -1 and updateChannels resets it to -1. The selected row and a
 * focused row share one highlighted style, while other rows use a gray style. Focus listeners
 * installed during binding switch between these styles, reading the current selection when focus
 * leaves and the favorite flag captured at bind time.
 */
package com.garsanix.ataktv.channel;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsanix.ataktv.R;
import com.bumptech.glide.b_2;
import com.bumptech.glide.j_2;
import com.bumptech.glide.l_2;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Set;

import androidx.core.content.ContextCompat;

import w4.q_2;

import x3.x_2;

public final class ChannelMenuAdapter extends RecyclerView.Adapter {
    private List<Channel> channels;
    private final Function2 onChannelClick;
    private int selectedPosition;
    /**
     * Membership is tested with channel.getUrl(), so entries must be channel URLs.
     */
    private Set<String> favorites;

    public ChannelMenuAdapter(List<Channel> channels, Function2 onChannelClick) {
        super();
        Intrinsics.checkNotNullParameter(channels, "channels");
        Intrinsics.checkNotNullParameter(onChannelClick, "onChannelClick");
        this.channels = channels;
        this.onChannelClick = onChannelClick;
        this.selectedPosition = -1;
        // Starting set used until setFavorites replaces it.
        this.favorites = q_2.i;
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((ChannelMenuViewHolder) holder, position);
    }

    public final void refreshFavorites() {
        // Rebinds every row so each recomputes isFavorite against the favorites set held now.
        notifyDataSetChanged();
    }

    public final void setFavorites(Set<String> favs) {
        Intrinsics.checkNotNullParameter(favs, "favs");
        this.favorites = favs;
        // The rebind is needed because isFavorite is computed only during binding.
        notifyDataSetChanged();
    }

    public final void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public final void updateChannels(List<Channel> newChannels) {
        Intrinsics.checkNotNullParameter(newChannels, "newChannels");
        this.channels = newChannels;
        // Clears the selection because old indices do not map onto the new list.
        this.selectedPosition = -1;
        notifyDataSetChanged();
    }

    public void onBindViewHolder(ChannelMenuViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        Channel channel = channels.get(position);
        // Captured once per bind and reused by the focus listener, so favorites changes show only
        // after a rebind.
        boolean isFavorite = favorites.contains(channel.getUrl());
        holder.getTvChannelName().setText(channel.getName());
        // Numbers are 1-based list positions, for example position 0 shows "1"; they follow list
        // order, not any channel field.
        holder.getTvChannelNumber().setText(String.valueOf(position + 1));
        // Only a non-empty logo URL is requested through Glide, with the x_2 transformation and
        // the ic_channel_default drawable applied before loading into ivChannelLogo.
        if (channel.getLogoUrl().length() > 0) {
            l_2 requestManager = b_2.d(holder.itemView.getContext());
            String logoUrl = channel.getLogoUrl();
            j_2 requestBuilder = new j_2(requestManager.i, requestManager, Drawable.class, requestManager.j).A(logoUrl);
            x_2 transformation = new x_2();
            ((j_2) ((j_2) requestBuilder.a((g4.e_2) new g4.e_2().s(transformation, true)).j(R.drawable.ic_channel_default)).e())
                    .y(holder.getIvChannelLogo());
        } else {
            // With an empty URL a request without the logo URL still targets ivChannelLogo.
            b_2.d(holder.itemView.getContext()).n().y(holder.getIvChannelLogo());
        }

        if (isFavorite) {
            holder.getIvFavorite().setVisibility(View.VISIBLE);
            holder.getIvFavorite().setImageResource(R.drawable.ic_favorite);
        } else {
            holder.getIvFavorite().setVisibility(View.GONE);
        }

        // Both branches set background, both text colors and the number badge, so a recycled row
        // never keeps the previous row's style.
        if (this.selectedPosition == position) {
            holder.itemView.setBackgroundResource(R.drawable.bg_category_item_selected);
            holder.getTvChannelName().setTextColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.white));
            holder.getTvChannelNumber().setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.primary_blue));
            // The background is set and then read back so the stroke is adjusted on the drawable
            // the view holds; if it is not a GradientDrawable, the stroke step is skipped.
            holder.getTvChannelNumber().setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.bg_channel_number));
            Drawable drawableBackground = holder.getTvChannelNumber().getBackground();
            GradientDrawable drawable = drawableBackground instanceof GradientDrawable ? (GradientDrawable)drawableBackground : null;
            if (drawable != null) {
                int color = ContextCompat.getColor(holder.itemView.getContext(), R.color.primary_blue);
                // Selected style uses a 2 px primary_blue stroke, against the 1 px darker_gray
                // stroke of other rows.
                drawable.setStroke(2, color);
            }
        } else {
            // Unselected rows get the normal background with gray name and number.
            holder.itemView.setBackgroundResource(R.drawable.bg_category_item_normal);
            holder.getTvChannelName().setTextColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.darker_gray));
            holder.getTvChannelNumber().setTextColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.darker_gray));
            holder.getTvChannelNumber().setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.bg_channel_number));
            Drawable drawableBackground = holder.getTvChannelNumber().getBackground();
            GradientDrawable drawable = drawableBackground instanceof GradientDrawable ? (GradientDrawable)drawableBackground : null;
            if (drawable != null) {
                int color = ContextCompat.getColor(holder.itemView.getContext(), android.R.color.darker_gray);
                drawable.setStroke(1, color);
            }
        }

        // The lambda captures this bind's channel and position; a rebind after a list change
        // installs a fresh one.
        holder.itemView.setOnClickListener(view -> onChannelClick.invoke(channel, position));
        // Highlight while focused; on focus loss restore the normal look unless the item is selected.
        holder.itemView.setOnFocusChangeListener(
                (view, hasFocus) -> {
                    if (hasFocus) {
                        holder.itemView.setBackgroundResource(R.drawable.bg_category_item_selected);
                        holder.getTvChannelName().setTextColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.white));
                        holder.getTvChannelNumber().setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.primary_blue));
                        holder.getTvChannelNumber().setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.bg_channel_number));
                        Drawable drawableBackground = holder.getTvChannelNumber().getBackground();
                        GradientDrawable drawable = drawableBackground instanceof GradientDrawable ? (GradientDrawable)drawableBackground : null;
                        if (drawable != null) {
                            int color = ContextCompat.getColor(holder.itemView.getContext(), R.color.primary_blue);
                            drawable.setStroke(2, color);
                        }

                        // Focus leaves favorite visibility as it was at bind time, reapplying the
                        // captured flag.
                        holder.getIvFavorite().setVisibility(isFavorite ? View.VISIBLE : View.GONE);
                    } else if (selectedPosition != position) {
                        holder.itemView.setBackgroundResource(R.drawable.bg_category_item_normal);
                        holder.getTvChannelName().setTextColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.darker_gray));
                        holder.getTvChannelNumber().setTextColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.darker_gray));
                        holder.getTvChannelNumber().setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.bg_channel_number));
                        Drawable drawableBackground = holder.getTvChannelNumber().getBackground();
                        GradientDrawable drawable = drawableBackground instanceof GradientDrawable ? (GradientDrawable)drawableBackground : null;
                        if (drawable != null) {
                            int color = ContextCompat.getColor(holder.itemView.getContext(), android.R.color.darker_gray);
                            drawable.setStroke(1, color);
                        }

                        holder.getIvFavorite().setVisibility(isFavorite ? View.VISIBLE : View.GONE);
                    }
                }
        );
    }

    @Override
    public ChannelMenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because RecyclerView attaches item views itself; parent only
        // supplies layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel_menu, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new ChannelMenuViewHolder(view);
    }

    /**
     * Looks up the four child views once by id; each must exist in item_channel_menu, or the
     * not-null check throws.
     */
    public static final class ChannelMenuViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivChannelLogo;
        private final ImageView ivFavorite;
        private final TextView tvChannelName;
        private final TextView tvChannelNumber;

        public ChannelMenuViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            View viewFindViewById = itemView.findViewById(R.id.tvChannelNumber);
            Intrinsics.checkNotNullExpressionValue(viewFindViewById, "itemView.findViewById(R.id.tvChannelNumber)");
            this.tvChannelNumber = (TextView)viewFindViewById;
            View viewFindViewById2 = itemView.findViewById(R.id.ivChannelLogo);
            Intrinsics.checkNotNullExpressionValue(viewFindViewById2, "itemView.findViewById(R.id.ivChannelLogo)");
            this.ivChannelLogo = (ImageView)viewFindViewById2;
            View viewFindViewById3 = itemView.findViewById(R.id.tvChannelName);
            Intrinsics.checkNotNullExpressionValue(viewFindViewById3, "itemView.findViewById(R.id.tvChannelName)");
            this.tvChannelName = (TextView)viewFindViewById3;
            View viewFindViewById4 = itemView.findViewById(R.id.ivFavorite);
            Intrinsics.checkNotNullExpressionValue(viewFindViewById4, "itemView.findViewById(R.id.ivFavorite)");
            this.ivFavorite = (ImageView)viewFindViewById4;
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

        public final TextView getTvChannelNumber() {
            return this.tvChannelNumber;
        }
    }
}
