package net.mivorio.dev526925.app498956;

import android.content.DialogInterface;

final class CancelTaskDialogListener implements DialogInterface.OnCancelListener {
    final Audio75263 activity;

    CancelTaskDialogListener(Audio75263 audio75263) {
        this.activity = audio75263;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // With no itemTask, cancelling does nothing. Otherwise the task is interrupted and the
        // info fields and dialog 3 are cleared.
        if (this.activity.itemTask != null) {
            this.activity.itemTask.cancel(true);
            this.activity.refreshTrackInfoView();
            this.activity.clearTrackInfo();
            this.activity.removeDialog(3);
        }
    }
}
