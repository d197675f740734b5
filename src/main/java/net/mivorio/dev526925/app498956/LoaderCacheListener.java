package net.mivorio.dev526925.app498956;

/**
 * Passes the status changes of a loaded cache map on as the service's STATUS_CHANGE broadcast.
 */
public class LoaderCacheListener implements AudioCacheCallback {
	private final AudioCacheService$AudioCacheLoaderReceiver receiver;

	public LoaderCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	public void onStatusChange(String fromUri, CacheItemState status) {
		receiver.service.broadcastStatusChange(fromUri, status);
	}
}
