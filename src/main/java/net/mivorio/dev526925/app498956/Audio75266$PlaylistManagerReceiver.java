/*
 * Reacts to playlist-manager broadcasts for the activity. A loaded or expanded playlist replaces
 * the activity's list, takes the saved shuffle and repeat modes, is synced into the audio service
 * and is redrawn. A load that finds nothing starts an expansion, and an expansion error hides the
 * refresh spinner. The new list is read from Audio75266_PlaylistManager.getCurrentPlaylist, not
 * from the intent.
 */
package net.mivorio.dev526925.app498956;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio75266$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio75266 activity;

    public Audio75266$PlaylistManagerReceiver( Audio75266 activity )
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        String action = intent.getAction();
        if( "net.mivorio.dev526925.app498956.Audio75266.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
        {
            // Worked out before the playlist field is replaced, so it compares the service's list
            // with the old playlist. It is true when the service has no list or already plays this
            // one.
            boolean autoplayOnTransferOfControl = ( activity.audioService != null
                    && ( activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist( activity.playlist ) ) );

            // The modes come from preferences now and are written onto the loaded list, so the
            // user's saved choice wins over whatever the file held.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaybackMode playbackMode = activity.getShuffleMode();

            Playlist loadedPlaylist = Audio75266_PlaylistManager.getCurrentPlaylist();
            // When the manager holds no list, the old playlist and the screen stay as they were.
            if( loadedPlaylist != null )
            {
                activity.playlist = loadedPlaylist;

                activity.playlist.setRepeatMode( repeatMode );
                activity.playlist.setPlaybackMode( playbackMode );

                // Syncing before the redraw lets the service keep its current track within the new
                // list.
                activity.syncServicePlaylist( activity.playlist );

                activity.refreshList( activity.getListView() );

                activity.updateShuffleIndicator( activity.getShuffleMode() );
                activity.updateRepeatIndicator( activity.getRepeatMode() );
                // Written back right away.
                activity.savePlaylist();
                // The service is handed the new list again and refreshed, so its next play uses
                // it.
                if( autoplayOnTransferOfControl )
                {
                    activity.audioService.setPlaylist( activity.playlist );
                    activity.audioService.refresh();
                }

                activity.updateSeekBar();

                if( activity.audioService != null )
                {
                    // A paused track on this playlist restarts the time blinking, which otherwise
                    // only a Paused broadcast would start.
                    if( activity.isPlayingCurrentPlaylist() && activity.audioService.getPlayerState() == PlayerState.Paused )
                    {
                        if( activity.progressTicker != null )
                        {
                            activity.progressTicker.startBlinking();
                        }
                    }
                }
            }
        }
        else if( "net.mivorio.dev526925.app498956.Audio75266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
        {
            // try expanding it
            activity.expandPlaylist();
        }
        else if( "net.mivorio.dev526925.app498956.Audio75266.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
        {
        }
        else if( "net.mivorio.dev526925.app498956.Audio75266.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
        {
            // Takes the same steps as PLAYLIST_LOADED, except for savePlaylist and the paused
            // blink. The save is left out because expandPlaylist already asks the manager to save
            // after expanding.
            boolean autoplayOnTransferOfControl = ( activity.audioService != null
                    && ( activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist( activity.playlist ) ) );

            RepeatMode repeatMode = activity.getRepeatMode();
            PlaybackMode playbackMode = activity.getShuffleMode();

            Playlist loadedPlaylist = Audio75266_PlaylistManager.getCurrentPlaylist();
            if( loadedPlaylist != null )
            {
                activity.playlist = loadedPlaylist;

                activity.playlist.setRepeatMode( repeatMode );
                activity.playlist.setPlaybackMode( playbackMode );

                activity.syncServicePlaylist( activity.playlist );

                activity.refreshList( activity.getListView() );

                activity.updateShuffleIndicator( activity.getShuffleMode() );
                activity.updateRepeatIndicator( activity.getRepeatMode() );

                if( autoplayOnTransferOfControl )
                {
                    activity.audioService.setPlaylist( activity.playlist );
                    activity.audioService.refresh();
                }
            }
            // The spinner is hidden even when no list came back.
            activity.hideRefreshSpinner();
        }
        else if( "net.mivorio.dev526925.app498956.Audio75266.PlaylistManager.broadcast.ERROR".equals( action ) )
        {
            String statusName = intent.getStringExtra( "net.mivorio.dev526925.app498956.PlaylistManager.extra.STATUS" );
            // A missing status is ignored; a present one must name a PlaylistStatus constant.
            if( statusName != null )
            {
                PlaylistStatus status = PlaylistStatus.valueOf( statusName );
                switch( status )
                {
                    // Only ERROR_EXPANDING has an effect; the other statuses are passed over.
                    case ERROR_EXPANDING:
                    {
                        activity.hideRefreshSpinner();
                    }
                }
            }
        }
    }
}
