/*
 * Lists a series' episodes in a RecyclerView, one row per episode, labelled with the episode
 * number. A tap on a row goes to the click listener given at construction. A long press or the
 * optional download icon goes to a download listener that is set separately and may stay null.
 * setEpisodes replaces the whole list and rebinds every row, and a focused row is scaled up and
 * marked selected.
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

public class VodEpisodeAdapter extends RecyclerView.Adapter<VodEpisodeAdapter.ViewHolder> {

    public interface OnEpisodeClickListener {
        void onEpisodeClick(VodEpisode ep, int position);
    }

    public interface OnEpisodeDownloadListener {
        void onEpisodeDownload(VodEpisode ep, int position);
    }

    private final List<VodEpisode> episodes = new ArrayList<>();
    private final Context context;
    private final OnEpisodeClickListener listener;
    /**
     * Optional and set after construction; the handlers read it when an event happens, so setting
     * it later also works for rows already bound.
     */
    private OnEpisodeDownloadListener downloadListener;

    public VodEpisodeAdapter(Context context, OnEpisodeClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setOnEpisodeDownloadListener(OnEpisodeDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void setEpisodes(List<VodEpisode> list) {
        episodes.clear();
        if (list != null) {
            episodes.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_vod_episode, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VodEpisode ep = episodes.get(position);
        
        // عرض رقم الحلقة
        String epNum = ep.getNumber();
        if (epNum == null || epNum.trim().isEmpty()) {
            // A blank number falls back to the 1-based row position; for example, the third row
            // shows "الحلقة 3".
            epNum = String.valueOf(position + 1);
        }
        holder.tvNumber.setText("الحلقة " + epNum);

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                int pos = holder.getAdapterPosition();
                // NO_POSITION means the row is being removed or is waiting for layout, so the tap
                // is ignored.
                if (pos != RecyclerView.NO_POSITION) {
                    listener.onEpisodeClick(ep, pos);
                }
            }
        });

        holder.itemView.setOnLongClickListener(v -> {
            if (downloadListener != null) {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    downloadListener.onEpisodeDownload(ep, pos);
                    // Returns true only when a download listener handled the press; otherwise
                    // false lets the long press go on to default handling.
                    return true;
                }
            }
            return false;
        });

        // The layout may lack the icon, in which case findViewById gave null and no icon handler
        // is set.
        if (holder.ivDownload != null) {
            holder.ivDownload.setOnClickListener(v -> {
                if (downloadListener != null) {
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        downloadListener.onEpisodeDownload(ep, pos);
                    }
                }
            });
        }

        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.animate().scaleX(1.10f).scaleY(1.10f).translationZ(8f).setDuration(120).start();
                // Here the selected state follows focus, while the category tabs use it for the
                // chosen tab.
                v.setSelected(true);
            } else {
                v.animate().scaleX(1f).scaleY(1f).translationZ(0f).setDuration(120).start();
                v.setSelected(false);
            }
        });
    }

    @Override
    public int getItemCount() {
        return episodes.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvNumber;
        View ivDownload;

        ViewHolder(View itemView) {
            super(itemView);
            tvNumber = itemView.findViewById(R.id.tvEpisodeNumber);
            ivDownload = itemView.findViewById(R.id.ivEpisodeDownload);
        }
    }
}
