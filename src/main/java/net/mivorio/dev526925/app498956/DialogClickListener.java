/*
 * Clears showingTrackInfo when any button of the dialog it is set on is pressed; the which
 * argument is ignored.
 */
package net.mivorio.dev526925.app498956;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    final Audio75266 activity;

    DialogClickListener(Audio75266 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.showingTrackInfo = false;
    }
}
