/*
 * Broadcast receiver for audio cache events. Its onReceive accepts any intent and changes nothing,
 * so cache broadcasts leave the screen as it is.
 */
package net.mivorio.dev526925.app498956;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio75265$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio75265 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache events need no handling here
    }
}
