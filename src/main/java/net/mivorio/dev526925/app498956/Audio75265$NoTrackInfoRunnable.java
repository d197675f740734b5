/*
 * Removes dialog 3 and shows a long toast saying the track info could not be read. Run it on the
 * UI thread, since it touches dialogs and toasts.
 */
package net.mivorio.dev526925.app498956;

import android.widget.Toast;

final class Audio75265$NoTrackInfoRunnable implements Runnable {
    final Audio75265 activity;

    Audio75265$NoTrackInfoRunnable(Audio75265 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
