/*
 * Moves the seek bar and time label to the service's current position. While the service is
 * playing it reposts the activity's progressRunnable after 1000 ms. Once playback stops, the
 * repost stops with it.
 */
package net.mivorio.dev526925.app498956;

final class ProgressUpdateRunnable implements Runnable {
    final Audio75266 activity;

    ProgressUpdateRunnable(Audio75266 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // With no service it returns at once, without reposting.
        if (this.activity.audioService == null) {
            return;
        }
        if (this.activity.seekBar != null) {
            int position = this.activity.audioService.getPosition();
            // A position of -1 still goes to the seek bar unchanged, but the label shows 0:00
            // instead of a formatted time.
            if (position != -1) {
                this.activity.seekBar.setProgress(position);
                this.activity.setCurrentTime(TimeFormat.format(position));
            } else {
                this.activity.seekBar.setProgress(position);
                this.activity.setCurrentTime("0:00");
            }
            if (this.activity.audioService.isPlaying()) {
                this.activity.seekBar.postDelayed(this.activity.progressRunnable, 1000);
            }
            return;
        }
        // With no seek bar only the labels are refreshed, and nothing is reposted.
        this.activity.refreshLabels();
    }
}
