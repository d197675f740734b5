package net.mivorio.dev526925.app498956;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index (-1 = none), the player state of that track, and
 * the playback and repeat modes that next and previous follow. The id is the playlist's path, such
 * as "Audio75265/playlist_498956_526925_75265"; the part before the last '/' is the folder that
 * holds its asset clips. Built by PlaylistExpander and PlaylistFile.
 */
public class Playlist {
	private static final Random RANDOM = new Random();
	/** Bumped by prepareComparison, so each playlist takes a fresh look at its track list. */
	private static volatile int comparisonRound;

	private final String id;
	private final List<AudioItem> tracks;
	// Plain metadata, copied from playlist to playlist by PlaylistExpander and kept in the file.
	String title = "";
	String description = "";
	String image = "";
	String author = "";
	String subtitle = "";
	String category = "";
	String details = "";
	String attributes = "";
	String properties = "";
	String extras = "";
	String options = "";
	String settings = "";
	String state = "";

	private int currentIndex = -1;
	private PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlayerState playerState = PlayerState.Stopped;
	/** Shuffle order: a permutation of the indices, or null until shuffle is first needed. */
	int[] order;

	private List<String> trackUris;
	private int trackUrisRound = -1;

	Playlist(String id, List<AudioItem> tracks) {
		this.id = id != null ? id : "";
		this.tracks = tracks != null ? tracks : new ArrayList<AudioItem>();
	}

