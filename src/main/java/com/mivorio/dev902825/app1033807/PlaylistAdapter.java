/*
 * Binds a Playlist to RecyclerView rows, one row per item, and passes row taps and context-menu
 * creation to listeners by adapter position. onCreateViewHolder inflates a fixed row layout into a
 * TrackViewHolder, which keeps the title, description and marker views. onBindViewHolder fills
 * those views from the item and marks the current track with an icon chosen from the playlist's
 * player state. setPlaylist swaps the data and rebinds every row.
 */
package com.mivorio.dev902825.app1033807;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class PlaylistAdapter extends RecyclerView.Adapter {
    /**
     * May be null, in which case the list shows no rows.
     */
    Playlist playlist;
    private LayoutInflater layoutInflater = null;
    private ClickListener clickListener = null;
    private ContextMenuListener contextMenuListener = null;
    /**
     * When true, descriptions are parsed as HTML and shown as the resulting plain text.
     */
    private boolean showHtml = false;
    /**
     * Format string with one integer placeholder, used to title items that have no title.
     */
    private String trackPrefix = null;
    private final int layoutId;

    public PlaylistAdapter(Context context, ClickListener clickListener,
                           ContextMenuListener contextMenuListener,
                           Playlist playlist) {

        this.layoutInflater = LayoutInflater.from(context);
        this.playlist = playlist;
        // Every row uses this layout, so viewType is ignored when inflating.
        this.layoutId = R.layout.audio_list_row_audio594060;
        trackPrefix = context.getResources().getString(R.string.track_n);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
    }

    public final void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * The position serves as the id, so an item's id changes when items before it are added or
     * removed.
     */
    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final TrackViewHolder holder = (TrackViewHolder)viewHolder;
        if (playlist != null && holder != null) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                if (holder.titleView != null) {
                    if (item.title != null && item.title.length() > 0) {
                        holder.titleView.setText(item.title);
                    } else {
                        // With several rows, an untitled item is numbered from its 1-based
                        // position; for example, position 2 of 5 formats the prefix with 3. A lone
                        // untitled item gets the single-track default text instead.
                        if (getItemCount() > 1) {
                            // Falls back to a literal format when the resource string is null.
                            String formatString = trackPrefix != null ? trackPrefix : "Track %d";
                            holder.titleView.setText(String.format(formatString, position + 1));
                        } else {
                            holder.titleView.setText(R.string.single_track_default_title);
                        }
                    }
                }
                if (holder.descriptionView != null) {
                    // Html.fromHtml followed by toString strips the markup, so tags vanish and no
                    // styling is kept. An empty or null description clears the text and uses GONE,
                    // so the view takes no space; rows are recycled, so each branch sets
                    // visibility explicitly.
                    if (this.showHtml) {
                        if (item.description != null && item.description.length() > 0) {
                            holder.descriptionView.setText(Html.fromHtml(item.description).toString());
                            holder.descriptionView.setVisibility(View.VISIBLE);
                        } else {
                            holder.descriptionView.setText("");
                            holder.descriptionView.setVisibility(View.GONE);
                        }
                    } else {
                        if (item.description != null && item.description.length() > 0) {
                            holder.descriptionView.setText(item.description);
                            holder.descriptionView.setVisibility(View.VISIBLE);
                        } else {
                            holder.descriptionView.setText("");
                            holder.descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                if (holder.markerView != null) {
                    // Only the current item shows the marker: the stop icon when stopped, the
                    // pause icon when paused, and the play icon for any other state. Other rows
                    // use INVISIBLE, which keeps the space the icon takes.
                    if (playlist.isCurrent(position)) {
                        if (playlist.playerState == AudioService.State.Stopped) {
                            holder.markerView.setImageResource(R.drawable.ic_stop_black_24dp);
                        } else if (playlist.playerState == AudioService.State.Paused) {
                            holder.markerView.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                        } else {
                            holder.markerView.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                        }
                        holder.markerView.setVisibility(View.VISIBLE);
                    } else {
                        holder.markerView.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                // Shown when the playlist returns null for a position inside its size.
                if (holder.titleView != null)
                    holder.titleView.setText("Error: item "+position+" is null");
                if (holder.descriptionView != null)
                    holder.descriptionView.setText("");
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates from the parent's context with attachToRoot false, because RecyclerView
        // attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new TrackViewHolder(view);
    }

    public final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        TextView titleView = null;
        TextView descriptionView = null;
        ImageView markerView = null;

        /**
         * Registers the holder as the row's click and context-menu listener and looks up the child
         * views once. A view absent from the layout stays null and is skipped when binding.
         */
        public TrackViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
            titleView = itemView.findViewById(R.id.title);
            descriptionView = itemView.findViewById(R.id.description);
            markerView = itemView.findViewById(R.id.play_marker);
        }

        @Override
        public final void onClick(View view) {
            // getAdapterPosition returns NO_POSITION (-1) while the adapter is updating, and that
            // value is passed on unchanged.
            int position = getAdapterPosition();
            clickListener.onItemClick(position);
        }

        @Override
        public final void onCreateContextMenu(ContextMenu contextMenu, View view,
                                              ContextMenu.ContextMenuInfo contextMenuInfo) {
            int adapterPosition = getAdapterPosition();
            contextMenuListener.onCreateItemContextMenu(contextMenu, adapterPosition);
        }
    }

    public interface ClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }
}
