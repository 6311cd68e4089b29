/*
 * Binds each row of a RecyclerView to the track at the same position in the current Playlist,
 * which setPlaylist can swap. Row clicks and context-menu requests go straight to the two
 * listeners with the holder's adapter position, and the playback marker is drawn from the
 * playlist's current index and playbackState on every bind.
 */
package com.ixlerel.dev499794.app950031;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of an audio screen's track list: each track's title and description, and a marker on
 * the current track while it plays or is paused. A tap reports the row's position; a long press
 * opens the row's context menu, which the screen fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onItemSelected(int position);
    }

    public interface OnTrackLongClickListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackLongClickListener longClickListener;
    /**
     * Inflated for every row; it must contain views with the ids row_title, row_description and
     * row_indicator.
     */
    private final int rowLayout;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackLongClickListener longClickListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    /** The track at a position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        final AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        final String description = item != null ? item.description : null;
        holder.description.setText(description);
        // GONE, not INVISIBLE, so a row without a description collapses to its title.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        // playlist is non-null here, because with a null playlist the count is 0 and no row is
        // bound.
        final AudioService.PlaybackState state = playlist.playbackState;
        if (playlist.getCurrentIndex() == position
                && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused)) {
            holder.indicator.setImageResource(state == AudioService.PlaybackState.Playing
                    ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            // Set on every other bind so a recycled row never keeps an old marker; INVISIBLE keeps
            // the marker's space so titles stay aligned.
            holder.indicator.setVisibility(View.INVISIBLE);
        }
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final ImageView indicator;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            indicator = (ImageView) row.findViewById(R.id.row_indicator);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be NO_POSITION (-1) while the row is being removed; it is
            // passed on unchanged.
            clickListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            longClickListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
