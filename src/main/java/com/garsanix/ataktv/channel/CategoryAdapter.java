/*
 * Shows a list of category strings as selectable rows in a RecyclerView and reports taps through
 * the onCategoryClick callback with the category text and its position. A single selectedPosition
 * index, starting at 0, decides which bound row gets the selected background and text color.
 * setSelectedPosition and updateCategories change that index and then rebind every row through
 * notifyDataSetChanged. Focus listeners set during binding highlight a row while it has focus, and
 * on focus loss they check selectedPosition as it is then to decide whether to restore the normal
 * look.
 */
package com.garsanix.ataktv.channel;

import a1.q_2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsanix.ataktv.R;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class CategoryAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference, and updateCategories replaces the whole list rather than editing it.
     */
    private List<String> categories;
    /**
     * Index of the highlighted row, 0 by default so the first category looks selected before any
     * call; it is not range-checked, so a value past the end simply matches no row.
     */
    private int selectedPosition;
    /**
     * Invoked with the category String and the Integer position of the clicked row.
     */
    private final Function2 onCategoryClick;

    public CategoryAdapter(List<String> categories, Function2 onCategoryClick) {
        super();
        Intrinsics.checkNotNullParameter(categories, "categories");
        Intrinsics.checkNotNullParameter(onCategoryClick, "onCategoryClick");
        this.categories = categories;
        this.onCategoryClick = onCategoryClick;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((CategoryViewHolder) holder, position);
    }

    public final void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // Rebinds every row because both the previously selected row and the new one must change
        // appearance.
        notifyDataSetChanged();
    }

    public final void updateCategories(List<String> newCategories) {
        Intrinsics.checkNotNullParameter(newCategories, "newCategories");
        this.categories = newCategories;
        // Selection returns to the first row, so a non-empty new list shows row 0 as selected.
        this.selectedPosition = 0;
        notifyDataSetChanged();
    }

    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        String category = categories.get(position);
        holder.getTvCategory().setText(category);
        // Both branches set background and text color, so a recycled holder never keeps the look
        // of the row it showed before.
        if (this.selectedPosition == position) {
            holder.itemView.setBackgroundResource(R.drawable.bg_category_item_selected);
            holder.getTvCategory().setTextColor(q_2.b(holder.itemView.getContext()));
        } else {
            holder.itemView.setBackgroundResource(R.drawable.bg_category_item_normal);
            holder.getTvCategory().setTextColor(q_2.A(holder.itemView.getContext()));
        }
        // The lambda captures this bind's category and position; after a list change the callback
        // reports new values only once the row is rebound.
        holder.itemView.setOnClickListener(view -> onCategoryClick.invoke(category, position));
        // Highlight while focused; on focus loss keep the highlight only for the selected item.
        holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                holder.itemView.setBackgroundResource(R.drawable.bg_category_item_selected);
                holder.getTvCategory().setTextColor(q_2.b(holder.itemView.getContext()));
            } else if (selectedPosition != position) {
                holder.itemView.setBackgroundResource(R.drawable.bg_category_item_normal);
                holder.getTvCategory().setTextColor(q_2.A(holder.itemView.getContext()));
            }
        });
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because RecyclerView attaches item views itself; parent only
        // supplies layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_menu, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new CategoryViewHolder(view);
    }

    /**
     * Looks up the tvCategory TextView once at creation; the not-null check throws if the layout
     * lacks that id.
     */
    public static final class CategoryViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvCategory;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            View viewFindViewById = itemView.findViewById(R.id.tvCategory);
            Intrinsics.checkNotNullExpressionValue(viewFindViewById, "itemView.findViewById(R.id.tvCategory)");
            this.tvCategory = (TextView)viewFindViewById;
        }

        public final TextView getTvCategory() {
            return this.tvCategory;
        }
    }
}
