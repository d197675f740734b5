/*
 * Turns AudioService broadcasts into screen updates on the activity. State changes switch the play
 * and pause buttons, the seek bar, the time labels and the blinking. Position changes move the
 * seek bar, text changes set the track title, and errors show their message as the title. Every
 * broadcast is dropped unless the service is playing the activity's own playlist, so a service
 * busy with another list leaves this screen alone. It reads and writes the activity's
 * package-visible fields directly, so it must be built with the activity that registers it, as
 * onStart does.
 */
package net.mivorio.dev526925.app498956;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio75266$AudioServiceReceiver extends BroadcastReceiver
{
    final Audio75266 activity;

    /**
     * Holds the activity whose fields every handled broadcast changes; onStart creates one for
     * each registration.
     */
    public Audio75266$AudioServiceReceiver( Audio75266 activity )
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        String action = intent.getAction();

        // only handle event if same playlist
        if( activity.isPlayingCurrentPlaylist() )
        {
            if( "net.mivorio.dev526925.app498956.broadcast.STATE_CHANGED".equals( action ) )
            {
                String stateName = intent.getStringExtra( "net.mivorio.dev526925.app498956.extra.STATE" );
                // The STATE extra must hold the exact name of a PlayerState constant, because
                // valueOf throws for any other string.
                PlayerState state = PlayerState.valueOf( stateName );
                switch( state )
                {
                    // A new track is starting. The title comes from the service, pause is shown,
                    // blinking stops with the time visible, and the seek bar and the current time
                    // go back to zero.
                    case Preparing:
                    {
                        if( activity.audioService != null )
                        {
                            activity.setTrackTitle( activity.audioService.getNowPlayingText() );
                        }

                        activity.updatePlayPauseButtons( true );
                        if( activity.progressTicker != null && activity.currentTimeView != null )
                        {
                            activity.progressTicker.stopBlinking();
                            activity.currentTimeView.setVisibility( View.VISIBLE );
                        }
                        if( activity.seekBar != null )
                        {
                            activity.seekBar.setProgress( 0 );
                        }
                        // update UI
                        activity.setCurrentTime( "0:00" );
                    }
                    break;
                    case Playing:
                    {
                        // Playing resets the max, progress and labels from the service through
                        // updateSeekBar, which also schedules the next progress tick.
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons( true );
                        if( activity.progressTicker != null && activity.currentTimeView != null )
                        {
                            activity.progressTicker.stopBlinking();
                            activity.currentTimeView.setVisibility( View.VISIBLE );
                        }
                    }
                    break;
                    case Paused:
                    {
                        // Paused shows the play button and starts blinking the current time, while
                        // the seek bar keeps its place.
                        activity.updatePlayPauseButtons( false );
                        if( activity.progressTicker != null )
                        {
                            activity.progressTicker.startBlinking();
                        }
                    }
                    break;
                    case Stopped:
                    {
                        // The seek bar may not have been looked up yet, so it is found here before
                        // being reset to zero.
                        if( activity.seekBar == null )
                        {
                            activity.seekBar = (SeekBar) activity.findViewById( R.id.seekbar );
                        }
                        if( activity.seekBar != null )
                        {
                            activity.seekBar.setProgress( 0 );
                        }
                        activity.setCurrentTime( "0:00" );
                        activity.updatePlayPauseButtons( false );

                        if( activity.progressTicker != null && activity.currentTimeView != null )
                        {
                            activity.progressTicker.stopBlinking();
                            activity.currentTimeView.setVisibility( View.VISIBLE );
                        }
                        // clear the track info except for the case where a stream isn't playing yet
                        if( activity.statusText == null || activity.statusText.equals( activity.getString( R.string.no_track ) ) )
                        {
                            // do nothing
                        }
                        else
                        {
                            activity.setTrackTitle( "" );
                        }
                    }
                    break;
                }
                // After any state change the list adapter is told its data changed, so the rows
                // are rebuilt against the new state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if( "net.mivorio.dev526925.app498956.broadcast.POSITION_CHANGED".equals( action ) )
            {
                if( activity.seekBar != null )
                {
                    // The position extra, 0 when missing, is used both as seek bar progress and as
                    // the value formatted for the current-time label. Both therefore stay in the
                    // unit of the service duration that updateSeekBar sets as the max, and neither
                    // moves while the seek bar is null.
                    int positionSecs = intent.getIntExtra( "net.mivorio.dev526925.app498956.extra.SEEK_POSITION", 0 );
                    activity.seekBar.setProgress( positionSecs );
                    String positionLabel = TimeFormat.format( positionSecs );
                    activity.setCurrentTime( positionLabel );
                }
            }
            else if( "net.mivorio.dev526925.app498956.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String nowPlayingText = intent.getStringExtra( "net.mivorio.dev526925.app498956.extra.NOW_PLAYING_TEXT" );
                // An empty or missing text falls back to the no_track string, which the stopped
                // checks below and in the Stopped handling compare against.
                if( nowPlayingText == null || nowPlayingText.length() == 0 )
                {
                    nowPlayingText = activity.getString( R.string.no_track );
                }
                else
                {
                    // While the service is stopped, the title is cleared instead, unless it still
                    // shows no_track or was never set, matching the Stopped state handling.
                    if( activity.audioService != null && activity.audioService.getPlayerState() == PlayerState.Stopped )
                    {
                        if( activity.statusText != null && !activity.statusText.equals( activity.getString( R.string.no_track ) ) )
                        {
                            nowPlayingText = "";
                        }
                    }
                }
                activity.setTrackTitle( nowPlayingText );
            }
            else if( !"net.mivorio.dev526925.app498956.broadcast.TRACK_CHANGED".equals( action )
                    && "net.mivorio.dev526925.app498956.broadcast.ERROR".equals( action ) )
            {
                // Only ERROR reaches this branch, so a TRACK_CHANGED broadcast changes nothing in
                // this receiver even though onStart registers it. A missing message leaves the
                // title as it was.
                String errorMessage = intent.getStringExtra( "net.mivorio.dev526925.app498956.extra.ERROR_MESSAGE" );
                if( errorMessage != null )
                {
                    activity.setTrackTitle( errorMessage );
                }
            }
        }
    }
}
