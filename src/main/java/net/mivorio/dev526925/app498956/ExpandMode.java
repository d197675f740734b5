package net.mivorio.dev526925.app498956;

/**
 * Whether PlaylistExpander.build replaces "playlist" entries by the tracks of the file they name.
 */
public enum ExpandMode {
	/** Fetch each playlist file and add its entries as tracks (the default). */
	AUTOMATIC,
	/** Keep playlist entries as they are and fetch nothing. */
	NONE
}
