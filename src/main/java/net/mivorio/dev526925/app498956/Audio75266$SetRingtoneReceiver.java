/*
 * Listens for the two results of the SetRingtoneService that setAsSound starts. Both branches are
 * empty, so neither a set ringtone nor an error changes the screen.
 */
package net.mivorio.dev526925.app498956;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio75266$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio75266 activity;

    /**
     * Created and registered in onStart, and unregistered in onStop.
     */
    public Audio75266$SetRingtoneReceiver( Audio75266 activity )
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        String action = intent.getAction();
        if( "net.mivorio.dev526925.app498956.SetRingtoneService.RINGTONE_SET".equals( action ) )
        {
        }
        else if( "net.mivorio.dev526925.app498956.SetRingtoneService.ERROR".equals( action ) )
        {
        }
    }
}
