package net.mivorio.dev526925.app498956;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the app file named by FILENAME back into a map and answers LOADED (with the map as
 * AUDIO_CACHE), CANCELLED (the service was stopped during the load) or ERROR, each with FILENAME.
 * A file never saved loads as an empty map, so the service takes the name over and later saves
 * write to it.
 */
public class AudioCacheLoader extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("net.mivorio.dev526925.app498956.extra.FILENAME");
		AudioCacheMap map = new AudioCacheMap();
		String result = "net.mivorio.dev526925.app498956.AudioCacheLoader.broadcast.LOADED";
		try {
			ObjectInputStream in = new ObjectInputStream(openFileInput(fileName));
			try {
				map.items.putAll((Map<String, CacheItem>) in.readObject());
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// Never saved: the empty map is loaded.
		} catch (Exception e) {
			// Unreadable, or not a cache file (ClassNotFoundException, ClassCastException).
			result = "net.mivorio.dev526925.app498956.AudioCacheLoader.broadcast.ERROR";
		}
		if (cancelled) result = "net.mivorio.dev526925.app498956.AudioCacheLoader.broadcast.CANCELLED";
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev526925.app498956.extra.FILENAME", fileName);
		broadcast.putExtra("net.mivorio.dev526925.app498956.extra.AUDIO_CACHE", map);
		sendBroadcast(broadcast);
	}
}
