/*
 * Tracks the results of the cache-loading worker for the service that owns this receiver. A result
 * is used only when its file name equals the service's loadingFileName. Any other result is
 * dropped, so a load that was started and then replaced by a newer one has no effect. On a
 * successful load, the parcelled map replaces the service's live cache and the loading state is
 * cleared. A cancelled or failed load is only forwarded, and then the loading state is cleared.
 */
package net.mivorio.dev526925.app498956;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("net.mivorio.dev526925.app498956.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("net.mivorio.dev526925.app498956.extra.FILENAME");
			if (fileName != null) {
				// Suppose loadCache("a") is followed by loadCache("b"). loadingFileName is now
				// "b", so a late LOADED result for "a" fails this test and is ignored.
				if (fileName.equals(service.loadingFileName)) {
					service.cacheFileName = fileName;
					// The map from the intent replaces the whole store that every CacheStore
					// method of the service delegates to. cacheFileName was set just above, so it
					// now names the file this map came from.
					service.cache = (AudioCacheMap)intent.getParcelableExtra("net.mivorio.dev526925.app498956.extra.AUDIO_CACHE");
					if (fileName.equals(service.pendingLoadName)) service.pendingLoadName = "";
					// The new map arrives without the listener that onCreate attached, so a
					// LoaderCacheListener built around this receiver is attached here.
					service.cache.setListener(new LoaderCacheListener(this));
					service.broadcastLoaded(fileName);
					// The loading state is cleared only after the outgoing LOADED broadcast has
					// been sent.
					service.loading = false;
					service.loadingFileName = "";
				}
			}      				
		} else if ("net.mivorio.dev526925.app498956.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String fileName = intent.getStringExtra("net.mivorio.dev526925.app498956.extra.FILENAME");
			if (fileName != null) {
				if (fileName.equals(service.loadingFileName)) {
					service.broadcastCancelled(fileName);
					service.loading = false;
					service.loadingFileName = "";
				}
			}      				
		} else if ("net.mivorio.dev526925.app498956.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String fileName = intent.getStringExtra("net.mivorio.dev526925.app498956.extra.FILENAME");
			if (fileName != null) {
				if (fileName.equals(service.loadingFileName)) {
					service.broadcastError();
					service.loading = false;
					service.loadingFileName = "";
				}
			}     				
		}
	}
}
