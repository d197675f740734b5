package net.mivorio.dev526925.app498956;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio75266 activity;

    UnableToGetInfoRunnable(Audio75266 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
