package com.mivorio.dev665279.app975260;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows a playlist's items in a screen's RecyclerView. SKELETON: the start part completes it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }

    public PlaylistAdapter(Activity activity, ItemClickListener clickListener, TrackMenuListener menuListener, Playlist playlist, int rowLayoutId) { throw new UnsupportedOperationException("skeleton"); }

    public AudioItem getItem(int position) { throw new UnsupportedOperationException("skeleton"); }

    public void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException("skeleton"); }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { throw new UnsupportedOperationException("skeleton"); }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) { throw new UnsupportedOperationException("skeleton"); }

    @Override
    public int getItemCount() { throw new UnsupportedOperationException("skeleton"); }
}
