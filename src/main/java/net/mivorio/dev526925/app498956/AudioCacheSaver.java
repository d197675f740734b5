package net.mivorio.dev526925.app498956;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AUDIO_CACHE map to the app file named by FILENAME and answers SAVED, CANCELLED (the
 * service was stopped during the save) or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("net.mivorio.dev526925.app498956.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("net.mivorio.dev526925.app498956.extra.AUDIO_CACHE");
		String result = "net.mivorio.dev526925.app498956.AudioCacheSaver.broadcast.SAVED";
		// The entries go to a scratch file that replaces the named one only when complete, so a
		// cancelled or failed save leaves the last saved cache in place.
		File scratch = getFileStreamPath(fileName + ".tmp");
		try {
			ObjectOutputStream out = new ObjectOutputStream(openFileOutput(scratch.getName(), MODE_PRIVATE));
			try {
				synchronized (map) {
					out.writeObject(map.items);
				}
			} finally {
				out.close();
			}
			if (cancelled) {
				result = "net.mivorio.dev526925.app498956.AudioCacheSaver.broadcast.CANCELLED";
			} else if (!scratch.renameTo(getFileStreamPath(fileName))) {
				throw new IOException("cannot replace " + fileName);
			}
		} catch (IOException e) {
			result = "net.mivorio.dev526925.app498956.AudioCacheSaver.broadcast.ERROR";
		}
		scratch.delete();
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev526925.app498956.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
