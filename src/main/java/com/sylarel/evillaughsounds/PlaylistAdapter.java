package com.sylarel.evillaughsounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item: its title, and a marker on the list's current track showing the
 * player state. A tap and a long press are handed to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu that a long press on a row opens. */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * The menu is the activity's own context menu, so the choice goes to the activity's
     * onContextItemSelected.
     */
    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TintableImageView marker;

        ViewHolder(View row) {
            super(row);
            title = (TextView)row.findViewById(R.id.row_title);
            marker = (TintableImageView)row.findViewById(R.id.row_marker);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public final void onClick(View view) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /** Shows another list (or none, for null) and redraws every row. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    /**
     * Only the current row shows its marker. Its image and tint follow the list's player state:
     * playing (Preparing counts as playing) is selected, paused is activated, stopped is neither;
     * the row marker's tint list gives each its colour.
     */
    @Override
    public final void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : null);
        if (playlist.isCurrentIndex(position)) {
            AudioService.PlaybackState state = playlist.playerState;
            boolean playing = state == AudioService.PlaybackState.Playing
                    || state == AudioService.PlaybackState.Preparing;
            boolean paused = state == AudioService.PlaybackState.Paused;
            holder.marker.setImageResource(playing ? R.drawable.ic_row_playing
                    : paused ? R.drawable.ic_row_paused : R.drawable.ic_row_stopped);
            holder.marker.setSelected(playing);
            holder.marker.setActivated(paused);
            holder.marker.setVisibility(View.VISIBLE);
        } else {
            holder.marker.setVisibility(View.INVISIBLE);
        }
    }
}
