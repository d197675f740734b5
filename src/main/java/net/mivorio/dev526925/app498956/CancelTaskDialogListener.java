package net.mivorio.dev526925.app498956;

import android.content.DialogInterface;

final class CancelTaskDialogListener implements DialogInterface.OnCancelListener {
    final Audio75266 activity;

    CancelTaskDialogListener(Audio75266 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // With no pendingInfoTask, cancelling does nothing. Otherwise the task is interrupted and
        // the info fields and dialog 3 are cleared.
        if (this.activity.pendingInfoTask != null) {
            this.activity.pendingInfoTask.cancel(true);
            this.activity.refreshTrackInfoView();
            this.activity.clearTrackInfo();
            this.activity.removeDialog(Audio75266.GETTING_TRACK_INFO_DIALOG);
        }
    }
}
