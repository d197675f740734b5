/*
 * A broadcast receiver that holds a field for the activity; its onReceive takes no action for any
 * intent it gets.
 */
package net.mivorio.dev526925.app498956;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio75266$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio75266 activity;

    @Override
    public void onReceive( Context context, Intent intent )
    {
    }
}
