package net.mivorio.dev526925.app498956;

/**
 * Told by a CacheStore each time the status of one of its entries changes.
 */
public interface AudioCacheCallback {
	void onStatusChange(String fromUri, CacheItemState status);
}
