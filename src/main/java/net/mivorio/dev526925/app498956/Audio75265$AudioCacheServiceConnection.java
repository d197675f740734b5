/*
 * Connects the activity to the cache service. A connect stores the service, sets cacheBound and
 * asks the service to load the activity's own cache file. A disconnect clears cacheBound and the
 * activity's cache state.
 */
package net.mivorio.dev526925.app498956;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio75265$AudioCacheServiceConnection implements ServiceConnection {
    final Audio75265 activity;

    Audio75265$AudioCacheServiceConnection(Audio75265 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast requires a ServiceBinder whose getService returns an AudioCacheService; any
        // other binder throws ClassCastException.
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        this.activity.cacheBound = true;
        this.activity.cacheService.requestLoad("Audio75265_cache.dat");
        this.activity.getShuffleMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.activity.cacheBound = false;
        this.activity.clearCacheState();
        this.activity.getShuffleMode();
    }
}
