/*
 * Clears the activity's showingTrackInfo flag when a dialog this listener is set on is cancelled,
 * such as by the back key.
 */
package net.mivorio.dev526925.app498956;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio75266 activity;

    DialogCancelListener(Audio75266 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.showingTrackInfo = false;
    }
}
