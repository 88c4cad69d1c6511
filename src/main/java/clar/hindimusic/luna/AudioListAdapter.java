/*
 * Binds each track of a Playlist to a row inflated from the given layout. Each row shows the title
 * and description, and the playlist's current track is marked with bold text and the activated
 * state. Row taps and context-menu requests go to the two listeners with the row's adapter
 * position. setPlaylist swaps the data and rebinds every row, and with no playlist the list shows
 * nothing.
 */
package clar.hindimusic.luna;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, and marks the current track.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int layoutId;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist, int layoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.layoutId = layoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns null for a missing playlist or an out-of-range position, so a stale position gives
     * no exception.
     */
    public Object getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows while no playlist is set, so onBindViewHolder, which reads playlist without a
        // check, is never reached without one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.itemAt(position);
        boolean current = playlist.isCurrentTrack(position);
        holder.titleView.setText(item.title);
        // Both branches set the typeface because a recycled row may still be bold from an earlier
        // current track.
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.descriptionView.setText(item.description);
        // The activated state lets the row's background drawable mark the current track.
        holder.itemView.setActivated(current);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while a layout update is
            // pending, and the listener receives it as it is.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The same position, which may be -1, reaches the menu listener.
            contextMenuListener.onCreateItemMenu(menu, getAdapterPosition());
        }
    }
}
