package net.mivorio.dev526925.app498956;

/**
 * How Playlist.next and previous behave at the current track and at the ends of the play order.
 */
public enum RepeatMode {
	/** The play order is run through once. */
	OFF,
	/** A track that ends on its own starts again; a manual step still moves on. */
	ONE_TRACK,
	/** The play order wraps around at both ends. */
	ALL_TRACKS
}
