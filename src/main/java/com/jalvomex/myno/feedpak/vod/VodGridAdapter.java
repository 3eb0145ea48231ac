package com.jalvomex.myno.feedpak.vod;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jalvomex.myno.feedpak.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Poster grid of movies and series. A tap goes to the click listener with the current adapter
 * position. A long press goes to the optional long-click listener, which decides whether it is
 * consumed.
 */
public class VodGridAdapter extends RecyclerView.Adapter<VodGridAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(VodItem item, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(VodItem item, int position);
    }

    private final List<VodItem> items = new ArrayList<>();
    private final Context context;
    private final OnItemClickListener listener;
    /**
     * Optional and may be set after construction. Until it is set, long presses are not consumed.
     */
    private OnItemLongClickListener longClickListener;

    public VodGridAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Replaces the whole list with a copy of the given one. A null list clears the adapter.
     */
    public void setItems(List<VodItem> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends a page of items after the current ones. A null or empty list changes nothing.
     */
    public void addItems(List<VodItem> list) {
        if (list == null || list.isEmpty()) return;
        int start = items.size();
        items.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_vod_card, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VodItem item = items.get(position);

        holder.tvTitle.setText(item.getTitle());

        // The year line may hold a year or a rating such as "★ 7.5", and is hidden when blank.
        if (holder.tvYear != null) {
            String year = item.getReleaseYear();
            if (year != null && !year.trim().isEmpty()) {
                holder.tvYear.setText(year);
                holder.tvYear.setVisibility(View.VISIBLE);
            } else {
                holder.tvYear.setVisibility(View.GONE);
            }
        }

        // Items carry no quality, so the quality label stays hidden.
        if (holder.tvQuality != null) {
            holder.tvQuality.setVisibility(View.GONE);
        }

        // The badge tells series from movies.
        if (holder.tvBadge != null) {
            holder.tvBadge.setText(item.isSeries() ? "مسلسل" : "فيلم");
        }

        String thumb = item.getThumbnail();
        if (thumb != null && !thumb.trim().isEmpty()) {
            Glide.with(context)
                    .load(thumb)
                    .placeholder(R.drawable.ic_tv_placeholder)
                    .error(R.drawable.ic_tv_placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.ivPoster);
        } else {
            // Cleared first so a pending load for the previous item cannot land in this holder.
            Glide.with(context).clear(holder.ivPoster);
            holder.ivPoster.setImageResource(R.drawable.ic_tv_placeholder);
        }

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    listener.onItemClick(item, pos);
                }
            }
        });

        holder.itemView.setOnLongClickListener(v -> {
            if (longClickListener != null) {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    return longClickListener.onItemLongClick(item, pos);
                }
            }
            return false;
        });

        // Focus scales the card up 8% and raises it, and also toggles selected so selected-state
        // styling follows focus.
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.animate().scaleX(1.08f).scaleY(1.08f).translationZ(8f).setDuration(120).start();
                v.setSelected(true);
            } else {
                v.animate().scaleX(1f).scaleY(1f).translationZ(0f).setDuration(120).start();
                v.setSelected(false);
            }
        });
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        // Cancels any pending poster load so a late image cannot land in a reused holder.
        Glide.with(context).clear(holder.ivPoster);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPoster;
        TextView tvTitle;
        TextView tvYear;
        TextView tvQuality;
        TextView tvBadge;

        ViewHolder(View itemView) {
            super(itemView);
            ivPoster = itemView.findViewById(R.id.ivVodPoster);
            tvTitle = itemView.findViewById(R.id.tvVodTitle);
            tvYear = itemView.findViewById(R.id.tvVodYear);
            tvQuality = itemView.findViewById(R.id.tvVodQuality);
            tvBadge = itemView.findViewById(R.id.tvVodBadge);
        }
    }
}
