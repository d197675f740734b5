package net.mivorio.dev526925.app498956;

/**
 * Why Playlist.next is called: the user asked for the next track, or the current one ended.
 */
public enum AdvanceMode {
	MANUAL,
	AUTOMATIC
}
