/*
 * Turns the user's seek bar drags into seeks on the audio service, in the whole seconds its seekTo
 * takes.
 */
package net.mivorio.dev526925.app498956;

import android.widget.SeekBar;

final class Audio75265$SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio75265 activity;

    Audio75265$SeekBarListener(Audio75265 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && this.activity.audioService != null) {
            // The service seeks only when it plays this screen's playlist, but the time label
            // follows the drag either way.
            if (this.activity.isServiceOnThisPlaylist()) {
                this.activity.audioService.seekTo(progress);
            }
            this.activity.setCurrentTime(TimeFormat.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
