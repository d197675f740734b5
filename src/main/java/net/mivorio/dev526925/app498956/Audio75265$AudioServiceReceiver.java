/*
 * Turns audio service broadcasts into screen updates on the activity passed to its constructor.
 * Every intent is ignored unless the service is on that activity's playlist. A state change resets
 * or advances the seek bar, time label, play and pause buttons and the blinking of a paused time,
 * and then forces the list to redraw. Position, now-playing text and error broadcasts update the
 * seek bar, the time label or the title. The receiver reads and writes the activity's
 * package-visible fields directly, so it follows the same lazy view lookups that Audio75265 uses.
 */
package net.mivorio.dev526925.app498956;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Broadcast receiver for events received from the audio service.
 */
public class Audio75265$AudioServiceReceiver extends BroadcastReceiver {
  final Audio75265 activity;

  public Audio75265$AudioServiceReceiver(Audio75265 activity) {
    this.activity = activity;
  }

  /**
   * Maps the state extra to a PlayerState by enum constant name. A missing extra, or a name with
   * no matching constant, gives null, and the switch below is then skipped instead of throwing.
   */
  private static PlayerState parseState(String value) {
    if (value == null) {
      return null;
    }
    try {
      return PlayerState.valueOf(value);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // Broadcasts that arrive while there is no service or playlist, or while the service plays a
    // different playlist, change nothing. This way the screen never shows another playlist's
    // progress or state.
    if (activity.isServiceOnThisPlaylist()) {
      if ("net.mivorio.dev526925.app498956.broadcast.STATE_CHANGED".equals(action)) {
        String stateValue = intent.getStringExtra("net.mivorio.dev526925.app498956.extra.STATE");
        PlayerState state = parseState(stateValue);
        if (state != null) {
        switch (state) {
          case Stopped:
            // onStop clears the seekBar field, so after a restart it may be null here. It is
            // looked up again before being reset to 0.
            if (activity.seekBar == null) {
                activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
            }
            if (activity.seekBar != null) {
                activity.seekBar.setProgress(0);
            }
            activity.setCurrentTime("0:00");
            activity.updatePlayPauseButtons(false);

            // Show the current time again
            if ((activity.progressController != null) && (activity.currentTimeView != null)) {
                activity.progressController.stopBlinking();

                activity.currentTimeView.setVisibility(View.VISIBLE);
            }

            // Only a title other than the no-track text is blanked: after a stop the old track
            // name disappears, while a no-track message stays. A null statusText also leaves the
            // title alone.
            if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                activity.setTrackTitle("");
            }
            break;

          // Paused hides the pause button and starts blinking the current time. The Stopped,
          // Preparing and Playing branches each stop the blinking and make the time visible again,
          // so blinking lasts only while paused.
          case Paused:
            activity.updatePlayPauseButtons(false);

            if (activity.progressController != null) {
                activity.progressController.startBlinking();
            }
            break;

          // A new track is starting, so its title comes from the service, and the bar and time
          // label go back to 0:00 before any POSITION_CHANGED arrives.
          case Preparing:
            if (activity.audioService != null) {
                activity.setTrackTitle(activity.audioService.getNowPlayingText());
            }

            activity.updatePlayPauseButtons(true);

            // Show the current time again
            if ((activity.progressController != null) && (activity.currentTimeView != null)) {
                activity.progressController.stopBlinking();

                activity.currentTimeView.setVisibility(View.VISIBLE);
            }

            if (activity.seekBar != null) {
                activity.seekBar.setProgress(0);
            }
            activity.setCurrentTime("0:00");
            break;

          case Playing:
            // updateSeekBar reads the duration and position from the service, sets the labels, and
            // posts the progress updater while the service plays.
            activity.updateSeekBar();
            activity.updatePlayPauseButtons(true);

            // Show the current time again
            if ((activity.progressController != null) && (activity.currentTimeView != null)) {
                activity.progressController.stopBlinking();

                activity.currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
        }
        }

        // Force repaint of the list item
        BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
        // Reached for every STATE_CHANGED on this playlist, even one with an unknown or missing
        // state, so the rows are always redrawn from the current playlist.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
      }
      else if ("net.mivorio.dev526925.app498956.broadcast.POSITION_CHANGED".equals(action)) {
          if (activity.seekBar != null) {
              // Update seek percentage so the user sees what's going on.
              int seekPosition = intent.getIntExtra("net.mivorio.dev526925.app498956.extra.SEEK_POSITION", 0);

              // The extra defaults to 0 when absent, so a position broadcast without it moves the
              // bar to the start. The same value is formatted for the time label.
              activity.seekBar.setProgress(seekPosition);
              activity.setCurrentTime(TimeFormat.format(seekPosition));
          }
      } else if ("net.mivorio.dev526925.app498956.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String title = intent.getStringExtra("net.mivorio.dev526925.app498956.extra.NOW_PLAYING_TEXT");
          // A missing or empty title shows the no-track text. A real title is swapped for "" while
          // the service is stopped and the screen shows something other than the no-track text,
          // which matches the blanking in the Stopped branch.
          if (title == null || title.length() == 0) {
              title = activity.getString(R.string.no_track);
          } else if ((activity.audioService != null) && (activity.audioService.getPlayerState() == PlayerState.Stopped)
                     && (activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
              // Don't let service wipe out the transition text if we're in the stopped state
              title = "";
          }

          activity.setTrackTitle(title);
      } else if ("net.mivorio.dev526925.app498956.broadcast.TRACK_CHANGED".equals(action)) {
          // Nothing to do
      } else if ("net.mivorio.dev526925.app498956.broadcast.ERROR".equals(action)) {
          final String errorTxt = intent.getStringExtra("net.mivorio.dev526925.app498956.extra.ERROR_MESSAGE");
          // An error broadcast without a message leaves the current title unchanged.
          if (errorTxt != null) {
              activity.setTrackTitle(errorTxt);
          }
      }
    }
  }
}
