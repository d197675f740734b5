package net.mivorio.dev526925.app498956;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the AudioCacheService and asks it to load this activity's cache file.
 */
final class CacheServiceConnection implements ServiceConnection {
    final Audio75263 activity;

    CacheServiceConnection(Audio75263 audio75263) {
        this.activity = audio75263;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        this.activity.cacheServiceBound = true;
        // The file name carries the activity class name, so this activity's cache data is kept
        // apart.
        this.activity.cacheService.requestLoad("Audio75263_cache.dat");
        Audio75263.getSavedPlaybackMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.activity.cacheServiceBound = false;
        // On disconnect the activity's cache state is cleared along with the flag.
        this.activity.clearCacheState();
        Audio75263.getSavedPlaybackMode();
    }
}
