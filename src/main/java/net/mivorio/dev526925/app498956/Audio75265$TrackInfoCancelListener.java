/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled, as
 * TrackInfoOkListener does on OK.
 */
package net.mivorio.dev526925.app498956;

import android.content.DialogInterface;

final class Audio75265$TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Audio75265 activity;

    Audio75265$TrackInfoCancelListener(Audio75265 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.showingTrackInfo = false;
    }
}
