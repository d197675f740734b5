/*
 * Receives results from the ringtone service for the activity passed to its constructor. Both the
 * success action and the error action are accepted, and neither changes the screen.
 */
package net.mivorio.dev526925.app498956;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio75265$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio75265 activity;

	public Audio75265$SetRingtoneReceiver(Audio75265 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("net.mivorio.dev526925.app498956.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to report
		} else if ("net.mivorio.dev526925.app498956.SetRingtoneService.ERROR".equals(action)) {
			// Nothing to report
		}
	}
}
