package net.mivorio.dev526925.app498956;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per track of a playlist, inflated from the screen's row layout, which holds the
 * TextViews row_title and row_description. Positions are playlist indices. The current track's
 * title is bold and starts with a mark of the player state: "▶" playing, "❚❚" paused, "…"
 * preparing.
 */
public class PlaylistAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/** Shows another playlist (or none) and redraws. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
		TextView titleView = (TextView) row.findViewById(R.id.row_title);
		TextView descriptionView = (TextView) row.findViewById(R.id.row_description);
		AudioItem item = getItem(position);
		String title = "";
		String description = "";
		if (item != null) {
			// Untitled tracks show their uri instead.
			title = item.getTitle().length() > 0 ? item.getTitle() : item.getUri();
			description = item.getDescription();
		}
		boolean current = playlist != null && playlist.isCurrentIndex(position);
		if (current) {
			title = stateMark(playlist.getPlayerState()) + title;
		}
		titleView.setText(title);
		titleView.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		descriptionView.setText(description);
		return row;
	}

	private static String stateMark(PlayerState state) {
		switch (state) {
			case Playing:
				return "\u25B6 ";
			case Paused:
				return "\u275A\u275A ";
			case Preparing:
				return "\u2026 ";
			default:
				return "";
		}
	}
}
