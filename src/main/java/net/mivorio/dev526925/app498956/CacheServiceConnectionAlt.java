package net.mivorio.dev526925.app498956;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the AudioCacheService and asks it to load this activity's cache file.
 */
final class CacheServiceConnectionAlt implements ServiceConnection {
    final Audio75265 activity;

    CacheServiceConnectionAlt(Audio75265 audio75265) {
        this.activity = audio75265;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        this.activity.cacheServiceBound = true;
        // The file name carries the activity class name, so this activity's cache data is kept
        // apart.
        this.activity.cacheService.requestLoad("Audio75265_cache.dat");
        Audio75265.getSavedPlaybackMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.activity.cacheServiceBound = false;
        // On disconnect the activity's cache state is cleared along with the bound flag.
        this.activity.clearCacheState();
        Audio75265.getSavedPlaybackMode();
    }
}
