/*
 * Mirrors the progress broadcasts of the file-download worker onto the matching item in the
 * service's cache, then re-announces them under the service's own broadcast actions. Each branch
 * reads the source URI and acts only when the URI is non-empty and already present in the cache.
 * Downloads that the cache does not know about are therefore ignored. DOWNLOADING and DOWNLOADED
 * update the item and are rebroadcast with the target path. CANCELLED only changes the stored
 * status. ERROR sets the ERROR status and forwards either the worker's message or a generic error.
 */
package net.mivorio.dev526925.app498956;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("net.mivorio.dev526925.app498956.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String uri = intent.getStringExtra("net.mivorio.dev526925.app498956.extra.FROM_URI");
	        if ((uri != null) && (uri.length() > 0)) {
	        	// containsItem filters out URIs that were never added to the cache, so setStatus
	        	// is never called for an unknown item.
	        	if (service.cache.containsItem(uri)) {
	        		String path = intent.getStringExtra("net.mivorio.dev526925.app498956.extra.TO_PATH");
	        		service.cache.setStatus(uri, CacheItemState.DOWNLOADING);
	        		service.broadcastDownloading(uri, path);
				}
        	}
        }
		
		if ("net.mivorio.dev526925.app498956.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String uri = intent.getStringExtra("net.mivorio.dev526925.app498956.extra.FROM_URI");
	        if ((uri != null) && (uri.length() > 0)) {
	        	if (service.cache.containsItem(uri)) {
	        		String path = intent.getStringExtra("net.mivorio.dev526925.app498956.extra.TO_PATH");
	        		// The item is marked saved before its status becomes DOWNLOADED. Anything that
	        		// reacts to the status change then already sees the file as saved.
	        		service.cache.setSaved(uri, true);
	        		service.cache.setStatus(uri, CacheItemState.DOWNLOADED);
	        		// The AUTOPLAY flag that download() placed on the worker intent comes back
	        		// here. It is passed on so the final DOWNLOADED broadcast still carries it.
	        		boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev526925.app498956.extra.AUTOPLAY", false);
	        		service.broadcastDownloaded(uri, path, autoPlay);
				}
        	}
        } else if ("net.mivorio.dev526925.app498956.FileDownloader.broadcast.CANCELLED".equals(action)) {
        	String uri = intent.getStringExtra("net.mivorio.dev526925.app498956.extra.FROM_URI");
	        if ((uri != null) && (uri.length() > 0)) {
	        	if (service.cache.containsItem(uri)) {
	        		// No outgoing broadcast is sent for a cancelled download. Only the stored
	        		// status shows the cancellation.
	        		service.cache.setStatus(uri, CacheItemState.CANCELLED);
				}
        	}
        } else if ("net.mivorio.dev526925.app498956.FileDownloader.broadcast.ERROR".equals(action)) {
        	String uri = intent.getStringExtra("net.mivorio.dev526925.app498956.extra.FROM_URI");
	        if ((uri != null) && (uri.length() > 0)) {
	        	if (service.cache.containsItem(uri)) {
	        		service.cache.setStatus(uri, CacheItemState.ERROR);
	        		String errorMessage = intent.getStringExtra("net.mivorio.dev526925.app498956.extra.ERROR_MESSAGE");
	                // If the ERROR_MESSAGE extra is missing or empty, the receiver falls back to
	                // the generic ERROR broadcast, which carries an empty FILE extra.
	                if ((errorMessage != null) && (errorMessage.length() > 0)) {
	                	service.broadcastErrorMessage(uri, errorMessage);
	                } else {
	                	service.broadcastError();
	                }
				}
        	}
        }
	}
}
