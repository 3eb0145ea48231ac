/*
 * Shows categories as RecyclerView rows and keeps one row selected. The selection lives in two
 * places that the code keeps in step: selectedPosition in the adapter, and the selected flag on
 * each Category in the list it was given, which it changes in place. Taps and setSelectedCategory
 * both clear the old flag, set the new one and refresh only the rows involved. onBindViewHolder
 * reads the flags to draw the highlight and passes clicks and long clicks to the listeners with
 * the row position.
 */
package com.jalvomex.myno.feedpak.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvomex.myno.feedpak.R;
import com.jalvomex.myno.feedpak.model.Category;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
    
    /**
     * Held by reference, not copied, so the selection flags set here are seen by whoever owns the
     * list.
     */
    private final List<Category> categories;
    private final OnCategoryClickListener listener;
    private OnCategoryLongClickListener longClickListener;
    /**
     * Starts at 0 without setting any flag, so no row is drawn highlighted until a tap or
     * setSelectedCategory sets one.
     */
    private int selectedPosition = 0;

    public interface OnCategoryClickListener {
        void onCategoryClick(Category category, int position);
    }

    public interface OnCategoryLongClickListener {
        boolean onCategoryLongClick(Category category, int position);
    }

    public CategoryAdapter(List<Category> categories, OnCategoryClickListener listener) {
        this.categories = categories;
        this.listener = listener;
    }

    public void setOnCategoryLongClickListener(OnCategoryLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Names match case-insensitively, and if several match, the last one wins. If none match,
     * every flag is cleared but selectedPosition keeps its old value. The old and the new row are
     * rebound, so their highlight follows the flags.
     */
    public void setSelectedCategory(String categoryName) {
        int oldPos = selectedPosition;
        for (int i = 0; i < categories.size(); i++) {
            Category c = categories.get(i);
            if (c.getName().equalsIgnoreCase(categoryName)) {
                selectedPosition = i;
                c.setSelected(true);
            } else {
                c.setSelected(false);
            }
        }
        // The old row is always refreshed, and the new one only when it differs, so selecting the
        // same row again notifies it just once.
        if (oldPos >= 0 && oldPos < categories.size()) notifyItemChanged(oldPos);
        if (oldPos != selectedPosition && selectedPosition >= 0 && selectedPosition < categories.size()) notifyItemChanged(selectedPosition);
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        Category category = categories.get(position);
        holder.tvIndex.setText(category.getIndexStr());
        holder.tvName.setText(category.getName());
        
        // Handle category icons or default icon
        if ("المفضلة".equals(category.getName()) || "FAVORITE".equalsIgnoreCase(category.getName())) {
            // Only a name equal to one fixed string, or FAVORITE in any letter case, gets the
            // filled heart; every other name gets the badge.
            holder.ivIcon.setImageResource(R.drawable.ic_favorite_filled);
        } else {
            holder.ivIcon.setImageResource(R.drawable.ic_cat_badge);
        }

        // Update selection visuals
        boolean isSelected = category.isSelected();
        // A rebind after notifyItemChanged applies the model flag again here, which is how the
        // highlight moves between rows.
        holder.itemView.setSelected(isSelected);
        holder.tvName.setSelected(isSelected);
        
        holder.itemView.setOnClickListener(v -> {
            int oldPos = selectedPosition;
            // This can be NO_POSITION (-1) while a layout is pending. The range check then skips
            // the whole update and selectedPosition keeps the old row.
            int pos = holder.getAdapterPosition();
            if (pos >= 0 && pos < categories.size()) {
                // Tapping the row that is already selected clears and sets the same flag,
                // refreshes that row twice and still calls the listener.
                selectedPosition = pos;
                // Update previous selection
                if (oldPos >= 0 && oldPos < categories.size()) {
                    Category oldCat = categories.get(oldPos);
                    oldCat.setSelected(false);
                    notifyItemChanged(oldPos);
                }
                // Update new selection
                Category newCat = categories.get(selectedPosition);
                newCat.setSelected(true);
                notifyItemChanged(selectedPosition);
                
                if (listener != null) {
                    listener.onCategoryClick(categories.get(selectedPosition), selectedPosition);
                }
            }
        });

        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && longClickListener != null) {
                // The Category is the one captured when this row was bound, paired with the
                // holder's current position.
                return longClickListener.onCategoryLongClick(category, pos);
            }
            return false;
        });

        // Keep the name selected while focused or while the category is selected
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            holder.tvName.setSelected(hasFocus || category.isSelected());
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView tvIndex;
        ImageView ivIcon;
        TextView tvName;

        public CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            // The three views are looked up once per holder and reused on every bind.
            tvIndex = itemView.findViewById(R.id.tvCategoryIndex);
            ivIcon = itemView.findViewById(R.id.ivCategoryIcon);
            tvName = itemView.findViewById(R.id.tvCategoryName);
        }
    }
}
