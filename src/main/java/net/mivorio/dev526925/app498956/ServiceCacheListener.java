package net.mivorio.dev526925.app498956;

/**
 * Passes the status changes of the service's first cache map on as its STATUS_CHANGE broadcast.
 */
public class ServiceCacheListener implements AudioCacheCallback {
	private final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	public void onStatusChange(String fromUri, CacheItemState status) {
		service.broadcastStatusChange(fromUri, status);
	}
}
