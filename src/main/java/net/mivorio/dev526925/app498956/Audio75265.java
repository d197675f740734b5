/*
 * Shows one playlist's tracks with player controls, a seek bar and time labels. It drives a
 * separate AudioService by sending start-service intents and reads that service's state through a
 * bound connection. onStart binds the audio and cache services and registers three broadcast
 * receivers, which call back into the activity's package-visible methods and fields; onStop undoes
 * each of these steps. The playlist comes either straight from a PlaylistExpander or from
 * Audio75265_PlaylistManager, which loads or expands it in the background and reports to the
 * playlist receiver. Shuffle and repeat modes live in shared preferences and are copied onto both
 * the screen's playlist and the service's playlist.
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

public class Audio75265 extends SherlockListActivity implements View.OnClickListener {
    private static boolean themeReady = true;
    /**
     * Shared by every instance. onCreate asks it for the classic action bar style.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();
    private Audio75265$PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the track arrays describe a playlist that the playlist manager expands. It decides
     * whether onRestart reloads and onStop saves the playlist, and it is kept across recreation in
     * the instance state.
     */
    private boolean playlistExpandable;
    /**
     * onCreate clears it. While it is true, updateListAdapter starts track 0 when the service is
     * idle, or stopped on another playlist, and then clears it.
     */
    boolean syncPending;
    private boolean configChanging;
    /**
     * List view state written in onSaveInstanceState and read back in onRestoreInstanceState.
     * onResume applies it once and then drops it, so a later resume does not jump back.
     */
    private Parcelable listState;
    /**
     * The refresh action item. It is null before the options menu is built and when the menu has
     * no refresh action; showRefreshProgress then records the request in refreshPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when progress was requested before refreshMenuItem existed. onCreateOptionsMenu shows
     * the progress once the item exists, hideRefreshProgress cancels the request, and the flag
     * survives recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh action. onCreate sets it only for expandable
     * playlists, and it is saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Playlist index of list row 0. Positions from clicks and context menus add it to get a
     * playlist index, and going to the current track subtracts it.
     */
    private int listOffset;
    /**
     * The screen's playlist. It is null until a PlaylistExpander or the playlist manager supplies
     * one, and the playlist receiver replaces it as a whole.
     */
    Playlist playlist;
    CacheStore listAdapterRef;
    /**
     * Looked up lazily the first time they are needed and kept for the activity's life.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not chosen yet; onCreate replaces it with the ActionBarHelper default. The value is
     * also passed to ActionBarHelper as the navigation mode.
     */
    int navigationMode = -1;
    private StreamType streamType = StreamType.STREAM;
    /**
     * One toast is reused for every status message, so each new message replaces the text of the
     * last one instead of creating another toast.
     */
    private Toast statusToast = null;
    /**
     * bindRequested marks a bind that was started and may not have connected yet. onStop unbinds
     * when either flag is set and then clears both, and onStart binds only when both are false.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags turn the long-press menu entries on. onContextItemSelected checks each one again
     * before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    // Track Info dialog
    private View trackInfoView;
    /**
     * The item whose info dialog 3 is fetching. It is saved across recreation and cleared when the
     * fetch ends, fails or the activity is destroyed.
     */
    AudioItem pendingInfoItem;
    /**
     * True while dialog 2 is up. onPrepareDialog fills that dialog only then, and onCreate uses
     * it, with a pending fetch, to choose a zero playlist max age.
     */
    boolean showingTrackInfo;
    /**
     * Texts for the rows of dialog 2. In onPrepareDialog a null or empty value hides the row's
     * heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the item shown in dialog 2; prepareTrackInfo puts it in the description row.
     */
    String trackInfoUrl;
    /**
     * Scroll offset of dialog 2's scroll view. onSaveInstanceState reads it from the view and
     * onCreate restores it from the bundle.
     */
    int trackInfoScrollY;
    /**
     * Cancelled and cleared in onStop.
     */
    private TrackInfoTask infoTask;
    /**
     * The fetch that onPrepareDialog started for dialog 3. onDestroy cancels it.
     */
    TrackInfoTask itemTask;

    /**
     * Cleared in onStop and playTrack, so the next setTrackTitle looks the view up again.
     * updateSeekBar treats null as a title that has not yet been shown since then.
     */
    private TextView trackTitleView;
    TextView currentTimeView;
    private TextView totalTimeView;
    SeekBar seekBar;
    private ImageView backgroundImage;
    /**
     * The last text passed to setTrackTitle, even when the view was missing. The audio receiver
     * compares it with the no-track text before blanking the title, and onCreate restores it.
     */
    String statusText;
    /**
     * Set through the service connection and cleared in onDestroy. Most actions check it for null
     * and do nothing without a service.
     */
    AudioService audioService;
    /**
     * Null while the cache service is not connected. The long-press download and delete actions
     * then send intents to AudioCacheService instead.
     */
    AudioCacheService cacheService;
    /**
     * onStart binds the cache service only while this is false, and onStop clears it after
     * unbinding.
     */
    boolean cacheBound;
    private Audio75265$AudioServiceReceiver audioReceiver;
    private Audio75265$SetRingtoneReceiver ringtoneReceiver;
    boolean cacheRequested = false;

    /**
     * Created with the thread that builds the activity, so runnables posted from onPrepareDialog
     * run on that thread after the current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read in onCreate. It stays -1 if no default display was returned.
     */
    private int displayRotation = -1;

    /**
     * Each connection keeps one identity for the activity's life, so the same object is passed to
     * bindService and to unbindService.
     */
    private ServiceConnection audioConnection = new Audio75265$AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new Audio75265$AudioCacheServiceConnection(this);

    /**
     * Drives the blinking current time while paused. The audio and playlist receivers start and
     * stop it.
     */
    ProgressController progressController = new ProgressController(new Audio75265$ProgressListener(this));
    /**
     * Whether the next blink shows the current time. Audio75265$ProgressListener flips it on every
     * run, so a paused time is hidden first.
     */
    boolean blinkVisible;

    /**
     * Posted on the seek bar one second ahead by updateSeekBar, and only while the service plays.
     */
    Runnable progressUpdater = new Audio75265$ProgressUpdater(this);

    /**
     * Builds the "listening to" text for the given playlist item.
     */
    private String describeItem(AudioItem item) {
        // A null item gives "" at both lookups, so the result is also "". Example: a local item
        // with title "Song", artist "Ann", no album and year "1999" gives "Song (Ann, 1999)"
        // inside the listening_to string.
        String s = item != null ? item.getTitle() : "";

        // Without a title, the URI alone is used: no artist, album or year is added, and no second
        // URI for remote items.
        if ((s == null) || (s.length() == 0)) {
            s = item != null ? item.getUri() : "";
            if ((s != null) && (s.length() > 0)) {
                s = item.getUri();
            }
            else {
                s = "";
            }
        }
        else {
            String artist = item.getArtist();
            String album = item.getAlbum();
            String year = item.getYear();

            boolean bArtist = (artist != null) && (artist.length() > 0);
            boolean bAlbum = (album != null) && (album.length() > 0);
            boolean bYear = (year != null) && (year.length() > 0);

            // The parts are joined with ", " in the order artist, album, year, and empty parts are
            // skipped. An album with a year gives "(Album, 1999)", and a year alone gives
            // "(1999)".
            if (bArtist || bAlbum || bYear) {
                s += " (";

                if (bArtist) {
                    s += artist;

                    if (bAlbum) {
                        s += ", " + album;
                    }

                    if (bYear) {
                        s += ", " + year;
                    }
                }
                else if (bAlbum) {
                    s += album;
                    if (bYear) {
                        s += ", " + year;
                    }
                }
                else if (bYear) {
                    s += year;
                }

                s += ")";
            }

            // Remote items add a space and their URI after the title and details, e.g. "Song (Ann)
            // " followed by the stream URI.
            if (item.isRemote()) {
                if (s.length() > 0) {
                    s += " ";
                }

                s += item.getUri();
            }
        }

        // With neither title nor uri the result is "", so the callers fall back to the app name.
        return (s.length() > 0) ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Use the SetRingtoneService to set the selected audio track as a ringtone, notification or alarm sound.
     *
     * @param index     Index of selected track in current playlist.
     * @param type      Ringtone type.
     */
    private void setAsRingtone(int index, int type) {
        final String externalStorageState = Environment.getExternalStorageState();
        // The checks run in this order: storage mounted, playlist present, valid index, not a live
        // stream, and a phone radio for the ringtone type. Each failure shows its own toast and
        // starts no service.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (item.getMediaType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Only the ringtone type needs telephony. Notification and alarm sounds
                        // still go ahead on a device without a phone radio.
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // SetRingtoneService gets the item itself, the playlist folder for
                            // locating its file, and the RingtoneManager type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev526925.app498956.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev526925.app498956.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("net.mivorio.dev526925.app498956.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the playlist file named below. maxAgeMilliseconds travels
     * as the MAX_AGE_MILLISECS extra: onCreate passes one day, or 0 while track info is shown or
     * being fetched. The playlist receiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * broadcasts.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("net.mivorio.dev526925.app498956.Audio75265.PlaylistManager.action.LOAD", null, Audio75265.this, Audio75265_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME", "Audio75265_playlist.json");
        intent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Creates the adapter on the first call and hands later playlists to that same adapter. It
     * then restores the scroll position saved by savePlaybackState. A null listView does nothing
     * at all.
     */
    void updateListAdapter(final ListView listView) {
        if (listView != null) {
            // If no list adapter, create one
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio75265));
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }

            // listIndex and listTop come from savePlaybackState. Both default to 0, which puts row
            // 0 at the top.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // A pending sync starts track 0 only when the service is idle, or stopped on another
            // playlist, so a service that is already playing is not interrupted. The flag clears
            // either way once a playlist and a service both exist.
            if (syncPending && (playlist != null) && (audioService != null)) {
                boolean bThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isIdle() ||
                    (audioService.isStopped() && !bThisPlaylist)) {
                    playTrack(0);
                }

                syncPending = false;
            }
        }
    }

    /**
     * Show a temporary status message while the setting is changed.
     *
     * @param msg       Message to display
     */
    private void showStatusToast(String msg) {
        // A null or empty message shows nothing and does not create the toast.
        if ((msg != null) && (msg.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(msg);
                statusToast.show();
            }
        }
    }

    /**
     * Any mode other than SHUFFLE shows the off icon. A missing indicator view leaves the screen
     * unchanged.
     */
    void updateShuffleIndicator(PlaybackMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_shuffle);

        if (iv != null) {
            switch (mode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;

                case SHUFFLE:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            }
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, which may be
     * different objects. It then updates the icon, stores the mode name under PLAYLIST_MODE for
     * getShuffleMode, and shows msg if there is one.
     */
    private void setShuffleMode(PlaybackMode mode, String msg) {
        if (playlist != null) {
            playlist.setPlaybackMode(mode);
            if (mode == PlaybackMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playerPlaylist != null) {
            playerPlaylist.setPlaybackMode(mode);
            if (mode == PlaybackMode.SHUFFLE) {
                // This is checked after the screen playlist has been shuffled. A service playlist
                // that already has the same order is not shuffled a second time, and any other
                // service playlist gets its own shuffle, including when the screen has no
                // playlist.
                boolean shuffleServicePlaylist = true;
                if (playlist != null) {
                    shuffleServicePlaylist = !playerPlaylist.hasSameOrder(playlist);
                }
                if (shuffleServicePlaylist) {
                    playerPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save shuffle pref
        SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev526925.app498956.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes before returning, so the next getShuffleMode call reads the new
                // name.
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showStatusToast(msg);
        }
    }

    /**
     * Maps each repeat mode to its icon. An unknown mode shows the off icon, and a missing view
     * does nothing.
     */
    void updateRepeatIndicator(RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            }
        }
    }

    /**
     * Unlike shuffle, repeat is set on the service itself rather than on its playlist, and on the
     * screen's playlist. The mode is then shown, stored under REPEAT_MODE for getRepeatMode, and
     * announced.
     */
    private void setRepeatMode(RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);

	    // Save repeat preference
        SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev526925.app498956.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showStatusToast(msg);
        }
    }

    /**
     * Enable the correct play/pause button depending on whether the service is currently playing or not.
     *
     * @param playing true if the audio service is playing.
     */
    void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while the service plays this screen's playlist. When it plays
		// another playlist, the play button stays. When both views exist, exactly one of them is
		// visible.
		boolean showPause = playing && isServiceOnThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Start playback of the track specified by the given index;
     *
     * @param index     index of track to play
     */
    void playTrack(int index) {
		// Set the current playlist item
		if (playlist != null) {
			// The playlist index moves even when no service is bound, so the list still shows the
			// chosen row.
			playlist.setCurrentIndex(index);
		}

		// Only play if the list has an item at this index
        AudioItem item = (AudioItem) getListAdapter().getItem(index);

        // Play the selected track via the audio service
        if (item != null) {
            // Without a bound service, nothing plays and only the playlist index has changed.
            if (audioService != null) {
                // The service is switched to this screen's playlist before the play intent goes
                // out, so TRACK_INDEX refers to this playlist's items.
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setPendingPlay(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        Audio75265.this, audioService.getClass());
                serviceIntent.putExtra("net.mivorio.dev526925.app498956.extra.TRACK_INDEX", index);
                startService(serviceIntent);

                // Cleared so the next setTrackTitle or updateSeekBar looks the title view up again
                // and shows the new track's text.
                trackTitleView = null;

                // When not yet bound, the service is bound with the same intent and the bind is
                // recorded for onStop. When already bound, the seek bar and labels are refreshed
                // at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    // Already bound, so update the screen info now
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Show a time in the total time view.
     *
     * @param totalTime     Total time to display.
     */
    private void setTotalTime(String totalTime) {
        // Looked up once and kept. onStop does not clear it, unlike the title view and the seek
        // bar.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names used in toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
	    String ringtoneTypeName;
	    switch (type) {
		    case RingtoneManager.TYPE_RINGTONE:
			    ringtoneTypeName = getString(R.string.ringtone);
			    break;

		    case RingtoneManager.TYPE_NOTIFICATION:
			    ringtoneTypeName = getString(R.string.notification_sound);
			    break;

		    case RingtoneManager.TYPE_ALARM:
			    ringtoneTypeName = getString(R.string.alarm_sound);
			    break;

		    default:
			    throw new IllegalArgumentException("Invalid type: " + type);
	    }

	    return ringtoneTypeName;
    }

    /**
     * Shows the service's position and duration in the two time labels, with "0:00" for an
     * unknown value. Nothing changes while the service plays another playlist or has no track.
     */
    void refreshLabels() {
        // isServiceOnThisPlaylist has already checked audioService for null, so hasTrack and the
        // getters are only called with a service.
        if (isServiceOnThisPlaylist() && audioService.hasTrack()) {
            setCurrentTime(TimeFormat.format(audioService.getPosition()));
            setTotalTime(TimeFormat.format(audioService.getDuration()));
        }
    }

    // The play action without a track index resumes the service's paused track.
    void resumePlayback() {
        // There is no null check here, so callers must have a connected audioService. No
        // TRACK_INDEX extra is added.
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio75265.this, audioService.getClass());
        startService(serviceIntent);
    }

    /**
     * Runs once the service is connected and the playlists are in line: the play or pause button
     * follows the service, and the indicators show the saved shuffle and repeat modes.
     */
    void updateAfterConnect() {
        // Reads audioService without a null check, so it must only run after the connection has
        // set it.
        updatePlayPauseButtons(audioService.isPlaying());
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Empties the track info fields and ends the fetch for pendingInfoItem, whether it finished,
     * failed or was cancelled.
     */
    void clearTrackInfo() {
        trackInfoTitle = null;
        trackInfoAlbum = null;
        trackInfoArtist = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
        trackInfoUrl = null;
        pendingInfoItem = null;
    }

    /**
     * Builds the text of dialog 2 that the helpers do not set themselves: the description row
     * shows the item's URI.
     */
    void prepareTrackInfo() {
        trackInfoDescription = trackInfoUrl;
    }

    /**
     * New content starts at the top of the track info view: the scroll position kept for an
     * earlier item is dropped, so the next onPrepareDialog scrolls its description to 0.
     */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * The view is looked up lazily. Calls before the controls are inflated, or without a time
     * view, change nothing.
     */
    void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Set the title field in the info bar to the given text.
     *
     * @param title     Description describing the title of the currently loaded audio track.
     */
    final void setTrackTitle(String title) {
        // statusText is stored before the view lookup, so the text is kept for onSaveInstanceState
        // even when no title view exists.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Execute the playlist expansion handler service to update the track list for this activity.
     */
    final void expandPlaylist() {
        Intent serviceIntent = new Intent("net.mivorio.dev526925.app498956.Audio75265.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio75265_PlaylistManager.class);

        // The template carries the path, the current modes and the activity class but no tracks.
        // It becomes the manager's current playlist, and the track arrays travel separately as
        // resource IDs in the intent.
        Playlist playlistTemplate = new PlaylistExpander(this)
                .setPath("Audio75265/playlist_498956_526925_75265")
                    .setExpandMode(ExpandMode.AUTOMATIC)
                    .setPlaybackMode(getShuffleMode())
                    .setRepeatMode(getRepeatMode())
                    .setActivityClassName(getClass().getName())
                    .build();
        // When build returns null, the toast reports the failure and the list is shown from the
        // playlist already held, which may be null.
        if (playlistTemplate != null) {
            Audio75265_PlaylistManager.setCurrentPlaylist(playlistTemplate);

            serviceIntent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILES_RES_ID", R.array.Audio75265_track_files);
            serviceIntent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio75265_track_titles);
            serviceIntent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio75265_track_descriptions);
            serviceIntent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio75265_track_types);

            // Same file name as loadPlaylist and savePlaylist use. SAVE_AFTER_EXPANDING is set, so
            // the playlist receiver does not save again on PLAYLIST_EXPANDED.
            serviceIntent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME", "Audio75265_playlist.json");

            serviceIntent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(serviceIntent);

            // Start the refresh indicator to signal progress to the user
            showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * Retrieves the current repeat mode for the player.
     *
     * @return The current repeat mode.
     */
    final RepeatMode getRepeatMode() {
        // The stored name is parsed with valueOf, and OFF is used when nothing is stored. The
        // playlist, then the service, then OFF are consulted only when getSharedPreferences
        // returned null.
        RepeatMode mode = null;

        // Load repeat pref from shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev526925.app498956.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Retrieves the current shuffle mode for the player.
     *
     * @return The current playback mode.
     */
    final PlaybackMode getShuffleMode() {
        // Same lookup as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the
        // default.
        PlaybackMode mode = null;

        // Load shuffle pref from shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev526925.app498956.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = PlaybackMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", PlaybackMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaybackMode();
            }
            else if (audioService != null) {
                mode = audioService.getPlaybackMode();
            }
            else {
                mode = PlaybackMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first visible row and its pixel offset. For example, row 12 scrolled 30 px up
     * gives listIndex 12 and listTop -30, which updateListAdapter passes to setSelectionFromTop.
     * With a playlist, it also stores the player state name and the current index.
     */
    private void savePlaybackState() {
        // Save list view scroll position and active playback state across activity instances
        final int index = getListView().getFirstVisiblePosition();
        final View v = getListView().getChildAt(0);
        final int top = (v == null) ? 0 : v.getTop();

        // Get preferences for the activity
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Returns true if the audio service is currently playing a playlist that looks like the
     * currently selected playlist.
     *
     * @return True if the audio service is currently playing a similar playlist, otherwise false.
     */
    final boolean isServiceOnThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track and state.
     */
    void attachPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service playlist matches the screen's playlist field, which the
                // playlist receiver has already set to newPlaylist, only the player state is
                // copied. Otherwise the service must be on the same playlist as newPlaylist, or
                // the service is left untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is used only when the item at that index is the
                    // service's current item. Otherwise the current item is searched for in
                    // newPlaylist, first as an item and then by URI, and -1 is used when the
                    // service has no current item.
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if ((playlistIndex == -1) || !AudioItem.isSameItem(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playlistIndex = newPlaylist.indexOfItem(audioItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(audioItem.getUri());
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves newPlaylist's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // Copying the player state makes the new playlist show the service's playing,
                // paused or stopped state.
                newPlaylist.setPlayerState(audioService.getPlayerState());
            }
            // Also reached when the service has no playlist. newPlaylist is then handed over with
            // none of the changes above.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * The cache service is gone, so no cached copy is looked up any more and the cache entries of
     * the long-press menu go through intents again.
     */
    final void clearCacheState() {
        cacheService = null;
    }

    /**
     * Returns true if a cached copy of the given track exists.
     */
    boolean isCached(String uri) {
        // An unbound cache service, or a null or empty URI, counts as not cached. Otherwise the
        // file at the path the cache service gives for the URI must exist.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Returns true when TelephonyManager is unavailable. Only a phone type of NONE counts as a
     * device without telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the text for sharing and wraps it in a plain-text ACTION_SEND intent. It prefers the
     * service's track, then the screen playlist's current item, then "listening to" with the app
     * name.
     */
    private Intent createShareIntent() {
        String s = "";

        // Get info from audio service first, falling back to track description
        if (audioService != null && audioService.hasTrack()) {
            // Get now playing title
            {
                // The service's track is used whenever it has one, even when that track belongs to
                // another playlist.
                String currentTrack = audioService.getNowPlayingText();
                // Empty text and the no-track placeholder are not shared as titles. A remote item
                // then shares its URI alone, without the listening_to wording.
                if ((currentTrack != null) && (currentTrack.length() > 0) && !currentTrack.equals(getString(R.string.no_track))) {
                    s = getString(R.string.listening_to, currentTrack);
                }
            }

            // Get track description information
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }

                    s += item.getUri();
                }
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            // Only reached when there is no service or the service has no track, and the playlist
            // has a current index other than -1.
            s = describeItem(playlist.getCurrentItem());
        }

        // Reached when every source gave "", for example a playlist item with neither title nor
        // URI.
        if (s.length() == 0) {
            s = getString(R.string.listening_to, ActionBarHelper.getAppName(this, navigationMode));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, s);

        return shareIntent;
    }

    /**
     * Before the options menu exists there is no item to animate, so the request is kept in
     * refreshPending and onCreateOptionsMenu shows it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Also drops a stored request, so an indicator asked for before the menu existed is never
     * shown after the work has ended.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshPending = false;
    }

    /**
     * Update the seekbar using information obtained from the service.
     */
    final void updateSeekBar() {
        // The bar is always looked up again, because onStop clears the field. Other classes read
        // the field after this call.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is disabled while the service is unbound or plays another playlist, so the
            // user cannot seek another screen's track.
            if (audioService != null && isServiceOnThisPlaylist()) {
                seekBar.setEnabled(true);

                if ( audioService.hasTrack()) {
                    // The duration becomes the bar's range. A position or duration of -1 means
                    // unknown and shows 0:00 in its label.
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is set only when the title view has not been looked up
                    // since onStop or playTrack cleared it. A title already on screen, such as a
                    // stop message, is kept.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progressTime = audioService.getPosition();
                    if (progressTime != -1) {
                        seekBar.setProgress(progressTime);
                        setCurrentTime(TimeFormat.format(progressTime));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The progress updater is posted one second ahead, and only while playing,
                        // so a paused or preparing track does not tick.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every call while the service is on
                // this playlist.
                seekBar.setOnSeekBarChangeListener(new Audio75265$SeekBarListener(this));

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Makes the screen's playlist the manager's current one and asks the manager to write it to
     * the file that loadPlaylist reads.
     */
    final void savePlaylist() {
        Intent serviceIntent = new Intent("net.mivorio.dev526925.app498956.Audio75265.PlaylistManager.action.SAVE", null, Audio75265.this, Audio75265_PlaylistManager.class);

        serviceIntent.putExtra("net.mivorio.dev526925.app498956.PlaylistManager.extra.FILENAME", "Audio75265_playlist.json");

        // Set before startService, so the playlist is in place before the SAVE intent is
        // delivered.
        Audio75265_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ActivityLifecycleHelper.onBackPressed(this);

        super.onBackPressed();
    }

    /**
     * Play, pause and stop send intents to the service. Previous and next go to the service only
     * when it is on this playlist; otherwise only the screen playlist's index moves and the list
     * redraws. The shuffle box toggles between SEQUENTIAL and SHUFFLE, and the repeat box cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            Audio75265.this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist. The
                    // service is switched to this playlist first, as in playTrack.
                    serviceIntent.putExtra("net.mivorio.dev526925.app498956.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("net.mivorio.dev526925.app498956.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            Audio75265.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            Audio75265.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isServiceOnThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                            Audio75265.this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        // Only the current index moves and the list redraws. Nothing plays until
                        // the user presses play.
                        playlist.previous();

                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isServiceOnThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                            Audio75265.this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        // MANUAL marks the step as the user's choice, the same as the next button.
                        // The list redraws and nothing plays.
                        playlist.next(AdvanceMode.MANUAL);

                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                if (getShuffleMode() == PlaybackMode.SEQUENTIAL) {
                    setShuffleMode(PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Each item carries its action as the group and the list position as the item ID, as added in
     * onCreateContextMenu. An ID of -1, or an unknown group, goes to the superclass instead.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;

        int listPosition = item.getItemId();
        if (listPosition != -1) {
            // For example, row 3 with listOffset 0 acts on playlist index 3.
            int actualPosition = listOffset + listPosition;

            switch (item.getGroupId()) {
                case 1:
                    // Each enable flag is checked again here, and a disabled action is still
                    // reported as handled.
                    if (ringtoneEnabled) {
                        setAsRingtone(actualPosition, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        setAsRingtone(actualPosition, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        setAsRingtone(actualPosition, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                // Shares the selected item, not the one playing. The text falls back to the app
                // name in the same way as createShareIntent.
                case 4:
                {
                    Intent shareIntent = null;
                    if (shareEnabled) {
                        // Share what we're listening to
                        if (playlist != null) {
                            AudioItem itemSelected = playlist.getItem(actualPosition);

                            if (itemSelected != null) {
                                String msg = describeItem(itemSelected);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, ActionBarHelper.getAppName(this, navigationMode));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                    break;

                // Keeps the item and opens dialog 3. onPrepareDialog then starts the fetch for
                // pendingInfoItem.
                case 6:
                    if (playlist != null) {
                        AudioItem itemInfo = playlist.getItem(actualPosition);
                        if (itemInfo != null) {
                            pendingInfoItem = itemInfo;

                            showDialog(3);
                        }
                    }
                    break;

                // Groups 11 and 12 differ only in the autoplay flag. Live streams and
                // non-cacheable items are skipped. With a bound cache service the download is
                // called directly; otherwise the same request goes to AudioCacheService by intent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(actualPosition);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getMediaType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.getUri(), false, true);
                            }
                            else {
                                Intent serviceIntent = new Intent("net.mivorio.dev526925.app498956.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev526925.app498956.extra.FROM_URI", audioItem.getUri());
                                serviceIntent.putExtra("net.mivorio.dev526925.app498956.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(actualPosition);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getMediaType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.getUri(), false, false);
                            }
                            else {
                                Intent serviceIntent = new Intent("net.mivorio.dev526925.app498956.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev526925.app498956.extra.FROM_URI", audioItem.getUri());
                                serviceIntent.putExtra("net.mivorio.dev526925.app498956.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service. Unlike download and delete, there is no
                // intent fallback.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(actualPosition);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;

                // Deleting a cached copy follows the download pattern: a direct call when the
                // cache service is bound, otherwise a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(actualPosition);
                        if (audioItem != null) {
	                        if (cacheService != null) {
                                cacheService.deleteCached(audioItem.getUri());
                            }
                            else {
	                            Intent serviceIntent = new Intent("net.mivorio.dev526925.app498956.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

	                            serviceIntent.putExtra("net.mivorio.dev526925.app498956.extra.FROM_URI", audioItem.getUri());
	                            startService(serviceIntent);
                            }
                        }
                    }
                    break;

                // Groups 14 and 15 both start the selected track through playTrack.
                case 14:
                    playTrack(actualPosition);
                    break;

                case 15:
                    playTrack(actualPosition);
                    break;

                // Pause and stop act only when the selected row is the service's current track on
                // this playlist. Other rows are reported as handled without any effect.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean bHandled = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(actualPosition);
                        if (bHandled) {
                            audioService.refresh();
                            audioService.setPendingPlay(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio75265.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean bHandled = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(actualPosition);
                        if (bHandled) {
                            audioService.refresh();
                            audioService.setPendingPlay(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio75265.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                // Rewind: for the playing row the service seeks to 0, and a bound cache service
                // also resets its stored progress for that URI. For another row, only the cache
                // progress is reset. The list redraws when either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean bHandled;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(actualPosition)) {
                            audioService.refresh();
                            audioService.setPendingPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(actualPosition), 0);
                            }
                            bHandled = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(actualPosition), 0);
                            bHandled = true;
                        } else {
                            bHandled = false;
                        }

                        if (bHandled) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Returns directly, so handled is not set for unknown groups.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // Load the player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub. When the inflated view is null, the stub
        // is hidden and the lookups below find no controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);     // Tell view stub to NOT steal the inflated view's ID
            View mainView = stub.inflate();
            if (mainView != null) {
				final TextView titleView = (TextView)mainView.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						titleView.setTextColor(ColorUtils.parseColor("#bebebe"));
					}
					catch (IllegalArgumentException e) {
						// Ignore, use default color
					}
				}
            }
            else {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio75265.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio75265.this);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(Audio75265.this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(Audio75265.this);
        }

        View view = findViewById(R.id.indicator_shuffle_box);
        if (view != null) {
            view.setOnClickListener(Audio75265.this);
        }

        view = findViewById(R.id.indicator_repeat_box);
        if (view != null) {
            view.setOnClickListener(Audio75265.this);
        }

        if (navigationMode == -1) {
            navigationMode = ActionBarHelper.getDefaultNavigationMode(this);
        }

        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ActionBarHelper.applyStyle(ab, false, themeHelper.getActionBarStyle(this, "classic"));

            ActionBarHelper.setupActionBar(this, ab, navigationMode);
        }

        ListView listView = getListView();

        // Register context menu handler to handle long-click of a view item
        registerForContextMenu(listView);

        // Set background image
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.load(backgroundImage, getResources(), R.drawable.audio75265_background_image);
        }

        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            backgroundFrosting.setBackgroundColor(0x7f333333);
        }

        boolean restoringTrackInfo;
        // The track info fields, status text, refresh flags and expandability come back from the
        // bundle written by onSaveInstanceState. The list scroll state comes back separately
        // through onRestoreInstanceState.
        if (savedInstanceState != null) {
            // New activity instance, restore state

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was running or the dialog was open when the previous instance
            // saved its state.
            restoringTrackInfo = pendingInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                 // Restoring the title through setTrackTitle keeps a stop or error message visible
                 // across recreation.
                 setTrackTitle(statusText);
            }

            // A progress request made before the old menu existed is carried over and shown by
            // onCreateOptionsMenu.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // No pending sync with the audio service yet
        syncPending = false;

        // The manager is not already loading or expanding a playlist for this screen.
        if (!Audio75265_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist manager is idle, so the screen starts the work itself

            // See if playlist is one that can be expanded later
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio75265_track_types, R.array.Audio75265_track_files);

            // Expandable playlists are read from the saved file through the manager, and the
            // refresh action is offered. Other playlists are built synchronously from the track
            // arrays and shown at once.
            if (playlistExpandable) {
                // Use a zero max age while track info is being shown or fetched, otherwise one day
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;

                // With a day-old limit, an older saved file makes the manager report
                // PLAYLIST_NOT_LOADED. The receiver then expands the playlist. For example,
                // 86,400,000 ms is the normal limit, and 0 is used while track info is involved.
                needRefreshAction = true;
                loadPlaylist(maxAge);
            } else {
                // Use new playlist expander directly to generate playlist
                playlist = new PlaylistExpander(this)
                    .setPath("Audio75265/playlist_498956_526925_75265")
                    .setTracks(this, R.array.Audio75265_track_files, R.array.Audio75265_track_titles, R.array.Audio75265_track_descriptions, R.array.Audio75265_track_types)
                    .setExpandMode(ExpandMode.AUTOMATIC)
                    .setPlaybackMode(getShuffleMode())
                    .setRepeatMode(getRepeatMode())
                    .setActivityClassName(getClass().getName())
                    .build();

                // Only this path fills the list during onCreate. The expandable path waits for the
                // playlist receiver.
                updateListAdapter(listView);
            }
        }
        else {
            // Playlist is expandable if it's the first time we've been loaded
            if (savedInstanceState == null) {
                // When the manager is already busy, a fresh start still works out expandability,
                // while a recreated instance keeps the values read from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio75265_track_types, R.array.Audio75265_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show progress if expanding!
            if (Audio75265_PlaylistManager.isExpanding(this)) {
                // An expansion started by an earlier instance keeps its indicator;
                // showRefreshProgress defers it until the menu exists.
                showRefreshProgress();
            }
        }

        // Set the volume control to work on the audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityLifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

        StartupHelper.init(this);

        // Set initial rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        @SuppressWarnings("deprecation")
		Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // displayRotation stays -1 when no display was returned.
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Item IDs hold the list position, not the playlist index, and onContextItemSelected adds
        // listOffset again.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int actualPosition = info.position + listOffset;

        // Rows outside the playlist get no entries, so the menu shows only what the superclass
        // added.
        if (playlist != null && playlist.isValidIndex(actualPosition)) {
            AudioItem item = playlist.getItem(actualPosition);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());

                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony. The notification, alarm and share entries
            // need only their flags.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 0 comes from DialogFactory. Dialog 2 is the track info dialog, whose view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState. Dialog 3 is an indeterminate
     * progress dialog shown while info is fetched. Other IDs go to the superclass.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;

            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated each time dialog 2 is created. The field always points at the view of
                // the latest dialog.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new Audio75265$TrackInfoOkListener(this))
                            .setOnCancelListener(new Audio75265$TrackInfoCancelListener(this))
                            .create();
                break;

            case 3: {
                ProgressDialog pd;

                pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new Audio75265$GettingInfoCancelListener(this));

                dialog = pd;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem miShare = menu.findItem(R.id.share);
            if (miShare != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) miShare.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built once, when the menu is created, so it describes
                    // the track playing at that moment.
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // refreshMenuItem is set only when the action is kept, and a request stored in
        // refreshPending is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /*    Clean up resources */
    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);

        super.onDestroy();

        // The fetch is cancelled with interruption allowed, and its references are dropped with
        // the pending item.
        if (itemTask != null) {
            itemTask.cancel(true);
            itemTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        // Both drawables are cleared so the background image is no longer held by the view.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A tap plays the row's track. A negative index is ignored.
        int actualPosition = listOffset + position;

        if (actualPosition >= 0) {
            playTrack(actualPosition);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Cases that set bHandled are consumed here. The rest go to ActionBarHelper and then to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bHandled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                // Stop the audio service
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            Audio75265.this, audioService.getClass());
                    startService(serviceIntent);
                }
                bHandled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so updateListAdapter can put it back when
                // the expanded playlist arrives.
                savePlaybackState();

                expandPlaylist();
                bHandled = true;
                break;

            case R.id.share:
                startActivity(createShareIntent());
                bHandled = true;
                break;

            // The shuffle entries leave bHandled false, so ActionBarHelper and the superclass also
            // receive them.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaybackMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlaybackMode.SEQUENTIAL, null);
                break;

            // Repeat entries act only when a playlist exists; without one they fall through to
            // ActionBarHelper.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    bHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    bHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    bHandled = true;
                }
                break;

            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService service = audioService;
                    // Jumps to the service's current index minus listOffset, but only while the
                    // service plays or pauses this playlist. Otherwise a toast says there is no
                    // current track.
                    if (isServiceOnThisPlaylist() && (service.isPlaying() || service.isPaused())) {
                        setSelection(service.getPlaylist().getCurrentIndex() - listOffset);
                        bHandled = true;
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                bHandled = true;
                break;
        }

        if (!bHandled) {
            bHandled = ActionBarHelper.handleOptionsItem(this, item);

            if (!bHandled) {
                bHandled = super.onOptionsItemSelected(item);
            }
        }

        return bHandled;
    }

    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);

        super.onPause();

        // The scroll position and playback state are saved on every pause, so updateListAdapter
        // finds them in the next instance.
        savePlaybackState();

        configChanging = false;
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each optional row (artist, album, year, shoutcast and description) shows its heading,
        // divider and text when its value is non-empty, and hides all three otherwise. The title
        // always shows, with a placeholder when it is empty.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        title.setText(trackInfoTitle);
                    }
                    else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // Restore scroll position in view whenever description changes
                        ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Posted rather than run now, so the scroll runs after this call
                            // returns and the new text has been set.
                            sv.post(new Audio75265$ScrollRestorer(this, sv));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch that matches the item's kind: stream metadata for live
            // streams, asset info for bundled assets and file info for everything else. Each task
            // is kept in itemTask.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.getMediaType().isLiveStream()) {
                    // Fetch metadata for a live stream
                    Audio75265$StreamInfoCallback callback = new Audio75265$StreamInfoCallback(this, item);
                    StreamInfoTask task = new StreamInfoTask(callback);
                    itemTask = task;
                    task.execute(item.getUri());
                } else {
                    Audio75265$TrackInfoCallback callback = new Audio75265$TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        itemTask = task;

						try {
                            String fileName = item.getUri();

							// Locate parent folder path and prepend to filenames so AssetFileDescriptor can find them
							// A playlist still loading after a rotation gives no folder, and the
							// failed open below shows the title and URL.
							String parentDir = (playlist != null) ? playlist.getFolder() : null;
							// A non-empty folder is prefixed, for example folder f and URI t.mp3
							// open f/t.mp3. A null or empty folder opens the URI as it is.
							if (parentDir != null && !"".equals(parentDir)) {
								fileName = parentDir + "/" + fileName;
							}

							task.execute(getAssets().openFd(fileName));
						}
						catch(IOException ioex) {
							ioex.printStackTrace();
							// On failure the fetch state is cleared, and the error runnable is
							// posted to run after this call.
							itemTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Audio75265$TrackInfoErrorRunnable(this, item));
							}
						}
                    }
                    else {
                        FileInfoTask task = new FileInfoTask(callback);
						itemTask = task;
						task.execute(item.getUri());
					}
				}
            }
            else {
                // With no pending item, for example one cleared before recreation, the no-info
                // runnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio75265$NoTrackInfoRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes. A repeat mode other than ALL_TRACKS
     * or ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem miShuffle = menu.findItem(R.id.shuffle_mode);
        if (miShuffle != null) {
            SubMenu subShuffleMode = miShuffle.getSubMenu();
            if (subShuffleMode != null) {
                MenuItem miSelectedShuffleMode = subShuffleMode.findItem(getShuffleMode() == PlaybackMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (miSelectedShuffleMode != null) {
                    miSelectedShuffleMode.setChecked(true);
                }
            }
        }

        MenuItem miRepeat = menu.findItem(R.id.repeat_mode);
        if (miRepeat != null) {
            SubMenu subRepeatMode = miRepeat.getSubMenu();
            if (subRepeatMode != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatId;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        repeatId = R.id.repeat_mode_off;
                }

                MenuItem miSelectedRepeatMode = subRepeatMode.findItem(repeatId);
                if (miSelectedRepeatMode != null) {
                    miSelectedRepeatMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists are refreshed. An EXPANDED status expands again, a SAVED status
     * reloads the file, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ActivityLifecycleHelper.onRestart();

            PlaylistStatus status = Audio75265_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // A one-day maximum age, the same as onCreate uses.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onStart. The list state is applied in onResume, once the list is ready.
        super.onRestoreInstanceState(savedInstanceState);

        // update first visible row of the list view
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applied once and then dropped, so a later resume does not restore stale state.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityLifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Remember that a configuration change is in progress
        configChanging = true;

        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save list state of the main activity
        listState = getListView().onSaveInstanceState();
        // listState is kept in the field as well as in the bundle.
        outState.putParcelable("listState", listState);

        // Put only while a fetch is pending, so onCreate reads null otherwise.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while dialog 2 is shown. Otherwise the last stored value
        // is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save refresh progress state
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Restored through setTrackTitle in onCreate.
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless it is bound or a bind is pending, binds the cache service,
     * and registers each of the three receivers not already registered. It then refreshes the seek
     * bar. onStop reverses each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityLifecycleHelper.onStart(this);

        ActionBar ab = getSupportActionBar();
        ActionBarHelper.updateTitle(ab, navigationMode);

        streamType = PodcastPreferences.getStreamType(this);

        // Both flags are checked, so a bind still connecting from playTrack or an earlier start is
        // not repeated.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent audioServiceIntent = new Intent("net.mivorio.dev526925.app498956.audio.action.START", null,
                        Audio75265.this, AudioService.class);
                audioServiceIntent.putExtra("net.mivorio.dev526925.app498956.extra.PLAYER_TYPE", 0);

                bindService(audioServiceIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound) {
            bindService(new Intent("net.mivorio.dev526925.app498956.AudioCache.action.START", null, Audio75265.this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }

        // Register a broadcast receiver to receive audio service events
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev526925.app498956.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev526925.app498956.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev526925.app498956.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev526925.app498956.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev526925.app498956.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Audio75265$AudioServiceReceiver(this);

            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Register a broadcast receiver to receive any ringtone events
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev526925.app498956.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev526925.app498956.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio75265$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register a broadcast receiver to receive any playlist events
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev526925.app498956.Audio75265.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev526925.app498956.Audio75265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev526925.app498956.Audio75265.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev526925.app498956.Audio75265.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev526925.app498956.Audio75265.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio75265$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The service may not be connected yet. In that case the bar is disabled until a later
        // call finds the service.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist file is not saved while the manager is saving or expanding.
        if (playlistExpandable && !Audio75265_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Unbinds whether the bind has connected or is still pending, matching both bind paths.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // onStart always binds the cache, so its bind is undone whether or not it has connected.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views cached in these fields are dropped, so the next start looks them up again.
        // currentTimeView is kept.
        trackTitleView = null;

        seekBar = null;

        // Hides the indicator and clears refreshPending, so no stale progress carries into the
        // next start.
        hideRefreshProgress();

        ActivityLifecycleHelper.onStop(this);
    }

    /**
     * Overridden with an empty body, so leaving the screen runs no extra code.
     */
    @Override
    protected void onUserLeaveHint() {
    }
}
