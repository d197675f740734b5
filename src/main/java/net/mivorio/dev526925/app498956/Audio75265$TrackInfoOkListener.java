/*
 * Clears the showingTrackInfo flag that TrackInfoCallback sets before showing dialog 2, when the
 * dialog's button is clicked; which is ignored.
 */
package net.mivorio.dev526925.app498956;

import android.content.DialogInterface;

final class Audio75265$TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Audio75265 activity;

    Audio75265$TrackInfoOkListener(Audio75265 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.showingTrackInfo = false;
    }
}
