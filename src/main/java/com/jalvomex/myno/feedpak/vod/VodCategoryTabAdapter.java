/*
 * Shows a row of category tabs in a RecyclerView and keeps one selected index that sets each tab's
 * selected state. setCategories replaces the whole list and moves the selection back to the first
 * tab. A tap or a call to setSelectedPosition moves the selection and rebinds only the old and new
 * rows, and a tap also passes the category to the listener. Each tab scales up while it has focus.
 */
package com.jalvomex.myno.feedpak.vod;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvomex.myno.feedpak.R;

import java.util.ArrayList;
import java.util.List;

public class VodCategoryTabAdapter extends RecyclerView.Adapter<VodCategoryTabAdapter.ViewHolder> {

    public interface OnCategorySelectListener {
        void onCategorySelected(VodCategory category);
    }

    private final List<VodCategory> categories = new ArrayList<>();
    private final Context context;
    private final OnCategorySelectListener listener;
    /**
     * Starts at 0 even while the list is empty, so getSelectedPosition can return 0 when there are
     * no tabs.
     */
    private int selectedPosition = 0;

    public VodCategoryTabAdapter(Context context, OnCategorySelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setCategories(List<VodCategory> list) {
        categories.clear();
        if (list != null) {
            categories.addAll(list);
        }
        // A new list always starts with the first tab selected, whatever was chosen before.
        this.selectedPosition = 0;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int pos) {
        // Out-of-range values are ignored; for example, pos 5 with 3 categories leaves the
        // selection as it was.
        if (pos >= 0 && pos < categories.size()) {
            int oldPos = selectedPosition;
            selectedPosition = pos;
            // Notifying both the old and the new index rebinds just the two rows whose selected
            // state changes; if pos equals the old index, the same row is simply notified twice.
            notifyItemChanged(oldPos);
            notifyItemChanged(selectedPosition);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_vod_category_tab, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VodCategory cat = categories.get(position);
        holder.tvName.setText(cat.getName());

        boolean isSelected = (position == selectedPosition);
        holder.tvName.setSelected(isSelected);

        holder.itemView.setOnClickListener(v -> {
            int oldPos = selectedPosition;
            // The position is read when the tap happens, not captured at bind time, because the
            // row may have moved since it was bound; the listener still gets the category captured
            // at bind time.
            selectedPosition = holder.getAdapterPosition();
            notifyItemChanged(oldPos);
            notifyItemChanged(selectedPosition);
            if (listener != null) {
                listener.onCategorySelected(cat);
            }
        });

        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Enlarges the focused tab to 1.12 times and lifts it over 120 ms; losing focus
                // returns it to normal size and height.
                v.animate().scaleX(1.12f).scaleY(1.12f).translationZ(8f).setDuration(120).start();
            } else {
                v.animate().scaleX(1f).scaleY(1f).translationZ(0f).setDuration(120).start();
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;

        ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvCategoryName);
        }
    }
}
