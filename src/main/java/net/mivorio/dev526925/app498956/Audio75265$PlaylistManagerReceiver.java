/*
 * Reacts to playlist manager broadcasts for the activity passed to its constructor. A loaded or
 * expanded playlist is taken from Audio75265_PlaylistManager.getCurrentPlaylist and given the
 * shuffle and repeat modes the activity reports. It is then attached to the audio service and
 * shown in the list. A PLAYLIST_NOT_LOADED broadcast starts an expansion instead. The refresh
 * indicator is hidden after PLAYLIST_EXPANDED, and after an ERROR whose status is ERROR_EXPANDING.
 * Unlike the audio receiver, it handles broadcasts whatever playlist the service is on.
 */
package net.mivorio.dev526925.app498956;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio75265$PlaylistManagerReceiver extends BroadcastReceiver {
  final Audio75265 activity;

  public Audio75265$PlaylistManagerReceiver(Audio75265 activity) {
    this.activity = activity;
  }

  /**
   * Maps the status extra to a PlaylistStatus by constant name. A missing or unknown name gives
   * null, which the ERROR branch skips.
   */
  private static PlaylistStatus parseStatus(String value) {
    if (value == null) {
      return null;
    }
    try {
      return PlaylistStatus.valueOf(value);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("net.mivorio.dev526925.app498956.Audio75265.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
      // Computed before activity.playlist is replaced, because it compares the service playlist
      // with the one shown until now. It is true when the service has no playlist or the same one,
      // and false when no service is bound.
      boolean isServicePlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
      // The modes are read from preferences before the swap, so the loaded playlist takes the
      // user's stored settings instead of whatever it carried.
      RepeatMode repeatMode = activity.getRepeatMode();
      PlaybackMode shuffleMode = activity.getShuffleMode();
      Playlist loadedPlaylist = Audio75265_PlaylistManager.getCurrentPlaylist();

      // When the manager has no current playlist, the screen and the service are left as they
      // were.
      if (loadedPlaylist != null) {
          activity.playlist = loadedPlaylist;

          // The modes are set before attachPlaylist, so the playlist handed to the service already
          // carries them.
          activity.playlist.setRepeatMode(repeatMode);
          activity.playlist.setPlaybackMode(shuffleMode);

          // Attach loaded playlist
          activity.attachPlaylist(activity.playlist);

          // Display refreshed items to user
          activity.updateListAdapter(activity.getListView());
          activity.updateShuffleIndicator(activity.getShuffleMode());
          activity.updateRepeatIndicator(activity.getRepeatMode());

          // Save latest playlist file
          activity.savePlaylist();

          // Reset audio service to use new playlist if we were using one before
          if (isServicePlaylist) {
              // The service moves to the new playlist only when it was on the old one or had none.
              // A service playing a different playlist keeps it.
              activity.audioService.setPlaylist(activity.playlist);
              activity.audioService.refresh();
          }

            // Update the seek bar for the new playlist
            activity.updateSeekBar();

            // Keep the paused display in sync
            if (activity.audioService != null) {
                // Neither the swap nor updateSeekBar starts blinking, so without this step a
                // paused service would show a steady time after a reload.
                if (activity.isServiceOnThisPlaylist() && activity.audioService.getPlayerState() == PlayerState.Paused) {
                    if (activity.progressController != null) {
                        activity.progressController.startBlinking();
                    }
                }
            }
        }
      }
    else if ("net.mivorio.dev526925.app498956.Audio75265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist was usable, so it is built anew. expandPlaylist sends the manager's
        // EXPAND action and shows the refresh indicator.
        activity.expandPlaylist();
    } else if ("net.mivorio.dev526925.app498956.Audio75265.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
      // Same steps as PLAYLIST_LOADED, except that nothing is saved here: expandPlaylist already
      // asked the manager to save after expanding. No seek bar or blink update is made either.
      boolean isServicePlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
      RepeatMode repeatMode = activity.getRepeatMode();
      PlaybackMode shuffleMode = activity.getShuffleMode();
      Playlist loadedPlaylist = Audio75265_PlaylistManager.getCurrentPlaylist();

      if (loadedPlaylist != null) {
          activity.playlist = loadedPlaylist;

          activity.playlist.setRepeatMode(repeatMode);
          activity.playlist.setPlaybackMode(shuffleMode);

          // Attach loaded playlist
          activity.attachPlaylist(activity.playlist);

          // Update listview
          activity.updateListAdapter(activity.getListView());
          activity.updateShuffleIndicator(activity.getShuffleMode());
          activity.updateRepeatIndicator(activity.getRepeatMode());

          // Reset audio service to use new playlist if we were using one before
          if (isServicePlaylist) {
              activity.audioService.setPlaylist(activity.playlist);
              activity.audioService.refresh();
          }
      }
      // Hidden whether or not a playlist came back, so the indicator stops once the expansion has
      // answered.
      activity.hideRefreshProgress();
    } else if ("net.mivorio.dev526925.app498956.Audio75265.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      // Nothing to do
    } else if ("net.mivorio.dev526925.app498956.Audio75265.PlaylistManager.broadcast.ERROR".equals(action)) {
      String statusName = intent.getStringExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.STATUS");

      PlaylistStatus playlistStatus = parseStatus(statusName);
      if (playlistStatus != null) {
          switch (playlistStatus) {
              // Only an expansion failure needs the indicator hidden. Other statuses, and unknown
              // ones, are ignored.
              case ERROR_EXPANDING:
                  activity.hideRefreshProgress();
                  break;

              default:
                  break;
          }
      }
    }
  }
}
