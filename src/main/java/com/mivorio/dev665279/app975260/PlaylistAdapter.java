/*
 * Binds a Playlist to RecyclerView rows. onCreateViewHolder inflates the row layout given to the
 * constructor and wires the click and context-menu callbacks, onBindViewHolder fills each row from
 * the playlist, and getItemCount reports its size. The playlist is shared with the hosting screen,
 * and setPlaylist swaps it and redraws every row. Row callbacks read the holder's adapter position
 * when the event happens, not when the row is made, so a recycled row reports the item it shows
 * now.
 */
package com.mivorio.dev665279.app975260;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items in a screen's RecyclerView: each row (the screen's row layout, with
 * R.id.row_title and R.id.row_description) shows an item's title and description, and the row of
 * the current item is activated. A click on a row goes to the ItemClickListener, and the row's
 * context menu is filled by the TrackMenuListener, then, for a downloadable item, with the cache
 * entries; both get the row's position in the playlist.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    /**
     * Gets the adapter position of a clicked row. That can be RecyclerView.NO_POSITION (-1) if the
     * row is no longer laid out, so a receiver has to check it.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the two text views once per inflated row, so binding does not search the view tree
     * again for each item.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        public ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * Not final because setPlaylist replaces it. A null playlist gives a count of zero, but
     * getItem dereferences it with no check, so a caller needs a playlist in place first.
     */
    private Playlist playlist;

    public PlaylistAdapter(Activity activity, ItemClickListener clickListener, TrackMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(activity);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public AudioItem getItem(int position) {
        return playlist.getItem(position);
    }

    /**
     * notifyDataSetChanged rebinds every row, because the new playlist may differ in size, content
     * and current index.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false: RecyclerView adds the row itself, and the parent only supplies
        // the layout parameters.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so after inserts, removals or recycling the
                // listener gets the row's current place in the playlist.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Every entry added for this row, by the listener and below, uses this position as
                // its menu item id. That is how the screen's onContextItemSelected finds the
                // track.
                int position = holder.getAdapterPosition();
                menuListener.onCreateTrackMenu(menu, position);
                AudioItem item = playlist.getItem(position);
                // The cache entries come after the listener's entries, so they appear below them.
                // A null item, or one that is not downloadable, gets no cache entries.
                if (item != null && item.isDownloadable()) {
                    // The screens handle the cache groups in onContextItemSelected: 11 download then
                    // play, 12 download, 13 cancel the download, 18 reset the stored position, 19
                    // delete from the cache.
                    menu.add(11, position, 0, R.string.cache_download_and_play);
                    menu.add(12, position, 0, R.string.cache_download);
                    menu.add(13, position, 0, R.string.cache_cancel_download);
                    menu.add(18, position, 0, R.string.cache_reset_position);
                    menu.add(19, position, 0, R.string.cache_delete);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The activated flag is set on the current index's row and cleared on every other row.
        // Clearing it matters because holders are reused for other positions.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }
}
