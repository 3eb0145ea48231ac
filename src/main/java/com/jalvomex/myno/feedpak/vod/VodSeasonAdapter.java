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

/**
 * Horizontal season tabs, drawn with the category tab layout. Keeps exactly one selected position
 * and tells the listener which season was tapped.
 */
public class VodSeasonAdapter extends RecyclerView.Adapter<VodSeasonAdapter.ViewHolder> {

    public interface OnSeasonSelectListener {
        void onSeasonSelected(VodSeason season);
    }

    private final List<VodSeason> seasons = new ArrayList<>();
    private final Context context;
    private final OnSeasonSelectListener listener;
    private int selectedPosition = 0;

    public VodSeasonAdapter(Context context, OnSeasonSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Replaces the whole list, and a null list clears it. The selection goes back to the first
     * season, which is the one the caller shows first.
     */
    public void setSeasons(List<VodSeason> list) {
        seasons.clear();
        if (list != null) {
            seasons.addAll(list);
        }
        this.selectedPosition = 0;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_vod_category_tab, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VodSeason season = seasons.get(position);
        holder.tvName.setText(season.getName());
        holder.tvName.setSelected(position == selectedPosition);

        // The current adapter position is read at click time and NO_POSITION is skipped. The
        // season sent to the listener is the one captured at bind time.
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            int oldPos = selectedPosition;
            selectedPosition = pos;
            notifyItemChanged(oldPos);
            notifyItemChanged(selectedPosition);
            if (listener != null) {
                listener.onSeasonSelected(season);
            }
        });

        // A focused tab is scaled up 12% and raised, and losing focus restores it. Focus does not
        // change the selection.
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.animate().scaleX(1.12f).scaleY(1.12f).translationZ(8f).setDuration(120).start();
            } else {
                v.animate().scaleX(1f).scaleY(1f).translationZ(0f).setDuration(120).start();
            }
        });
    }

    @Override
    public int getItemCount() {
        return seasons.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;

        ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvCategoryName);
        }
    }
}
