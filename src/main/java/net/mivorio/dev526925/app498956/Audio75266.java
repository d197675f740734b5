/*
 * Runs a list screen for a bundled audio playlist and drives a bound AudioService. onCreate builds
 * the playlist from resource arrays or asks Audio75266_PlaylistManager to load or expand it.
 * onStart binds the audio and cache services and registers three receivers, and onStop unbinds and
 * unregisters them. Buttons and menus send play, pause, stop, next and previous intents to the
 * service, while the receivers feed service and manager broadcasts back into shared fields such as
 * playlist, seekBar and statusText. Shuffle and repeat modes live in preferences and are pushed
 * into both the local playlist and the service's; list rows map to playlist indices by adding
 * listOffset.
 */
package net.mivorio.dev526925.app498956;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio75266 extends SherlockListActivity implements View.OnClickListener
{
    private static ThemeHelper themeHelper = new ThemeHelper();
    /**
     * All five menu and share flags below start from this value, which is true.
     */
    private static boolean enabledByDefault = true;

    /**
     * -1 means the mode has not been resolved yet; onCreate resolves it only while it is still
     * -1.
     */
    int navigationMode = -1;

    /**
     * Preferences file that holds the shuffle and repeat modes under the two keys below; the list
     * position is kept apart, in the activity's own getPreferences file.
     */
    private static final String AUDIO_ACTIVITY_PREFS_NAME = "net.mivorio.dev526925.app498956.AudioActivity";
    private static final String PLAYLIST_MODE_PREF_NAME = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF_NAME = "REPEAT_MODE";
    /**
     * File the playlist manager loads, saves and expands into; every LOAD, SAVE and EXPAND intent
     * carries it.
     */
    private static final String PLAYLIST_FILENAME = "Audio75266_playlist.json";
    /**
     * Path given to PlaylistExpander in both expandPlaylist and onCreate, so both builds refer to
     * the same playlist.
     */
    private static final String PLAYLIST_NAME = "Audio75266/playlist_498956_526925_75266";

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;

    /**
     * One toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Cleared in onStop together with binding; while it is false, playTrack binds again.
     */
    boolean bound = false;
    /**
     * Set when a bind of the audio service is requested and cleared in onStop, so onStart does not
     * bind a second time while a connection is still pending.
     */
    private boolean binding = false;

    boolean connected;

    /**
     * The activity's own playlist. isPlayingCurrentPlaylist compares it with the service's list to
     * decide whether broadcasts and buttons act on the service or only on this list.
     */
    Playlist playlist;
    CacheStore playlistLoader;
    // offset between list rows and playlist indices
    private int listOffset;

    /**
     * Each flag decides whether onCreateContextMenu adds its entry and whether
     * onContextItemSelected acts on it; shareActionEnabled keeps or removes the share action in
     * the options menu.
     */
    private boolean notificationMenuEnabled = enabledByDefault;
    private boolean ringtoneMenuEnabled = enabledByDefault;
    private boolean alarmMenuEnabled = enabledByDefault;
    private boolean shareMenuEnabled = enabledByDefault;
    private boolean shareActionEnabled = enabledByDefault;

    /**
     * Set in onCreate from Playlist.isExpandable or restored from saved state. When it is true,
     * onRestart reloads or re-expands the list and onStop saves it.
     */
    private boolean playlistExpandable;

    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists and saved
     * across rotation.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before refreshItem existed; onCreateOptionsMenu starts the
     * spinner once the item is found.
     */
    private boolean showRefreshProgress;
    private MenuItem refreshItem;

    /**
     * When true, refreshList may start track 0 once and then clears the flag; onCreate resets it
     * to false.
     */
    boolean pendingSync;

    boolean playbackReady = false;

    /**
     * Dialog id of the indeterminate progress dialog; preparing that dialog starts the track info
     * fetch for trackInfoItem.
     */
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Item whose details are being fetched; it is saved as "GettingTrackInfo" so that it survives
     * a rotation during the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * Fetch started by onPrepareDialog for the progress dialog; onDestroy cancels it.
     */
    TrackInfoTask pendingInfoTask;

    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Created with the activity on its thread. onPrepareDialog posts dialog runnables through it,
     * so they run after the current dialog call returns.
     */
    private final Handler handler = new Handler();

    /**
     * Last text passed to setTrackTitle, kept even when no view was found. It is saved as
     * "StatusText" and compared with the no_track string by the audio receiver.
     */
    String statusText;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled by onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * List scroll state taken from saved state; onResume applies it once and then clears it.
     */
    private Parcelable listState;

    /**
     * Whether dialog 2 is up. It and the trackInfo fields below are saved and restored across
     * rotation, except trackInfoUrl.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // the track's URL, which prepareTrackInfo puts in the description row
    String trackInfoUrl;
    /**
     * Scroll offset of dialog 2, captured in onSaveInstanceState while the dialog shows and
     * restored in onCreate.
     */
    int trackInfoScrollY;
    /**
     * Cancelled and cleared in onStop, unlike pendingInfoTask, which lives until onDestroy.
     */
    TrackInfoTask trackInfoTask;
    // the service that plays the audio
    AudioService audioService;
    /**
     * The bound cache service, or null. When it is null, the cache menu actions fall back to
     * intents and isCached reports false.
     */
    AudioCacheService cacheService;
    // true while CacheServiceConnection holds the cache service
    boolean cacheBound;
    /**
     * Shared with the receivers; onStop clears it so the next lookup finds the current view.
     */
    SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTime; the receivers use it to show the time again after
     * blinking stops.
     */
    TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Lookup cache for setTrackTitle; playTrack and onStop clear it so the next title write looks
     * the view up again.
     */
    private TextView trackTitleView;

    /**
     * Holds the loaded background image until onDestroy releases its drawables.
     */
    private ImageView backgroundImage;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The three receivers are created and registered in onStart only while null, and are
     * unregistered and nulled in onStop, so none is registered twice.
     */
    private Audio75266$AudioServiceReceiver audioReceiver;
    private Audio75266$SetRingtoneReceiver ringtoneReceiver;
    private Audio75266$PlaylistManagerReceiver playlistReceiver;

    /**
     * One connection object per service, so unbindService in onStop matches the bindService calls
     * made in onStart and playTrack.
     */
    private ServiceConnection audioConnection = new PlaybackServiceConnection( this );

    private ServiceConnection cacheConnection = new CacheServiceConnection( this );

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that position
     * holds an item, that the item is not a live stream and, for a ringtone, that the device has a
     * phone. The first check that fails shows a long toast. When all pass, SetRingtoneService is
     * started with the item, the playlist folder and the type, and its result comes back to
     * SetRingtoneReceiver.
     */
    private void setAsSound( int position, int ringtoneType )
    {
        String state = Environment.getExternalStorageState();

        if( Environment.MEDIA_MOUNTED.equals( state ) )
        {
            if( playlist != null )
            {
                AudioItem item = null;
                // An invalid index leaves item null, which gives the could-not-get-item message.
                if( playlist.isValidIndex( position ) )
                {
                    item = playlist.getItem( position );
                }
                if( item != null )
                {
                    if( item.getMediaType().isLiveStream() )
                    {
                        Toast errorToast = Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getTypeLabel( ringtoneType ) ), Toast.LENGTH_LONG );
                        errorToast.show();
                    }
                    else if( !hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
                    {
                        // Reached for a ringtone on a device without a phone; notification and
                        // alarm sounds skip this check and can still be set.
                        Toast errorToast = Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG );
                        errorToast.show();
                    }
                    else
                    {
                        // set the new ringtone
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "net.mivorio.dev526925.app498956.SetRingtoneService.AUDIO_ITEM", item );
                        intent.putExtra( "net.mivorio.dev526925.app498956.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder() );
                        intent.putExtra( "net.mivorio.dev526925.app498956.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                        startService( intent );
                    }
                }
                else
                {
                    Toast toast = Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG );
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG );
                toast.show();
            }
        }
        else
        {
            Toast errorToast = Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getTypeLabel( ringtoneType ) ), Toast.LENGTH_LONG );
            errorToast.show();
        }
    }

    /**
     * Builds the share or status line for one track. For example, title "Song" with artist "A" and
     * year "1999" and no album gives "Song (A, 1999)". With no title the uri alone is used. A null
     * track, or one with neither title nor uri, gives "".
     */
    private String describeTrack( AudioItem track )
    {
        String description;
        if( track != null )
        {
            String title = track.getTitle();
            if( title != null && title.length() > 0 )
            {
                description = title;
                String artist = track.getArtist();
                String album = track.getAlbum();
                String year = track.getYear();
                boolean hasArtist = ( artist != null && artist.length() > 0 );
                boolean hasAlbum = ( album != null && album.length() > 0 );
                boolean hasYear = ( year != null && year.length() > 0 );
                // Present parts are joined with ", " in the order artist, album, year, so title
                // "Song" with album "B" and year "2001" gives "Song (B, 2001)".
                if( hasArtist || hasAlbum || hasYear )
                {
                    description += " (";
                    if( hasArtist )
                    {
                        description += artist;
                        if( hasAlbum )
                        {
                            description += ", " + album;
                        }
                        if( hasYear )
                        {
                            description += ", " + year;
                        }
                    }
                    else if( hasAlbum )
                    {
                        description += album;
                        if( hasYear )
                        {
                            description += ", " + year;
                        }
                    }
                    else if( hasYear )
                    {
                        description += year;
                    }
                    description += ")";
                }

                // The uri goes after the title part, separated by one space, and only for a
                // remote item.
                if( track.isRemote() )
                {
                    if( description.length() > 0 )
                    {
                        description = description + " ";
                    }
                    // A remote title "Song" with no artist, album or year becomes "Song", then one
                    // space, then the uri.
                    description += track.getUri();
                }
            }
            else if( track.getUri() != null && track.getUri().length() > 0 )
            {
                description = track.getUri();
            }
            else
            {
                description = "";
            }
        }
        else
        {
            description = "";
        }
        // An empty result is returned bare instead of wrapped in listening_to, so callers can test
        // its length and fall back to the app name.
        return ( description.length() > 0 ) ? getString( R.string.listening_to, description ) : "";
    }

    /**
     * Gives the label for the three RingtoneManager types that setAsSound uses; any other value
     * throws IllegalArgumentException.
     */
    private String getTypeLabel( int type )
    {
        String label;
        switch( type )
        {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString( R.string.ringtone );
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString( R.string.notification_sound );
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString( R.string.alarm_sound );
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + type );
        }
        return label;
    }

    /**
     * statusText is stored before the view lookup, so the text survives a missing view and is
     * saved on rotation. The view is looked up lazily because the controls come from a ViewStub
     * and because playTrack and onStop clear the cached reference.
     */
    final void setTrackTitle( String title )
    {
        statusText = title;
        if( trackTitleView == null )
        {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }
        if( trackTitleView != null )
        {
            trackTitleView.setText( title );
        }
    }

    /**
     * View.OnClickListener implementations
     */
    @Override
    public void onClick( View view )
    {
        if( view != null )
        {
            int id = view.getId();
            // Play hands this playlist to the service before starting it, so the service plays
            // this list from its current index, or from 0 when there is no playlist. Nothing
            // happens while audioService is null.
            if( id == R.id.play )
            {
                if( audioService != null )
                {
                    audioService.setPlaylist( playlist );
                    audioService.refresh();
                    Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    intent.putExtra( "net.mivorio.dev526925.app498956.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "net.mivorio.dev526925.app498956.extra.PLAYER_TYPE", 0 );
                    startService( intent );
                }
            }
            else if( id == R.id.pause )
            {
                // Pause and stop go straight to the service as intents and do nothing while
                // audioService is null.
                if( audioService != null )
                {
                    Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            }
            else if( id == R.id.stop )
            {
                if( audioService != null )
                {
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            }
            else if( id == R.id.prev )
            {
                // When the service plays this list, it moves to the previous track. Otherwise only
                // the local current index moves and the list redraws, without starting playback.
                // audioService is non-null in the first branch because isPlayingCurrentPlaylist
                // checked it.
                if( isPlayingCurrentPlaylist() )
                {
                    Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                else
                {
                    if( playlist != null )
                    {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast toast = Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG );
                        toast.show();
                    }
                }
            }
            else if( id == R.id.next )
            {
                // Works like prev, with MANUAL as the advance mode for the local step.
                if( isPlayingCurrentPlaylist() )
                {
                    Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                else
                {
                    if( playlist != null )
                    {
                        playlist.next( AdvanceMode.MANUAL );
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast toast = Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG );
                        toast.show();
                    }
                }
            }
            else if( id == R.id.indicator_shuffle_box )
            {
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it to
                // SEQUENTIAL.
                if( getShuffleMode() == PlaybackMode.SEQUENTIAL )
                {
                    setShuffleMode( PlaybackMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                }
                else
                {
                    setShuffleMode( PlaybackMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
            }
            else if( id == R.id.indicator_repeat_box )
            {
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF, with a toast naming the new mode.
                RepeatMode mode = getRepeatMode();
                switch( mode )
                {
                    case OFF:
                    {
                        setRepeatMode( RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                    }
                    break;
                    case ONE_TRACK:
                    {
                        setRepeatMode( RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                    }
                    break;
                    case ALL_TRACKS:
                    {
                        setRepeatMode( RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                    }
                    break;
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is younger than maxAgeMs. One
     * day is passed, or 0 when track info is pending. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the receiver expands on the second.
     */
    private void loadPlaylist( long maxAgeMs )
    {
        Intent intent = new Intent( "net.mivorio.dev526925.app498956.Audio75266.PlaylistManager.action.LOAD", null, this, Audio75266_PlaylistManager.class );
        intent.putExtra( "net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
        intent.putExtra( "net.mivorio.dev526925.app498956.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs );
        startService( intent );
    }

    /**
     * Builds a fresh playlist with the saved shuffle and repeat modes and asks the manager to fill
     * it from the four track resource arrays and save it afterwards. The refresh spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches the receiver. When the build
     * gives null, a toast is shown and the list is redrawn with the existing playlist.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent( "net.mivorio.dev526925.app498956.Audio75266.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio75266_PlaylistManager.class );
        Playlist list = new PlaylistExpander( this ).setPath( PLAYLIST_NAME ).setExpandMode( ExpandMode.AUTOMATIC ).setPlaybackMode( getShuffleMode() )
                .setRepeatMode( getRepeatMode() ).setActivityClassName( getClass().getName() ).build();
        if( list != null )
        {
            // The list goes into the manager's static slot before the intent is sent; the receiver
            // later reads the expanded list back through getCurrentPlaylist.
            Audio75266_PlaylistManager.setCurrentPlaylist( list );
            intent.putExtra( "net.mivorio.dev526925.app498956.PlaylistManager.extra.FILES_RES_ID", R.array.Audio75266_track_files );
            intent.putExtra( "net.mivorio.dev526925.app498956.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio75266_track_titles );
            intent.putExtra( "net.mivorio.dev526925.app498956.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio75266_track_descriptions );
            intent.putExtra( "net.mivorio.dev526925.app498956.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio75266_track_types );
            intent.putExtra( "net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
            intent.putExtra( "net.mivorio.dev526925.app498956.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
            startService( intent );
            showRefreshSpinner();
        }
        else
        {
            Toast toast = Toast.makeText( this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG );
            toast.show();
            ListView listView = getListView();
            refreshList( listView );
        }
    }

    /**
     * The stored preference wins, with OFF as the default when the key is absent. valueOf either
     * returns a constant or throws for an unknown stored name, so the fallback to the playlist,
     * then the service, then OFF runs only when no preferences object comes back.
     */
    final RepeatMode getRepeatMode()
    {
        RepeatMode savedMode = null;
        SharedPreferences preferences = getSharedPreferences( AUDIO_ACTIVITY_PREFS_NAME, MODE_PRIVATE );
        if( preferences != null )
        {
            savedMode = RepeatMode.valueOf( preferences.getString( REPEAT_MODE_PREF_NAME, RepeatMode.OFF.name() ) );
        }
        if( savedMode == null )
        {
            RepeatMode mode;
            if( playlist != null )
            {
                mode = playlist.getRepeatMode();
            }
            else if( audioService != null )
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = RepeatMode.OFF;
            }
            savedMode = mode;
        }
        return savedMode;
    }

    /**
     * Picks the repeat drawable for the mode, and any value outside the three known modes shows
     * the off drawable. Nothing happens when the indicator is not in the layout.
     */
    void updateRepeatIndicator( RepeatMode mode )
    {
        ImageView indicator = (ImageView) findViewById( R.id.indicator_repeat );
        if( indicator != null )
        {
            switch( mode )
            {
                case OFF:
                {
                    Drawable drawable = getResources().getDrawable( R.drawable.ic_indicator_repeat_off );
                    indicator.setImageDrawable( drawable );
                }
                break;
                case ONE_TRACK:
                {
                    Drawable drawable = getResources().getDrawable( R.drawable.ic_indicator_repeat_one );
                    indicator.setImageDrawable( drawable );
                }
                break;
                case ALL_TRACKS:
                {
                    Drawable drawable = getResources().getDrawable( R.drawable.ic_indicator_repeat_all );
                    indicator.setImageDrawable( drawable );
                }
                break;
                default:
                {
                    Drawable drawable = getResources().getDrawable( R.drawable.ic_indicator_repeat_off );
                    indicator.setImageDrawable( drawable );
                }
                break;
            }
        }
    }

    /**
     * Shuffle counterpart of updateRepeatIndicator: SHUFFLE shows the on drawable and every other
     * mode shows the off drawable.
     */
    void updateShuffleIndicator( PlaybackMode mode )
    {
        ImageView indicator = (ImageView) findViewById( R.id.indicator_shuffle );
        if( indicator != null )
        {
            switch( mode )
            {
                case SEQUENTIAL:
                {
                    Drawable drawable = getResources().getDrawable( R.drawable.ic_indicator_shuffle_off );
                    indicator.setImageDrawable( drawable );
                }
                break;
                case SHUFFLE:
                {
                    Drawable drawable = getResources().getDrawable( R.drawable.ic_indicator_shuffle_on );
                    indicator.setImageDrawable( drawable );
                }
                break;
                default:
                {
                    Drawable drawable = getResources().getDrawable( R.drawable.ic_indicator_shuffle_off );
                    indicator.setImageDrawable( drawable );
                }
                break;
            }
        }
    }

    /**
     * Writes the mode to the service, the playlist, the indicator and preferences, in that order;
     * commit writes synchronously, so getRepeatMode reads the new value back at once. The options
     * menu passes null and gets no toast, while taps on the indicator pass a message.
     */
    private void setRepeatMode( RepeatMode mode, String message )
    {
        // update playlist setting
        if( audioService != null )
        {
            audioService.setRepeatMode( mode );
        }
        if( playlist != null )
        {
            playlist.setRepeatMode( mode );
        }
        updateRepeatIndicator( mode );
        // save to preferences
        SharedPreferences preferences = getSharedPreferences( AUDIO_ACTIVITY_PREFS_NAME, MODE_PRIVATE );
        if( preferences != null )
        {
            SharedPreferences.Editor editor = preferences.edit();
            if( editor != null )
            {
                editor.putString( REPEAT_MODE_PREF_NAME, mode.name() );
                editor.commit();
            }
        }
        if( message != null && message.length() > 0 )
        {
            showToast( message );
        }
    }

    /**
     * Pause shows only when playing is true and the service plays this playlist; otherwise play
     * shows. For example, with the service playing another list, a call with playing set to true
     * still shows play. The buttons are looked up lazily because the ViewStub inflates them.
     */
    void updatePlayPauseButtons( boolean playing )
    {
        playing = ( playing && isPlayingCurrentPlaylist() );
        if( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if( playButton != null )
        {
            if( playing )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if( pauseButton != null )
        {
            if( playing )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Runs once the service is connected and the playlists are in line: the play or pause button
     * follows the service, and the indicators show the saved shuffle and repeat modes.
     */
    final void updateAfterConnect()
    {
        // audioService must be non-null here, because it is used without a check.
        updatePlayPauseButtons( audioService.isPlaying() );
        updateShuffleIndicator( getShuffleMode() );
        updateRepeatIndicator( getRepeatMode() );
    }

    /**
     * The cache service is gone, so no cached copy is looked up any more and the cache entries of
     * the long-press menu go through intents again.
     */
    final void clearCacheState()
    {
        cacheService = null;
    }

    // true when the cache service holds a local copy of the uri
    boolean isCached( String uri )
    {
        // The checks short-circuit, so getPath is called only with a bound service and a non-empty
        // uri.
        return cacheService != null && uri != null && uri.length() > 0 && new File( cacheService.getPath( uri ) ).exists();
    }

    /**
     * Sets the local current index. With audioService set, it then hands the service this
     * playlist, clears its pending play and starts the play action with the index. If the service
     * is not bound yet, the same intent is used to bind; otherwise the seek bar is refreshed at
     * once. The list adapter must be set, since the track is read from it, and with no service
     * only the index changes.
     */
    void playTrack( int position )
    {
        if( playlist != null )
        {
            playlist.setCurrentIndex( position );
        }
        AudioItem track = (AudioItem) getListAdapter().getItem( position );
        if( track != null )
        {
            if( audioService != null )
            {
                audioService.setPlaylist( playlist );
                audioService.refresh();
                audioService.setPendingPlay( false );
                Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                intent.putExtra( "net.mivorio.dev526925.app498956.extra.TRACK_INDEX", position );
                startService( intent );
                // Cleared so the next setTrackTitle looks the title view up again.
                trackTitleView = null;
                if( !bound )
                {
                    binding = true;
                    bindService( intent, audioConnection, BIND_AUTO_CREATE );
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    // The play action without a track index resumes the service's paused track.
    final void resumePlayback()
    {
        // Requires audioService to be set, because it is used without a check.
        Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
        startService( intent );
    }

    /**
     * setTotalTime and setCurrentTime both look their label up on first use and do nothing when
     * the layout lacks it.
     */
    private void setTotalTime( String time )
    {
        if( totalTimeView == null )
        {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }
        if( totalTimeView != null )
        {
            totalTimeView.setText( time );
        }
    }

    void setCurrentTime( String time )
    {
        if( currentTimeView == null )
        {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if( currentTimeView != null )
        {
            currentTimeView.setText( time );
        }
    }

    /**
     * Shows the service's position and duration in the two time labels, with "0:00" for an
     * unknown value. Nothing changes while the service plays another playlist or has no track.
     */
    final void refreshLabels()
    {
        if( isPlayingCurrentPlaylist() && audioService.hasTrack() )
        {
            setCurrentTime( TimeFormat.format( audioService.getPosition() ) );
            setTotalTime( TimeFormat.format( audioService.getDuration() ) );
        }
    }

    /**
     * Empty or null messages are ignored. The single toast is created once with empty text and
     * then given new text for each message.
     */
    private void showToast( String message )
    {
        if( message != null && message.length() > 0 )
        {
            if( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * ListView changes
     */
    void refreshList( ListView listView )
    {
        // Creates the PlaylistAdapter on the first call and afterwards only swaps its playlist. It
        // then restores the scroll spot saved by saveListPosition: listIndex 12 with listTop -30
        // puts row 12 with its top 30 pixels above the list's top, and missing keys give row 0 at
        // offset 0.
        if( listView != null )
        {
            if( getListAdapter() == null )
            {
                PlaylistAdapter listAdapter = new PlaylistAdapter( this, playlist, R.layout.audio_list_row_audio75266 );
                setListAdapter( listAdapter );
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if( adapter != null )
                {
                    adapter.setPlaylist( playlist );
                }
            }

            SharedPreferences appPrefs = getPreferences( MODE_PRIVATE );
            if( appPrefs != null )
            {
                int index = appPrefs.getInt( "listIndex", 0 );
                int top = appPrefs.getInt( "listTop", 0 );
                ListView lv = getListView();
                lv.setSelectionFromTop( index, top );
            }

            // Autoplay runs once per pendingSync. It starts track 0 when the service is idle, or
            // when it is stopped and this list differs from its current list.
            if( pendingSync && playlist != null && audioService != null )
            {
                // For example, a stopped service holding another list lets track 0 start, while a
                // stopped service already on this list does not.
                boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                if( audioService.isIdle() || ( audioService.isStopped() && !samePlaylist ) )
                {
                    playTrack( 0 );
                }
                pendingSync = false;
            }
        }
    }

    // hands the given playlist to the service, keeping the track the service is on
    void syncServicePlaylist( Playlist newPlaylist )
    {
        // Nothing is handed over while the service or the new list is missing.
        if( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if( servicePlaylist != null )
            {
                Playlist.prepareComparison();
                // When the service's list matches the activity's current playlist, the index is
                // left as it is and only the player state below is copied.
                if( !servicePlaylist.matches( playlist ) )
                {
                    // A service playing an unrelated list keeps it, because the method returns
                    // without handing over newPlaylist.
                    if( !servicePlaylist.isSamePlaylist( newPlaylist ) )
                    {
                        return;
                    }
                    // The service's index is reused when it still points at the item the service
                    // is on. Otherwise the current item is searched for in the new list, first as
                    // an item and then by uri. For example, index 3 holding a different item than
                    // the one playing, which sits at 5 in the new list, gives 5; no match gives -1
                    // and leaves the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if( index == -1 || !AudioItem.isSameItem( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if( current != null )
                        {
                            index = newPlaylist.indexOfItem( current );
                            if( index == -1 )
                            {
                                index = newPlaylist.indexOfUri( current.getUri() );
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if( newPlaylist.isValidIndex( index ) )
                    {
                        newPlaylist.setCurrentIndex( index );
                    }
                }
                // The new list takes over the service's player state, so it reports the same state
                // as the list it replaces.
                newPlaylist.setPlayerState( audioService.getPlayerState() );
            }
            // When the service has no list, the new list is handed over directly, with no index or
            // state carried.
            audioService.setPlaylist( newPlaylist );
            audioService.refresh();
        }
    }

    /**
     * True only when the service and the playlist both exist and isSamePlaylist matches them; the
     * buttons, receivers and seek bar all branch on it.
     */
    final boolean isPlayingCurrentPlaylist()
    {
        return ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) );
    }

    /**
     * Defaults to true when no TelephonyManager comes back. A PHONE_TYPE_NONE device counts as
     * having no phone, which hides the ringtone entry and blocks the ringtone type in setAsSound.
     */
    private boolean hasPhone()
    {
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
        if( manager != null )
        {
            hasPhone = ( manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
        }
        return hasPhone;
    }

    /**
     * The fetch for dialog 2 is over: its item and fields are emptied, so the dialog shows only
     * what is filled in afterwards.
     */
    final void clearTrackInfo()
    {
        trackInfoItem = null;
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoUrl = null;
        trackInfoDescription = null;
    }

    // dialog 2 shows the track's URL in its description row
    final void prepareTrackInfo()
    {
        trackInfoDescription = trackInfoUrl;
    }

    // New content in dialog 2 starts at its top; a scroll kept across a rotation is dropped.
    final void refreshTrackInfoView()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Dialog utilities
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog = null;
        switch( id )
        {
            // Dialog 0 comes from DialogFactory.
            case 0:
            {
                dialog = DialogFactory.create( this );
            }
            break;
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it each
            // time the dialog is shown, while onCreateDialog runs once per id.
            case 2:
            {
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                dialog = new AlertDialog.Builder( this ).setTitle( R.string.track_info_dialog_title ).setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogClickListener( this ) ).setOnCancelListener( new DialogCancelListener( this ) ).create();
            }
            break;
            // The progress dialog does no work itself: onPrepareDialog starts the fetch, and
            // cancelling the dialog runs CancelTaskDialogListener.
            case GETTING_TRACK_INFO_DIALOG:
            {
                ProgressDialog progress = new ProgressDialog( this );
                dialog = progress;
                progress.setMessage( getString( R.string.getting_track_info ) );
                progress.setIndeterminate( true );
                progress.setOnCancelListener( new CancelTaskDialogListener( this ) );
            }
            break;
            default:
            {
                dialog = super.onCreateDialog( id );
            }
        }
        return dialog;
    }

    /**
     * Options menu
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // The share provider gets its intent now, so the intent describes the track playing when
        // the menu is built. The refresh item is kept only when needRefreshAction holds, and a
        // spinner requested before the item existed starts here.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );
        if( shareActionEnabled )
        {
            MenuItem item = menu.findItem( R.id.share );
            if( item != null )
            {
                ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
                if( provider != null )
                {
                    provider.setShareHistoryFileName( "share_history.xml" );
                    Intent intent = createShareIntent();
                    provider.setShareIntent( intent );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }
        inflater.inflate( R.menu.default_options_menu, menu );

        if( needRefreshAction )
        {
            refreshItem = menu.findItem( R.id.refresh );
            if( showRefreshProgress )
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }
        return super.onCreateOptionsMenu( menu );
    }

    /**
     * Before each display, the submenus check the saved modes: shuffle-off for SEQUENTIAL and
     * shuffle-on for anything else. Repeat OFF, ONE_TRACK and ALL_TRACKS map to their own items,
     * and an unknown mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem shuffleMenuItem = menu.findItem( R.id.shuffle_mode );
        if( shuffleMenuItem != null )
        {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if( subMenu != null )
            {
                PlaybackMode playbackMode = getShuffleMode();
                int nextId = ( playbackMode == PlaybackMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                MenuItem mode = subMenu.findItem( nextId );
                if( mode != null )
                {
                    mode.setChecked( true );
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem( R.id.repeat_mode );
        if( repeatMenuItem != null )
        {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if( subMenu != null )
            {
                RepeatMode mode = getRepeatMode();
                int menuId;
                switch( mode )
                {
                    case OFF:
                    {
                        menuId = R.id.repeat_mode_off;
                    }
                    break;
                    case ONE_TRACK:
                    {
                        menuId = R.id.repeat_mode_single;
                    }
                    break;
                    case ALL_TRACKS:
                    {
                        menuId = R.id.repeat_mode_all;
                    }
                    break;
                    default:
                    {
                        menuId = R.id.repeat_mode_off;
                    }
                }
                MenuItem menuItem = subMenu.findItem( menuId );
                if( menuItem != null )
                {
                    menuItem.setChecked( true );
                }
            }
        }
        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Stop, refresh, share and goto_current_track are handled here in every case, and the repeat
     * items only when a playlist exists. The shuffle items change the mode but leave handled
     * false, so they also pass to ActionBarHelper and then to super.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = false;
        int itemId = item.getItemId();
        if( itemId == R.id.stop )
        {
            if( audioService != null )
            {
                Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                startService( intent );
            }
            handled = true;
        }
        else if( itemId == R.id.refresh )
        {
            // The scroll spot is saved first so refreshList can restore it once the expanded list
            // arrives.
            saveListPosition();
            expandPlaylist();
            handled = true;
        }
        else if( itemId == R.id.share )
        {
            Intent intent = createShareIntent();
            startActivity( intent );
            handled = true;
        }
        else if( itemId == R.id.shuffle_mode_on )
        {
            setShuffleMode( PlaybackMode.SHUFFLE, null );
        }
        else if( itemId == R.id.shuffle_mode_off )
        {
            setShuffleMode( PlaybackMode.SEQUENTIAL, null );
        }
        else if( itemId == R.id.repeat_mode_off )
        {
            if( playlist != null )
            {
                setRepeatMode( RepeatMode.OFF, null );
                handled = true;
            }
        }
        else if( itemId == R.id.repeat_mode_single )
        {
            if( playlist != null )
            {
                setRepeatMode( RepeatMode.ONE_TRACK, null );
                handled = true;
            }
        }
        else if( itemId == R.id.repeat_mode_all )
        {
            if( playlist != null )
            {
                setRepeatMode( RepeatMode.ALL_TRACKS, null );
                handled = true;
            }
        }
        else if( itemId == R.id.goto_current_track )
        {
            if( playlist != null )
            {
                AudioService service = audioService;
                // Jumps to the service's current index, minus listOffset to get the list row, when
                // the service plays or pauses this list; anything else shows no_current_track.
                if( isPlayingCurrentPlaylist() && ( service.isPlaying() || service.isPaused() ) )
                {
                    setSelection( service.getPlaylist().getCurrentIndex() - listOffset );
                    handled = true;
                }
            }
            if( !handled )
            {
                Toast toast = Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG );
                toast.show();
            }
            handled = true;
        }
        if( !handled )
        {
            if( ActionBarHelper.handleOptionsItem( this, item ) )
            {
                handled = true;
            }
            else
            {
                handled = super.onOptionsItemSelected( item );
            }
        }
        return handled;
    }

    /**
     * Prefers the service's now-playing text, unless it is empty or equals no_track, followed by
     * the uri for a remote item. Without a service track, it describes the playlist's current
     * item. When neither gives text, the share says the user is listening to the app, which also
     * happens for a service track with no usable text and a local item.
     */
    private Intent createShareIntent()
    {
        String extraInfo = "";
        if( audioService != null && audioService.hasTrack() )
        {
            String trackTitle = audioService.getNowPlayingText();
            if( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals( getString( R.string.no_track ) ) )
            {
                extraInfo = getString( R.string.listening_to, trackTitle );
            }
            AudioItem item = audioService.getCurrentItem();
            if( item != null && item.isRemote() )
            {
                if( extraInfo.length() > 0 )
                {
                    extraInfo = extraInfo + " ";
                }
                extraInfo = extraInfo + item.getUri();
            }
        }
        else if( playlist != null )
        {
            if( playlist.getCurrentIndex() != -1 )
            {
                AudioItem track = playlist.getCurrentItem();
                extraInfo = describeTrack (track);
            }
        }
        if( extraInfo.length() == 0 )
        {
            String appName = ActionBarHelper.getAppName( this, navigationMode );
            extraInfo = getString( R.string.listening_to, appName );
        }

        Intent shareIntent = new Intent( Intent.ACTION_SEND );
        shareIntent.setType( "text/plain" );
        shareIntent.putExtra( Intent.EXTRA_TEXT, extraInfo );
        return shareIntent;
    }

    /**
     * When the menu item exists, the progress view goes in now; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshSpinner()
    {
        if( refreshItem != null )
        {
            refreshItem.setActionView( R.layout.actionbar_indeterminate_progress );
            showRefreshProgress = false;
        }
        else
        {
            showRefreshProgress = true;
        }
    }

    /**
     * Clears both the progress view and any remembered request.
     */
    final void hideRefreshSpinner()
    {
        if( refreshItem != null )
        {
            refreshItem.setActionView( null );
        }
        showRefreshProgress = false;
    }

    /**
     * Seek bar methods
     */
    final void updateSeekBar()
    {
        // The seek bar is looked up on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if( seekBar != null )
        {
            // Enabled only when the service plays this playlist. With a track, the max becomes the
            // duration, and a position or duration of -1 shows as 0 and "0:00". While playing,
            // progressRunnable is posted one second later, and each call attaches a new
            // SeekBarListener.
            if( audioService != null && isPlayingCurrentPlaylist() )
            {
                seekBar.setEnabled( true );
                if( audioService.hasTrack() )
                {
                    seekBar.setMax( audioService.getDuration() );
                    // The title comes from the service only when the title view has not been
                    // looked up yet, as after playTrack or onStop.
                    if( trackTitleView == null )
                    {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }
                    int position = audioService.getPosition();
                    if( position != -1 )
                    {
                        seekBar.setProgress( position );
                        String positionLabel = TimeFormat.format( position );
                        setCurrentTime( positionLabel );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }
                    int duration = audioService.getDuration();
                    if( duration != -1 )
                    {
                        String durationLabel = TimeFormat.format( duration );
                        setTotalTime( durationLabel );
                    }
                    else
                    {
                        setTotalTime( "0:00" );
                    }
                    if( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressRunnable, 1000 );
                    }
                }
                else
                {
                    seekBar.setProgress( 0 );
                }
                seekBar.setOnSeekBarChangeListener( new SeekBarListener( this ) );
                updatePlayPauseButtons( audioService.isPlaying() );
            }
            else
            {
                seekBar.setEnabled( false );
            }
        }
    }

    /**
     * Blinks the current time while playback is paused; the receivers start and stop it.
     */
    ProgressController progressTicker = new ProgressController( new BlinkRunnable( this ) );
    // Whether the next blink shows the current time; BlinkRunnable flips it on each run.
    boolean blinkVisible;

    /**
     * Posted by updateSeekBar one second after each call made while playing.
     */
    Runnable progressRunnable = new ProgressUpdateRunnable( this );

    /**
     * The playlist goes into the manager's static slot before SAVE is sent; the PLAYLIST_SAVED
     * answer gets no handling in the receiver.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent( "net.mivorio.dev526925.app498956.Audio75266.PlaylistManager.action.SAVE", null, this, Audio75266_PlaylistManager.class );
        intent.putExtra( "net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
        Audio75266_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    /**
     * Follows the same rules as getRepeatMode, with SEQUENTIAL as the default.
     */
    final PlaybackMode getShuffleMode()
    {
        PlaybackMode savedMode = null;
        SharedPreferences preferences = getSharedPreferences( AUDIO_ACTIVITY_PREFS_NAME, MODE_PRIVATE );
        if( preferences != null )
        {
            savedMode = PlaybackMode.valueOf( preferences.getString( PLAYLIST_MODE_PREF_NAME, PlaybackMode.SEQUENTIAL.name() ) );
        }
        if( savedMode == null )
        {
            PlaybackMode mode;
            if( playlist != null )
            {
                mode = playlist.getPlaybackMode();
            }
            else if( audioService != null )
            {
                mode = audioService.getPlaybackMode();
            }
            else
            {
                mode = PlaybackMode.SEQUENTIAL;
            }
            savedMode = mode;
        }
        return savedMode;
    }

    /**
     * The local list takes the mode and is reshuffled for SHUFFLE. The service's list also takes
     * the mode, but is reshuffled only when there is no local list or hasSameOrder says the two
     * orders differ. The indicator, the preference and the toast then follow as in setRepeatMode.
     */
    private void setShuffleMode( PlaybackMode mode, String message )
    {
        if( playlist != null )
        {
            // reshuffle playlist
            playlist.setPlaybackMode( mode );
            if( mode == PlaybackMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if( audioService != null )
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if( servicePlaylist != null )
        {
            servicePlaylist.setPlaybackMode( mode );
            if( mode == PlaybackMode.SHUFFLE )
            {
                if( playlist == null || ( !servicePlaylist.hasSameOrder( playlist ) ) )
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator( mode );
        // save to preferences
        SharedPreferences preferences = getSharedPreferences( AUDIO_ACTIVITY_PREFS_NAME, MODE_PRIVATE );
        if( preferences != null )
        {
            SharedPreferences.Editor editor = preferences.edit();
            if( editor != null )
            {
                editor.putString( PLAYLIST_MODE_PREF_NAME, mode.name() );
                editor.commit();
            }
        }
        if( message != null && message.length() > 0 )
        {
            showToast( message );
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
        // The list state is only kept here; onResume applies it to the list.
        listState = savedInstanceState.getParcelable( "listState" );
    }

    /**
     * Records the first visible row and its top pixel offset, 0 when no row is laid out, in the
     * activity's own preferences, which refreshList reads back. When a playlist exists, its player
     * state and current track index are stored too.
     */
    private void saveListPosition()
    {
        int position = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt( 0 );
        int top = ( view == null ) ? 0 : view.getTop();
        SharedPreferences appPrefs = getPreferences( MODE_PRIVATE );
        if( appPrefs != null )
        {
            SharedPreferences.Editor editor = appPrefs.edit();
            if( editor != null )
            {
                editor.putInt( "listIndex", position );
                editor.putInt( "listTop", top );
                if( playlist != null )
                {
                    editor.putString( "playerState", playlist.getPlayerState().name() );
                    editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                }
                editor.commit();
            }
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Activity methods
     */
    @Override
    public void onBackPressed()
    {
        // The helper runs before super, which may finish the activity.
        ActivityLifecycleHelper.onBackPressed( this );
        super.onBackPressed();
    }

    /**
     * Only an expandable playlist reacts. An EXPANDED status expands again, SAVED reloads the file
     * if it is under a day old, and other statuses leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if( playlistExpandable )
        {
            ActivityLifecycleHelper.onRestart();
            PlaylistStatus status = Audio75266_PlaylistManager.getStatus( this );
            if( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if( status == PlaylistStatus.SAVED )
            {
                // One day.
                loadPlaylist( DateUtils.DAY_IN_MILLIS );
            }
        }
    }

    /**
     * Inflates the controls, wires the buttons and sets up the action bar, then restores saved
     * state and starts getting the playlist. The list itself fills in later, through refreshList
     * or through the playlist receiver.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.audio_list );

        ViewStub controlsStub = (ViewStub) findViewById( R.id.music_controls );
        if( controlsStub != null )
        {
            // The controls are inflated in the stub's place, and a null result hides the stub.
            controlsStub.setLayoutResource( R.layout.music_controls );
            // The inflated controls keep the id from their own layout.
            controlsStub.setInflatedId( View.NO_ID );
            View controlsView = controlsStub.inflate();
            if( controlsView == null )
            {
                controlsStub.setVisibility( View.GONE );
            }
            else
            {
                TextView trackInfo = (TextView) controlsView.findViewById( R.id.track_title );
                if( trackInfo != null )
                {
                    // An IllegalArgumentException from parsing leaves the layout's own text
                    // colour.
                    try
                    {
                        trackInfo.setTextColor( ColorUtils.parseColor( "#bebebe" ) );
                    }
                    catch( IllegalArgumentException e )
                    {
                    }
                }
            }
        }

        // Play, pause, prev, next and the two indicator boxes all route to onClick.
        if( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if( playButton != null )
        {
            playButton.setOnClickListener( this );
        }
        if( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
        if( prevButton != null )
        {
            prevButton.setOnClickListener( this );
        }
        ImageButton nextButton = (ImageButton) findViewById( R.id.next );
        if( nextButton != null )
        {
            nextButton.setOnClickListener( this );
        }

        View shuffleView = findViewById( R.id.indicator_shuffle_box );
        if( shuffleView != null )
        {
            shuffleView.setOnClickListener( this );
        }
        View repeatView = findViewById( R.id.indicator_repeat_box );
        if( repeatView != null )
        {
            repeatView.setOnClickListener( this );
        }

        // A mode already set is kept, so this only runs while the field is still -1.
        if( navigationMode == -1 )
        {
            navigationMode = ActionBarHelper.getDefaultNavigationMode( this );
        }

        ActionBar ab = getSupportActionBar();
        if( ab != null )
        {
            String actionBarStyle = themeHelper.getActionBarStyle( this, "classic" );
            ActionBarHelper.applyStyle( ab, false, actionBarStyle );
            ActionBarHelper.setupActionBar( this, ab, navigationMode );
        }

        ListView listView = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu( listView );

        backgroundImage = (ImageView) findViewById( R.id.background_image );
        if( backgroundImage != null )
        {
            // ImageLoader fills the background view, whose drawables onDestroy releases.
            ImageLoader.load( backgroundImage, getResources(), R.drawable.audio75266_background_image );
        }

        View frostingView = findViewById( R.id.background_frosting );
        if( frostingView != null )
        {
            int frostingColor = 0x7F333333;
            frostingView.setBackgroundColor( frostingColor );
        }

        boolean requestTrackInfo = false;
        if( savedInstanceState != null )
        {
            // check if track info was requested
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            trackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
            // requestTrackInfo is true when a fetch was in progress or dialog 2 was showing when
            // the state was saved.
            requestTrackInfo = ( trackInfoItem != null ) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            // The restored status text goes straight to the title view.
            if( statusText != null )
            {
                setTrackTitle( statusText );
            }
            showRefreshProgress = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        pendingSync = false;
        // With the manager idle, an expandable list is requested from the saved file, with a
        // maximum age of 0 while track info is wanted and one day otherwise. A fixed list is built
        // directly from the resource arrays and shown. While the manager is busy, the result
        // arrives through the playlist receiver, so only the flags and the spinner are set.
        if( !Audio75266_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio75266_track_types, R.array.Audio75266_track_files );
            if( playlistExpandable )
            {
                needRefreshAction = true;
                loadPlaylist( ( showingTrackInfo || requestTrackInfo ) ? 0 : DateUtils.DAY_IN_MILLIS );
            }
            else
            {
                playlist = new PlaylistExpander( this ).setPath( PLAYLIST_NAME )
                        .setTracks( this, R.array.Audio75266_track_files, R.array.Audio75266_track_titles, R.array.Audio75266_track_descriptions,
                                R.array.Audio75266_track_types ).setExpandMode( ExpandMode.AUTOMATIC ).setPlaybackMode( getShuffleMode() ).setRepeatMode( getRepeatMode() )
                        .setActivityClassName( getClass().getName() ).build();
                refreshList( listView );
            }
        }
        else
        {
            // Saved state already restored these flags, so only a fresh start works them out
            // again.
            if( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio75266_track_types, R.array.Audio75266_track_files );
                needRefreshAction = playlistExpandable;
            }
            if( Audio75266_PlaylistManager.isExpanding( this ) )
            {
                showRefreshSpinner();
            }
        }

        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        ActivityLifecycleHelper.onCreate( this, (LinearLayout) findViewById( R.id.contentLayout ) );

        StartupHelper.init( this );

        // The display rotation is stored last, once the layout is set up.
        Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        if( display != null )
        {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Adds entries only for a row that maps to a valid playlist index. Group ids pick the action
     * in onContextItemSelected: 6 track info, 1 ringtone (only with a phone), 2 notification, 3
     * alarm, 4 share. The item id is the raw list row, and onContextItemSelected adds listOffset
     * to it again.
     */
    @Override
    public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo )
    {
        super.onCreateContextMenu( menu, view, menuInfo );

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + listOffset;
        if( playlist != null )
        {
            if( playlist.isValidIndex( position ) )
            {
                AudioItem item = playlist.getItem( position );
                if( item != null )
                {
                    menu.setHeaderTitle( item.getTitle() );
                }
                else
                {
                    menu.setHeaderTitle( R.string.audio_context_menu_title );
                }
                if( item != null )
                {
                    menu.add( 6, info.position, 0, R.string.audio_context_menu_track_info );
                }
                if( ringtoneMenuEnabled && hasPhone()  )
                {
                    menu.add( 1, info.position, 0, R.string.audio_context_menu_ringtone );
                }
                if( notificationMenuEnabled )
                {
                    menu.add( 2, info.position, 0, R.string.audio_context_menu_notification_sound );
                }
                if( alarmMenuEnabled )
                {
                    menu.add( 3, info.position, 0, R.string.audio_context_menu_alarm_sound );
                }
                if( shareMenuEnabled )
                {
                    menu.add( 4, info.position, 0, R.string.audio_context_menu_share );
                }
            }
        }
    }

    /**
     * Rows that map to a negative position are ignored; any other row starts playback of its
     * track.
     */
    @Override
    protected void onListItemClick( ListView l, View v, int position, long id )
    {
        int trackPosition = position + listOffset;
        if( trackPosition >= 0 )
        {
            playTrack( trackPosition );
        }
        super.onListItemClick( l, v, position, id );
    }

    /**
     * For dialog 2, each field fills its own section, but only while the dialog is showing and its
     * view exists.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );
        if( id == 2 )
        {
            if( showingTrackInfo && trackInfoView != null )
            {
                TextView textView = (TextView) trackInfoView.findViewById( R.id.title_text );
                if( textView != null )
                {
                    // A missing or empty title shows the track_has_no_title text instead of a
                    // blank.
                    if( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                    {
                        textView.setText( trackInfoTitle );
                    }
                    else
                    {
                        String title = getString( R.string.track_has_no_title );
                        textView.setText( title );
                    }
                }

                // Artist, album, year, shoutcast and description follow one rule: a non-empty
                // value shows the heading, line and text, while an empty or null value hides all
                // three, so no empty heading is left.
                View heading = trackInfoView.findViewById( R.id.artist_heading );
                View line = trackInfoView.findViewById( R.id.artist_line );
                textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
                if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if( heading != null )
                    {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if( line != null )
                    {
                        line.setVisibility( View.VISIBLE );
                    }
                    if( textView != null )
                    {
                        textView.setText( trackInfoArtist );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( heading != null )
                    {
                        heading.setVisibility( View.GONE );
                    }
                    if( line != null )
                    {
                        line.setVisibility( View.GONE );
                    }
                    if( textView != null )
                    {
                        textView.setVisibility( View.GONE );
                    }
                }

                heading = trackInfoView.findViewById( R.id.album_heading );
                line = trackInfoView.findViewById( R.id.album_line );
                textView = (TextView) trackInfoView.findViewById( R.id.album_text );
                if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if( heading != null )
                    {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if( line != null )
                    {
                        line.setVisibility( View.VISIBLE );
                    }
                    if( textView != null )
                    {
                        textView.setText( trackInfoAlbum );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( heading != null )
                    {
                        heading.setVisibility( View.GONE );
                    }
                    if( line != null )
                    {
                        line.setVisibility( View.GONE );
                    }
                    if( textView != null )
                    {
                        textView.setVisibility( View.GONE );
                    }
                }

                heading = trackInfoView.findViewById( R.id.year_heading );
                line = trackInfoView.findViewById( R.id.year_line );
                textView = (TextView) trackInfoView.findViewById( R.id.year_text );
                if( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if( heading != null )
                    {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if( line != null )
                    {
                        line.setVisibility( View.VISIBLE );
                    }
                    if( textView != null )
                    {
                        textView.setText( trackInfoYear );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( heading != null )
                    {
                        heading.setVisibility( View.GONE );
                    }
                    if( line != null )
                    {
                        line.setVisibility( View.GONE );
                    }
                    if( textView != null )
                    {
                        textView.setVisibility( View.GONE );
                    }
                }

                heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                line = trackInfoView.findViewById( R.id.shoutcast_line );
                textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if( heading != null )
                    {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if( line != null )
                    {
                        line.setVisibility( View.VISIBLE );
                    }
                    if( textView != null )
                    {
                        textView.setText( trackInfoShoutcast );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( heading != null )
                    {
                        heading.setVisibility( View.GONE );
                    }
                    if( line != null )
                    {
                        line.setVisibility( View.GONE );
                    }
                    if( textView != null )
                    {
                        textView.setVisibility( View.GONE );
                    }
                }

                heading = trackInfoView.findViewById( R.id.description_heading );
                line = trackInfoView.findViewById( R.id.description_line );
                textView = (TextView) trackInfoView.findViewById( R.id.description_text );
                if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if( heading != null )
                    {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if( line != null )
                    {
                        line.setVisibility( View.VISIBLE );
                    }
                    if( textView != null )
                    {
                        textView.setText( trackInfoDescription );
                        textView.setVisibility( View.VISIBLE );
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if( scrollView != null )
                        {
                            // Posting delays the scroll until after the text set here has been
                            // applied.
                            scrollView.post( new ScrollToPositionRunnable( this, scrollView ) );
                        }
                    }
                }
                else
                {
                    if( heading != null )
                    {
                        heading.setVisibility( View.GONE );
                    }
                    if( line != null )
                    {
                        line.setVisibility( View.GONE );
                    }
                    if( textView != null )
                    {
                        textView.setVisibility( View.GONE );
                    }
                }
            }
        }
        else if( id == GETTING_TRACK_INFO_DIALOG )
        {
            // Starts the fetch chosen by the item type: live streams use StreamInfoTask,
            // assets use AssetInfoTask on an opened file descriptor, and everything else uses
            // FileInfoTask. pendingInfoTask is kept so onDestroy can cancel it.
            if( trackInfoItem != null )
            {
                if( trackInfoItem.getMediaType().isLiveStream() )
                {
                    final AudioItem item = trackInfoItem;
                    StreamMetadataCallback responder = new StreamMetadataCallback( this, item ) ;
                    StreamInfoTask task = new StreamInfoTask( responder );
                    pendingInfoTask = task;
                    task.execute( item.getUri() );
                }
                else
                {
                    final AudioItem item = trackInfoItem;
                    TrackInfoCallback responder = new TrackInfoCallback( this, item );
                    if( trackInfoItem.isAsset() )
                    {
                        AssetInfoTask task = new AssetInfoTask( responder );
                        pendingInfoTask = task;
                        try
                        {
                            // Assets are opened under the playlist folder when there is one, so
                            // folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
                            String trackPathAssetFile = item.getUri();
                            // A playlist still loading after a rotation gives no folder, and the
                            // failed open below shows the title and URL.
                            String folder = ( playlist != null ) ? playlist.getFolder() : null;
                            boolean hasFolder = ( folder != null && !"".equals( folder ) );
                            if( hasFolder )
                            {
                                trackPathAssetFile = folder + "/" + trackPathAssetFile;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd( trackPathAssetFile );
                            task.execute( descriptor );
                        }
                        catch( IOException e )
                        {
                            // When the open fails, the fetch is dropped and
                            // ShowTrackDialogRunnable is posted with the item instead.
                            e.printStackTrace();
                            pendingInfoTask = null;
                            trackInfoItem = null;
                            if( handler != null )
                            {
                                handler.post( new ShowTrackDialogRunnable( this, item ) );
                            }
                        }
                    }
                    else
                    {
                        // Local files are read by FileInfoTask from the item's uri.
                        FileInfoTask task = new FileInfoTask( responder );
                        pendingInfoTask = task;
                        task.execute( item.getUri() );
                    }
                }
            }
            else
            {
                if( handler != null )
                {
                    // With no item to look up, an UnableToGetInfoRunnable is posted instead of
                    // starting a fetch.
                    handler.post( new UnableToGetInfoRunnable( this ) );
                }
            }
        }
    }

    /**
     * The menu item id carries the list row, and listOffset is added to reach the playlist index;
     * an id of -1 skips all handling. Each recognised group reports handled even when its feature
     * flag blocks the action, so only other groups reach super.
     */
    @Override
    public boolean onContextItemSelected( android.view.MenuItem item )
    {
        boolean handled = false;
        int menuItemPosition = item.getItemId();
        if( menuItemPosition != -1 )
        {
            int position = listOffset + menuItemPosition;
            if( item.getGroupId() == 1 )
            {
                // A disabled ringtone flag still counts as handled.
                if( ringtoneMenuEnabled )
                {
                    setAsSound( position, RingtoneManager.TYPE_RINGTONE );
                }
                handled = true;
            }
            else if( item.getGroupId() == 2 )
            {
                if( notificationMenuEnabled )
                {
                    setAsSound( position, RingtoneManager.TYPE_NOTIFICATION );
                }
                handled = true;
            }
            else if( item.getGroupId() == 3 )
            {
                if( alarmMenuEnabled )
                {
                    setAsSound( position, RingtoneManager.TYPE_ALARM );
                }
                handled = true;
            }
            else if( item.getGroupId() == 4 )
            {
                if( shareMenuEnabled )
                {
                    Intent intent = null;
                    if( playlist != null )
                    {
                        AudioItem trackItem = playlist.getItem( position );
                        if( trackItem != null )
                        {
                            String message = describeTrack( trackItem );

                            // describeTrack returns "" for an item with no title or uri, so the
                            // app name is shared instead.
                            if( message.length() == 0 )
                            {
                                String appName = ActionBarHelper.getAppName( this, navigationMode );
                                message = getString( R.string.listening_to, appName );
                            }

                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, message );
                        }
                        else
                        {
                            Toast toast = Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG );
                            toast.show();
                        }
                    }
                    else
                    {
                        Toast toast = Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG );
                        toast.show();
                    }
                    if( intent != null )
                    {
                        startActivity( intent );
                    }
                }
                handled = true;
            }
            else if( item.getGroupId() == 6 )
            {
                if( playlist != null )
                {
                    AudioItem trackItem = playlist.getItem( position );
                    if( trackItem != null )
                    {
                        // Showing the progress dialog runs onPrepareDialog, which starts the fetch
                        // for trackInfoItem.
                        trackInfoItem = trackItem;
                        showDialog( GETTING_TRACK_INFO_DIALOG );
                    }
                }

                handled = true;
            }
            else if( item.getGroupId() == 11 )
            {
                if( playlist != null )
                {
                    AudioItem trackItem = playlist.getItem( position );
                    // Only cacheable items that are not live streams are downloaded, either
                    // directly through the bound cache service or through a DOWNLOAD intent with
                    // AUTOPLAY true when it is not bound. Group 12 does the same with false in
                    // place of true.
                    if( trackItem != null && trackItem.isCacheable() && !trackItem.getMediaType().isLiveStream() )
                    {
                        if( cacheService != null )
                        {
                            cacheService.download( trackItem.getUri(), false, true );
                        }
                        else
                        {
                            Intent intent = new Intent( "net.mivorio.dev526925.app498956.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "net.mivorio.dev526925.app498956.extra.FROM_URI", trackItem.getUri() );
                            intent.putExtra( "net.mivorio.dev526925.app498956.extra.AUTOPLAY", true );
                            startService( intent );
                        }
                    }
                }
                handled = true;
            }
            else if( item.getGroupId() == 12 )
            {
                if( playlist != null )
                {
                    AudioItem trackItem = playlist.getItem( position );
                    if( trackItem != null && trackItem.isCacheable() && !trackItem.getMediaType().isLiveStream() )
                    {
                        if( cacheService != null )
                        {
                            cacheService.download( trackItem.getUri(), false, false );
                        }
                        else
                        {
                            Intent intent = new Intent( "net.mivorio.dev526925.app498956.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "net.mivorio.dev526925.app498956.extra.FROM_URI", trackItem.getUri() );
                            intent.putExtra( "net.mivorio.dev526925.app498956.extra.AUTOPLAY", false );
                            startService( intent );
                        }
                    }
                }
                handled = true;
            }
            else if( item.getGroupId() == 13 )
            {
                if( playlist != null )
                {
                    // Cancelling needs the bound service, since there is no intent fallback.
                    if( cacheService != null )
                    {
                        AudioItem trackItem = playlist.getItem( position );
                        if( trackItem != null )
                        {
                            cacheService.cancelDownload( trackItem.getUri() );
                        }
                    }
                }
                handled = true;
            }
            else if( item.getGroupId() == 14 )
            {
                // Groups 14 and 15 both start the track at this position.
                playTrack( position );
                handled = true;
            }
            else if( item.getGroupId() == 15 )
            {
                playTrack( position );
                handled = true;
            }
            else if( item.getGroupId() == 16 )
            {
                boolean samePlaylistPlaying = false;
                if( audioService != null )
                {
                    if( playlist != null )
                    {
                        // Pause and stop act only when this row is the current index of the
                        // playlist the service is playing.
                        samePlaylistPlaying = ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) );
                        if( samePlaylistPlaying )
                        {
                            audioService.refresh();
                            audioService.setPendingPlay( false );
                            Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                            startService( intent );
                        }
                    }
                }
                handled = true;
            }
            else if( item.getGroupId() == 17 )
            {
                boolean samePlaylistPlaying = false;
                if( audioService != null )
                {
                    if( playlist != null )
                    {
                        samePlaylistPlaying = ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) );
                        if( samePlaylistPlaying )
                        {
                            audioService.refresh();
                            audioService.setPendingPlay( false );
                            Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                            startService( intent );
                        }
                    }
                }
                handled = true;
            }
            else if( item.getGroupId() == 18 )
            {
                // Rewinds a track. The playing one is sought to 0 and its cached progress reset;
                // another track only has its cached progress reset, and only while the cache is
                // bound. The list is redrawn when something changed.
                boolean changed = false;
                boolean samePlaylistPlaying = false;
                if( audioService != null )
                {
                    if( playlist != null )
                    {
                        samePlaylistPlaying = ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) );
                        if( samePlaylistPlaying )
                        {
                            audioService.refresh();
                            audioService.setPendingPlay( false );
                            audioService.seekTo( 0 );
                            if( cacheService != null )
                            {
                                String url = playlist.getUri( position );
                                cacheService.setProgress( url, 0 );
                            }
                            changed = true;
                        }
                        else
                        {
                            if( cacheService != null )
                            {
                                String url = playlist.getUri( position );
                                cacheService.setProgress( url, 0 );
                                changed = true;
                            }
                        }
                    }
                }
                if( changed )
                {
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                handled = true;
            }
            else if( item.getGroupId() == 19 )
            {
                if( playlist != null )
                {
                    AudioItem trackItem = playlist.getItem( position );
                    if( trackItem != null )
                    {
                        if( cacheService != null )
                        {
                            // Deletion goes to the bound cache service directly, or through a
                            // DELETE intent when the service is not bound.
                            cacheService.deleteCached( trackItem.getUri() );
                        }
                        else
                        {
                            Intent intent = new Intent( "net.mivorio.dev526925.app498956.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "net.mivorio.dev526925.app498956.extra.FROM_URI", trackItem.getUri() );
                            startService( intent );
                        }
                    }
                }
                handled = true;
            }
        }
        if( !handled )
        {
            handled = super.onContextItemSelected( item );
        }
        return handled;
    }

    /**
     * Saves the scroll spot on every pause so refreshList can restore it, and clears
     * retainingInstance.
     */
    @Override
    protected void onPause()
    {
        ActivityLifecycleHelper.onPause( this );
        super.onPause();
        // save state of list
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Applied once and then cleared, so later resumes keep the user's own scroll.
        if( listState != null )
        {
            getListView().onRestoreInstanceState( listState );
            listState = null;
        }
        ActivityLifecycleHelper.onResume( this );
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Marks that the instance is being carried across a configuration change.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset of dialog 2 is captured only
     * while the dialog shows, and GettingTrackInfo only while a fetch is pending.
     */
    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
        super.onSaveInstanceState( savedInstanceState );

        // save list state
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable( "listState", listState );

        if( trackInfoItem != null )
        {
            savedInstanceState.putParcelable( "GettingTrackInfo", trackInfoItem );
        }
        savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        if( showingTrackInfo )
        {
            if( trackInfoView != null )
            {
                View scrollView = trackInfoView.findViewById( R.id.scrollview );
                if( scrollView != null )
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
                }
            }
        }

        savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
        savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
        savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
        savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
        savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );

        savedInstanceState.putBoolean( "StartProgressWhenActionReady", showRefreshProgress );
        savedInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction );

        savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        // save current track status
        savedInstanceState.putString( "StatusText", statusText );
    }

    /**
     * Binds the audio service unless a bind is done or pending, binds the cache service unless
     * cacheBound is set, and registers the three receivers. It then calls updateSeekBar, since
     * broadcasts sent before registration were not received.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        ActivityLifecycleHelper.onStart( this );

        ActionBarHelper.updateTitle( getSupportActionBar(), navigationMode );

        streamType = PodcastPreferences.getStreamType( this );

        if( !bound && !binding )
        {
            binding = true;
            // PLAYER_TYPE 0 is the same value that the play button sends.
            Intent intent = new Intent( "net.mivorio.dev526925.app498956.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "net.mivorio.dev526925.app498956.extra.PLAYER_TYPE", 0 );
            bindService( intent, audioConnection, BIND_AUTO_CREATE );
        }
        if( !cacheBound )
        {
            Intent cacheIntent = new Intent( "net.mivorio.dev526925.app498956.AudioCache.action.START", null, this, AudioCacheService.class );
            bindService( cacheIntent, cacheConnection, BIND_AUTO_CREATE );
        }
        if( audioReceiver == null )
        {
            IntentFilter audioFilter = new IntentFilter( "net.mivorio.dev526925.app498956.broadcast.STATE_CHANGED" );
            audioFilter.addAction( "net.mivorio.dev526925.app498956.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            audioFilter.addAction( "net.mivorio.dev526925.app498956.broadcast.POSITION_CHANGED" );
            audioFilter.addAction( "net.mivorio.dev526925.app498956.broadcast.TRACK_CHANGED" );
            audioFilter.addAction( "net.mivorio.dev526925.app498956.broadcast.ERROR" );
            audioFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioReceiver = new Audio75266$AudioServiceReceiver( this );
            if( audioReceiver != null )
            {
                registerReceiver( audioReceiver, audioFilter );
            }
        }
        if( ringtoneReceiver == null )
        {
            IntentFilter ringtoneFilter = new IntentFilter( "net.mivorio.dev526925.app498956.SetRingtoneService.RINGTONE_SET" );
            ringtoneFilter.addAction( "net.mivorio.dev526925.app498956.SetRingtoneService.ERROR" );
            ringtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new Audio75266$SetRingtoneReceiver( this );
            if( ringtoneReceiver != null )
            {
                registerReceiver( ringtoneReceiver, ringtoneFilter );
            }
        }
        if( playlistReceiver == null )
        {
            IntentFilter playlistFilter = new IntentFilter( "net.mivorio.dev526925.app498956.Audio75266.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            playlistFilter.addAction( "net.mivorio.dev526925.app498956.Audio75266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            playlistFilter.addAction( "net.mivorio.dev526925.app498956.Audio75266.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            playlistFilter.addAction( "net.mivorio.dev526925.app498956.Audio75266.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            playlistFilter.addAction( "net.mivorio.dev526925.app498956.Audio75266.PlaylistManager.broadcast.ERROR" );
            playlistFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new Audio75266$PlaylistManagerReceiver( this );
            if( playlistReceiver != null )
            {
                registerReceiver( playlistReceiver, playlistFilter );
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels
     * trackInfoTask, unbinds both services, unregisters the receivers and drops the cached views,
     * undoing what onStart set up.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if( playlistExpandable )
        {
            if( !Audio75266_PlaylistManager.isSavingOrExpanding( this ) )
            {
                savePlaylist();
            }
        }

        if( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }

        if( bound || binding )
        {
            unbindService( audioConnection );
            bound = false;
            binding = false;
        }
        // onStart always binds the cache, so its bind is undone whether or not it has connected.
        unbindService( cacheConnection );
        cacheBound = false;
        if( audioReceiver != null )
        {
            unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }
        if( ringtoneReceiver != null )
        {
            unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }
        if( playlistReceiver != null )
        {
            unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // Both views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();

        ActivityLifecycleHelper.onStop( this );
    }

    /**
     * Cancels a pending track info fetch, drops the service reference and releases the background
     * drawables; the helper runs before super.
     */
    @Override
    protected void onDestroy()
    {
        ActivityLifecycleHelper.onDestroy( this );
        super.onDestroy();

        if( pendingInfoTask != null )
        {
            pendingInfoTask.cancel( true );
            pendingInfoTask = null;
        }
        trackInfoItem = null;

        this.audioService = null;

        if( backgroundImage != null )
        {
            backgroundImage.setImageDrawable( null );
            backgroundImage.setBackgroundDrawable( null );
            backgroundImage = null;
        }
    }
}
