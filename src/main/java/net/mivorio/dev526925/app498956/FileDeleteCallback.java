package net.mivorio.dev526925.app498956;

/**
 * Ends AudioCacheService.deleteCached once FileDeleteTask has run: a deleted file leaves the entry
 * unsaved and READY and is announced as DELETED; a file that could not be deleted stays cached and
 * is announced as an ERROR naming it.
 */
public class FileDeleteCallback {
	private final AudioCacheService service;
	private final String fromUri;
	private final String path;

	public FileDeleteCallback(AudioCacheService service, String fromUri, String path) {
		this.service = service;
		this.fromUri = fromUri;
		this.path = path;
	}

	void onDeleted(boolean deleted) {
		if (deleted) {
			service.setSaved(fromUri, false);
			service.setStatus(fromUri, CacheItemState.READY);
			service.broadcastDeleted(fromUri, path);
		} else {
			service.broadcastErrorFile(path);
		}
	}
}