	/**
	 * True when the type array names a "playlist" entry with a file, which PlaylistExpander would
	 * fetch and expand.
	 */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayId);
		String[] files = resources.getStringArray(filesArrayId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (MediaType.fromToken(types[i]) == MediaType.PLAYLIST && files[i] != null && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Call before comparing playlists with matches: the comparisons then see any change made
	 * through getTracks since the last round.
	 */
	public static void prepareComparison() {
		comparisonRound++;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getImage() {
		return image;
	}

	public String getAuthor() {
		return author;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getCategory() {
		return category;
	}

	public String getDetails() {
		return details;
	}

	public String getAttributes() {
		return attributes;
	}

	public String getProperties() {
		return properties;
	}

	public String getExtras() {
		return extras;
	}

	public String getOptions() {
		return options;
	}

	public String getSettings() {
		return settings;
	}

	public String getState() {
		return state;
	}

	/** The track list itself, in list order (not play order). */
	public List<AudioItem> getTracks() {
		return tracks;
	}

	/** The part of the id before its last '/', or "" when there is none. */
	public String getFolder() {
		int slash = id.lastIndexOf('/');
		return slash > 0 ? id.substring(0, slash) : "";
	}

	public int size() {
		return tracks.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	/** The item at index, or null when the index is out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	/** The uri of the item at index (its cache key), or null when the index is out of range. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.getUri() : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An index out of range leaves no current track (-1). */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	/** First index holding the same item (see AudioItem.isSameItem), or -1. */
	public int indexOfItem(AudioItem item) {
		for (int i = 0; i < tracks.size(); i++) {
			if (AudioItem.isSameItem(tracks.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	/** First index whose item has this uri, or -1. */
	public int indexOfUri(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			if (tracks.get(i).getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track of the play order and returns the new current index. A track that
	 * ended on its own (AUTOMATIC) is repeated under ONE_TRACK. At the end of the order ALL_TRACKS
	 * wraps to the start, an AUTOMATIC step otherwise leaves no current track (-1, the playlist is
	 * over) and a MANUAL one stays on the last track. With no current track the first of the order
	 * becomes current.
	 */
	public synchronized int next(AdvanceMode mode) {
		int count = tracks.size();
		if (count == 0) {
			return currentIndex = -1;
		}
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		int[] playOrder = playOrder();
		int position = positionOf(playOrder, currentIndex);
		if (position == -1) {
			currentIndex = playOrder[0];
		} else if (position + 1 < count) {
			currentIndex = playOrder[position + 1];
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = playOrder[0];
		} else if (mode == AdvanceMode.AUTOMATIC) {
			currentIndex = -1;
		}
		return currentIndex;
	}

	/**
	 * Moves to the previous track of the play order and returns the new current index. At the
	 * start ALL_TRACKS wraps to the end, otherwise the first track stays current. With no current
	 * track the first of the order becomes current.
	 */
	public synchronized int previous() {
		int count = tracks.size();
		if (count == 0) {
			return currentIndex = -1;
		}
		int[] playOrder = playOrder();
		int position = positionOf(playOrder, currentIndex);
		if (position == -1) {
			currentIndex = playOrder[0];
		} else if (position > 0) {
			currentIndex = playOrder[position - 1];
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = playOrder[count - 1];
		}
		return currentIndex;
	}

	/**
	 * Draws a new shuffle order. The current track, if any, comes first, so a pass through the
	 * order plays every other track once after it.
	 */
	public synchronized void shuffle() {
		int count = tracks.size();
		int[] shuffled = new int[count];
		for (int i = 0; i < count; i++) {
			shuffled[i] = i;
		}
		for (int i = count - 1; i > 0; i--) {
			swap(shuffled, i, RANDOM.nextInt(i + 1));
		}
		if (isValidIndex(currentIndex)) {
			swap(shuffled, 0, positionOf(shuffled, currentIndex));
		}
		order = shuffled;
	}

	/** True when other has this playlist's id, so it is this playlist in some version. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id.equals(other.id);
	}

	/** True when other is this playlist with the same tracks in the same list order. */
	public boolean matches(Playlist other) {
		return other == this || (isSamePlaylist(other) && trackUris().equals(other.trackUris()));
	}

	/**
	 * True when other is a version of this playlist whose tracks or current track differ from
	 * this one's. Another playlist altogether does not count as differing.
	 */
	public boolean differsFrom(Playlist other) {
		return isSamePlaylist(other) && (!matches(other) || currentIndex != other.currentIndex);
	}

	/** True when other matches this playlist and next would visit its tracks in the same order. */
	public boolean hasSameOrder(Playlist other) {
		return other == this || (matches(other) && Arrays.equals(currentOrder(), other.currentOrder()));
	}

	public PlaybackMode getPlaybackMode() {
		return playbackMode;
	}

	/** SHUFFLE uses the current shuffle order, drawing one when none fits the track list. */
	public void setPlaybackMode(PlaybackMode mode) {
		playbackMode = mode != null ? mode : PlaybackMode.SEQUENTIAL;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode mode) {
		repeatMode = mode != null ? mode : RepeatMode.OFF;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public void setPlayerState(PlayerState state) {
		playerState = state != null ? state : PlayerState.Stopped;
	}

	/** The order next and previous follow, drawing a shuffle order when one is needed. */
	private int[] playOrder() {
		if (playbackMode == PlaybackMode.SHUFFLE && (order == null || order.length != tracks.size())) {
			shuffle();
		}
		return currentOrder();
	}

	private int[] currentOrder() {
		if (playbackMode == PlaybackMode.SHUFFLE && order != null && order.length == tracks.size()) {
			return order;
		}
		int[] sequence = new int[tracks.size()];
		for (int i = 0; i < sequence.length; i++) {
			sequence[i] = i;
		}
		return sequence;
	}

	private synchronized List<String> trackUris() {
		if (trackUris == null || trackUrisRound != comparisonRound) {
			List<String> uris = new ArrayList<String>(tracks.size());
			for (AudioItem item : tracks) {
				uris.add(item.getUri());
			}
			trackUris = uris;
			trackUrisRound = comparisonRound;
		}
		return trackUris;
	}

	private static int positionOf(int[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		return -1;
	}

	private static void swap(int[] values, int i, int j) {
		int value = values[i];
		values[i] = values[j];
		values[j] = value;
	}
}
