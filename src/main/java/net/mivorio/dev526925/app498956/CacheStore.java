package net.mivorio.dev526925.app498956;

/**
 * A cache of downloaded tracks: one entry per URI with its status, saved flag, file path and
 * stored playback progress.
 */
public interface CacheStore {
	String getCacheDirectory();
	String createPath(String fromUri);
	boolean containsItem(String fromUri);
	boolean isCached(String fromUri);
	CacheItemState getStatus(String fromUri);
	CacheItem getItem(String fromUri);
	String getPath(String fromUri);
	String getTempPath(String fromUri);
	void updateItem(String fromUri, int elapsed, CacheItemState status);
	void setProgress(String fromUri, int progress);
	void setStatus(String fromUri, CacheItemState status);
	void setPath(String fromUri, String toPath);
	void setSaved(String fromUri, boolean saved);
	void setListener(AudioCacheCallback listener);
}
