package net.mivorio.dev526925.app498956;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * Storage state and the app's cache settings for callers without a Context. The settings are read
 * from the app's default preferences through the application context that AudioCacheService sets
 * when it is created; their callers (CacheRefreshTask) only ask while a cache service is bound,
 * and before that the defaults apply.
 */
public final class AppSettings {
	static Context context;

	private AppSettings() {
	}

	public static boolean isStorageReady() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Queued tracks are downloaded into the cache unless the user turned caching off.
	public static boolean isCacheEnabled() {
		return (context == null) || PreferenceManager.getDefaultSharedPreferences(context).getBoolean("CACHE_ENABLED", true);
	}

	// Downloaded protected tracks keep their saved flag only when the user turned prefetch on.
	public static boolean isPrefetchEnabled() {
		return (context != null) && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREFETCH_ENABLED", false);
	}
}
