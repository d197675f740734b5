package net.mivorio.dev526925.app498956;

/**
 * Order in which Playlist.next and previous visit the tracks: list order, or the playlist's shuffle
 * order.
 */
public enum PlaybackMode {
	SEQUENTIAL,
	SHUFFLE
}
