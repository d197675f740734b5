/*
 * Connects the activity to the cache service. A connect stores the service, sets cacheBound and
 * requests loading of the activity's named cache file. A disconnect clears cacheBound and the
 * activity's cache state.
 */
package net.mivorio.dev526925.app498956;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    final Audio75266 activity;

    CacheServiceConnection(Audio75266 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Throws ClassCastException unless the binder is a ServiceBinder wrapping an
        // AudioCacheService.
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        this.activity.cacheBound = true;
        this.activity.cacheService.requestLoad("Audio75266_cache.dat");
        this.activity.getShuffleMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.activity.cacheBound = false;
        this.activity.clearCacheState();
        this.activity.getShuffleMode();
    }
}
