package net.mivorio.dev526925.app498956;

/**
 * The state of one cache entry: its download and, for the current track, its playback.
 */
public enum CacheItemState {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, PAUSED, STOPPED, STREAMING, CANCELLED, ERROR
}
