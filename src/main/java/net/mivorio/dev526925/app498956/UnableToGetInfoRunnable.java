/*
 * Removes GETTING_TRACK_INFO_DIALOG and shows a long toast that the track info could not be
 * fetched. Both calls touch the UI, so it has to run on the main thread.
 */
package net.mivorio.dev526925.app498956;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio75266 activity;

    UnableToGetInfoRunnable(Audio75266 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio75266.GETTING_TRACK_INFO_DIALOG);
        // Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
