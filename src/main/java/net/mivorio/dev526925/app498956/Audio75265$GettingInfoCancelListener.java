/*
 * Cancels the activity's running item task when the user cancels the dialog, then resets the track
 * info view and removes dialog 3.
 */
package net.mivorio.dev526925.app498956;

import android.content.DialogInterface;

final class Audio75265$GettingInfoCancelListener implements DialogInterface.OnCancelListener {
    final Audio75265 activity;

    Audio75265$GettingInfoCancelListener(Audio75265 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // Without a task set, cancelling the dialog changes nothing.
        if (this.activity.itemTask != null) {
            this.activity.itemTask.cancel(true);
            this.activity.refreshTrackInfoView();
            this.activity.clearTrackInfo();
            this.activity.removeDialog(3);
        }
    }
}
