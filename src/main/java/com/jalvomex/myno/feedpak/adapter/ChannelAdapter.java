/*
 * Shows channels as numbered rows with a logo and a favorite mark, and keeps one highlighted
 * position. Unlike the category rows, the highlight is only the selectedChannelIndex integer,
 * compared with the position at bind time. Taps and setSelectedChannel both refresh the old and
 * the new row. updateList swaps the whole backing list and redraws every row but keeps the index,
 * so the highlight then falls on whatever channel sits at that position. Logos load through Glide,
 * and onViewRecycled cancels a row's load so a reused row does not show an earlier logo.
 */
package com.jalvomex.myno.feedpak.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jalvomex.myno.feedpak.R;
import com.jalvomex.myno.feedpak.model.Channel;
import com.jalvomex.myno.feedpak.util.FavoritesManager;

import java.util.List;
import java.util.Locale;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {
    private List<Channel> channels;
    private final OnChannelClickListener listener;
    private OnChannelLongClickListener longClickListener;
    private final Context context;
    /**
     * -1 means that no row is highlighted.
     */
    private int selectedChannelIndex = -1;
    private final FavoritesManager favoritesManager;

    public interface OnChannelClickListener {
        void onChannelClick(Channel channel, int position);
    }

    public interface OnChannelLongClickListener {
        boolean onChannelLongClick(Channel channel, int position);
    }

    public ChannelAdapter(Context context, List<Channel> channels, OnChannelClickListener listener) {
        this.context = context;
        this.channels = channels;
        this.listener = listener;
        this.favoritesManager = FavoritesManager.getInstance(context);
    }

    public void setOnChannelLongClickListener(OnChannelLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }


    public void updateList(List<Channel> newList) {
        this.channels = newList;
        notifyDataSetChanged();
    }

    public void setSelectedChannel(Channel currentPlayingChannel) {
        // The lookup uses List.indexOf, so matching follows Channel's equals; a null channel, or
        // one not in the list, gives -1 and clears the highlight.
        int oldIndex =selectedChannelIndex;
        if(currentPlayingChannel!=null && channels!=null) {
            selectedChannelIndex = channels.indexOf(currentPlayingChannel);
        }else{
            selectedChannelIndex =-1;
        }
        if(oldIndex!=-1&& oldIndex< channels.size()) {
            notifyItemChanged(oldIndex);
        }
        if(selectedChannelIndex!=-1&& selectedChannelIndex< channels.size()) {
            notifyItemChanged(selectedChannelIndex);
        }

    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel, parent, false);
        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
        Channel channel = channels.get(position);
        // One-based and padded to three digits: position 4 shows 005, and position 1199 shows 1200
        // with nothing cut off.
        holder.tvIndex.setText(String.format(Locale.US, "%03d", position + 1));
        holder.tvName.setText(channel.getName());
        
        // Highlight if position matches selectedChannelIndex
        holder.itemView.setSelected(position == selectedChannelIndex);

        // Favorite icon visibility
        holder.ivFav.setVisibility(channel.isFavorite() ? View.VISIBLE : View.GONE);

        if (channel.getLogo() != null && !channel.getLogo().isEmpty() && !channel.getLogo().equals("https://")) {
            // Load the logo at a small fixed size
            Glide.with(context)
                .load(channel.getLogo())
                .override(48, 32)
                .dontAnimate()
                .placeholder(R.drawable.ic_cat_badge)
                .error(R.drawable.ic_cat_badge)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.ivLogo);
        } else {
            // Set here so that a reused row does not keep the previous channel's logo.
            holder.ivLogo.setImageResource(R.drawable.ic_cat_badge);
        }

        holder.itemView.setOnClickListener(v -> {
            int oldIndex = selectedChannelIndex;
            // If the holder has no adapter position this becomes -1, no new row is refreshed, and
            // the listener is still called with the channel and -1.
            selectedChannelIndex = holder.getAdapterPosition();
            if(oldIndex!=-1 && oldIndex<channels.size()){
                notifyItemChanged(oldIndex);
            }
            if(selectedChannelIndex!=-1 && selectedChannelIndex< channels.size()){
                notifyItemChanged(selectedChannelIndex);
            }
            if (listener != null) {
                // The channel passed on is the one captured when this row was bound.
                listener.onChannelClick(channel, selectedChannelIndex);
            }
        });

        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && longClickListener != null) {
                return longClickListener.onChannelLongClick(channel, pos);
            }
            return false;
        });

        // Keep the name selected while the item has focus
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            holder.tvName.setSelected(hasFocus);
        });
    }

    @Override
    public void onViewRecycled(@NonNull ChannelViewHolder holder) {
        super.onViewRecycled(holder);
        // Cancels any pending Glide load for this row and releases its image before the holder is
        // reused.
        Glide.with(context).clear(holder.ivLogo);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    public static class ChannelViewHolder extends RecyclerView.ViewHolder {
        TextView tvIndex;
        ImageView ivLogo;
        TextView tvName;
        ImageView ivFav;

        public ChannelViewHolder(@NonNull View itemView) {
            super(itemView);
            tvIndex = itemView.findViewById(R.id.tvChannelIndex);
            ivLogo = itemView.findViewById(R.id.ivChannelLogo);
            tvName = itemView.findViewById(R.id.tvChannelName);
            ivFav = itemView.findViewById(R.id.ivChannelFav);
        }
    }
}
