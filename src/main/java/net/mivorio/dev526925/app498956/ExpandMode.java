package net.mivorio.dev526925.app498956;

/**
 * How PlaylistExpander.build replaces "playlist" entries by the tracks of the file they name.
 */
public enum ExpandMode {
	/** Fetch each playlist file and add its entries as tracks. */
	AUTOMATIC
}
