/*
 * Handles the results of the cache-saving worker and releases any load that requestLoad deferred.
 * Each outcome (saved, cancelled or error) is used only when its file name equals the service's
 * savingFileName. When it matches, the outcome is rebroadcast, the saving state is cleared, and
 * the load queued in pendingLoadName is started if there is one. A switch to another cache file
 * therefore goes ahead whether or not the save of the current file succeeded.
 */
package net.mivorio.dev526925.app498956;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("net.mivorio.dev526925.app498956.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String fileName = intent.getStringExtra("net.mivorio.dev526925.app498956.extra.FILENAME");
			if (fileName != null) {
				if (fileName.equals(service.savingFileName)) {
					service.broadcastSaved(fileName);
					service.saving = false;
					service.savingFileName = "";
					// requestLoad stores the target here while the current file is saved. This is
					// where that deferred load finally runs. loadCache already clears
					// pendingLoadName when it matches the name it loads, so the reset on the next
					// line is a second guard.
					if ((service.pendingLoadName != null) && (service.pendingLoadName.length() > 0)) {
						service.loadCache(service.pendingLoadName);
						service.pendingLoadName = "";
					}
				}
			}      				
		} else if ("net.mivorio.dev526925.app498956.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String fileName = intent.getStringExtra("net.mivorio.dev526925.app498956.extra.FILENAME");
			if (fileName != null) {
				if (fileName.equals(service.savingFileName)) {
					service.broadcastCancelled(fileName);
					service.saving = false;
					service.savingFileName = "";
					// A cancelled save still hands control to the queued load, in the same way as
					// a completed one.
					if ((service.pendingLoadName != null) && (service.pendingLoadName.length() > 0)) {
						service.loadCache(service.pendingLoadName);
						service.pendingLoadName = "";
					}
				}
			}      				
		} else if ("net.mivorio.dev526925.app498956.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String fileName = intent.getStringExtra("net.mivorio.dev526925.app498956.extra.FILENAME");
			if (fileName != null) {
				if (fileName.equals(service.savingFileName)) {
					service.broadcastError();
					service.saving = false;
					service.savingFileName = "";
					// A failed save also releases the queued load, so a switch of cache file never
					// stays blocked behind a save error.
					if ((service.pendingLoadName != null) && (service.pendingLoadName.length() > 0)) {
						service.loadCache(service.pendingLoadName);
						service.pendingLoadName = "";
					}
				}
			}     				
		}
	}
}
