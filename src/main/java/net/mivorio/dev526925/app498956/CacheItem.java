package net.mivorio.dev526925.app498956;

import java.io.Serializable;

/**
 * One cache entry. saved is true while the downloaded file is kept at path; progress is the
 * stored playback position in ms. Serializable for the cache file AudioCacheSaver writes.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final CacheItem EMPTY = new CacheItem();

	CacheItemState state = CacheItemState.NONE;
	boolean saved;
	String path = "";
	int progress;

	// The shared entry answered for unknown URIs; it is never changed.
	public static CacheItem empty() {
		return EMPTY;
	}

	public CacheItemState getState() {
		return state;
	}

	public boolean isSaved() {
		return saved;
	}
}
