/*
 * Lists a playlist's tracks in a RecyclerView, one row per item, and marks the row at the
 * playlist's current index. Clicks and long-press menus are passed on to the two listeners with
 * the row's adapter position. setPlaylist swaps the list and redraws every row; with no playlist
 * the list shows no rows. The mark is read only when a row binds, so a change of current track
 * shows once rows are rebound.
 */
package com.obmedor.music;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a playlist: title, description, and a mark on the current track. */
final class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder> {

	interface TrackClickListener {
		void onTrackSelected(int index);
	}

	interface TrackContextMenuListener {
		void onItemContextMenu(ContextMenu menu, int position);
	}

	static final class TrackHolder extends RecyclerView.ViewHolder {
		final TextView mark;
		final TextView title;
		final TextView description;

		TrackHolder(View row) {
			super(row);
			mark = (TextView) row.findViewById(R.id.track_mark);
			title = (TextView) row.findViewById(R.id.track_row_title);
			description = (TextView) row.findViewById(R.id.track_row_description);
		}
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackContextMenuListener menuListener;
	/**
	 * Assigning this field directly does not refresh the view; setPlaylist does.
	 */
	Playlist playlist;

	TrackAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener menuListener, Playlist playlist) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Each listener is attached once per holder and reads the position when the event fires,
		// so a recycled row reports the position it shows now, or NO_POSITION during a pending
		// layout change.
		final TrackHolder holder = new TrackHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickListener.onTrackSelected(holder.getAdapterPosition());
			}
		});
		// A long press opens this menu; the framework hands the chosen entry to the activity's
		// onContextItemSelected.
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = playlist.itemAt(position);
		// Falls back to the URL when the title is null or empty.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
		boolean hasDescription = item.description != null && item.description.length() > 0;
		holder.description.setText(hasDescription ? item.description : "");
		// GONE lets a row without a description collapse to the title's height.
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		// INVISIBLE rather than GONE keeps the mark's space, so rows keep one layout whether
		// marked or not.
		holder.mark.setVisibility(position == playlist.currentIndex() ? View.VISIBLE : View.INVISIBLE);
	}
}
