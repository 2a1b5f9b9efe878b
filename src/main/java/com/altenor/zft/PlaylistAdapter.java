/*
 * Shows a playlist in a RecyclerView with one row per item, reading items and the current index
 * straight from the shared Playlist. setPlaylist swaps the list and rebinds every row. Each row's
 * ViewHolder registers itself for taps and context menus and reports the row's adapter position to
 * the listeners.
 */
package com.altenor.zft;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each item's title and description, the current item in bold on a
 * tinted row. A tap and a long press (the row's context menu) go to the listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

  interface OnItemClickListener {
    void onItemClick(int itemIndex);
  }

  interface OnItemContextMenuListener {
    void onCreateItemContextMenu(ContextMenu menu, int itemIndex);
  }

  /**
   * ARGB: the alpha 0x33 gives the tint about 20% opacity.
   */
  private static final int CURRENT_ROW_COLOR = 0x331E3A5F;

  Playlist playlist;

  private final LayoutInflater inflater;

  private final OnItemClickListener clickListener;

  private final OnItemContextMenuListener contextMenuListener;

  PlaylistAdapter(final Context context, final OnItemClickListener clickListener,
      final OnItemContextMenuListener contextMenuListener, final Playlist playlist) {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
  }

  void setPlaylist(final Playlist playlist) {
    this.playlist = playlist;
    // Rows are not compared, so every visible row is rebound.
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    // Without a playlist the list shows no rows.
    return (playlist != null) ? playlist.size() : 0;
  }

  @Override
  public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, final int position) {
    // position is below size(), so the item is not null while the playlist is unchanged.
    final AudioItem item = playlist.getItem(position);
    final boolean current = playlist.isCurrentIndex(position);
    holder.title.setText(item.title);
    holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    holder.description.setText(item.description);
    holder.description.setVisibility(
        (item.description != null && item.description.length() > 0) ? View.VISIBLE : View.GONE);
    holder.itemView.setActivated(current);
    // 0 is transparent. A recycled row that was current loses its tint when it is bound again.
    holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : 0);
  }

  class ViewHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {

    final TextView title;

    final TextView description;

    ViewHolder(final View itemView) {
      super(itemView);
      title = (TextView) itemView.findViewById(R.id.item_title);
      description = (TextView) itemView.findViewById(R.id.item_description);
      itemView.setOnClickListener(this);
      itemView.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(final View v) {
      // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is changing. The
      // listener receives it as it is.
      clickListener.onItemClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
        final ContextMenu.ContextMenuInfo menuInfo) {
      // The listener fills the menu for this row's position, which has the same -1 case as a tap.
      contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
    }

  }

}
