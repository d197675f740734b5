package net.mivorio.dev526925.app498956;

import android.view.View;

final class Audio75265$ProgressListener implements Runnable {
    final Audio75265 activity;

    Audio75265$ProgressListener(Audio75265 activity) {
        this.activity = activity;
    }

    // Toggles the visibility of the time view on each run.
    @Override
    public final void run() {
        // Each run applies blinkVisible (visible or invisible), then flips it for the next run.
        // Nothing here reposts the runnable.
        // While the view is null, neither the visibility nor the flag changes.
        if (this.activity.currentTimeView != null) {
            if (this.activity.blinkVisible) {
                this.activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.activity.blinkVisible = !this.activity.blinkVisible;
        }
    }
}
