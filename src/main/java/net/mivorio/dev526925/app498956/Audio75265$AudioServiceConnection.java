/*
 * Connects the activity to the audio service and reconciles the two playlists once it is bound. A
 * connect stores the service, sets serviceBound, refreshes the seek bar and labels, and calls
 * resumePlayback if the service is Paused. If the activity holds a playlist, an empty service
 * adopts it. A non-empty service list that differs replaces the activity's list and the adapter's
 * list. Any pending sync runs next, and updateAfterConnect comes last on every connect.
 */
package net.mivorio.dev526925.app498956;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio75265$AudioServiceConnection implements ServiceConnection {
    final Audio75265 activity;

    Audio75265$AudioServiceConnection(Audio75265 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.activity.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        this.activity.serviceBound = true;
        this.activity.updateSeekBar();
        this.activity.refreshLabels();
        if (this.activity.audioService.getPlayerState() == PlayerState.Paused) {
            this.activity.resumePlayback();
        }
        // audioService was assigned just above, so only a null activity playlist skips the
        // reconciliation and the pending sync.
        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist playlist = this.activity.audioService.getPlaylist();
            // A null or zero-size service list is given the activity's list, then refreshed and
            // set to the activity's shuffle mode.
            if (playlist == null || playlist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refresh();
                this.activity.audioService.setPlaybackMode(this.activity.getShuffleMode());
            } else if (this.activity.playlist.differsFrom(playlist)) {
                this.activity.playlist = playlist;
                this.activity.audioService.refresh();
                this.activity.audioService.setPlaybackMode(this.activity.getShuffleMode());
                this.activity.getShuffleMode();
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            this.activity.getShuffleMode();
            // A pending sync runs once the service is bound: the list update plays track 0 when
            // the service is free for it, and clears the flag.
            if (this.activity.syncPending) {
                this.activity.updateListAdapter(this.activity.getListView());
            }
        }
        this.activity.updateAfterConnect();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Only the flag is cleared; audioService still refers to the old service object.
        this.activity.serviceBound = false;
    }
}
