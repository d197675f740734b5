package net.mivorio.dev526925.app498956;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Started with the actions it hands out (play
 * with TRACK_INDEX, pause, stop, previous, next) and bound (action START) by the screens, which
 * get it through ServiceBinder. Every change is broadcast: STATE_CHANGED (STATE, PLAYER_TYPE),
 * TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED (after a seek) and ERROR.
 *
 * Positions and durations are whole seconds (the unit of the screens' seek bar and of
 * TimeFormat), -1 when unknown. Assets open through the playlist folder; remote files, local
 * files and live streams open by their URI.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
        AudioManager.OnAudioFocusChangeListener {
    static final String ACTION_PLAY = "net.mivorio.dev526925.app498956.audio.action.PLAY";
    static final String ACTION_PAUSE = "net.mivorio.dev526925.app498956.audio.action.PAUSE";
    static final String ACTION_STOP = "net.mivorio.dev526925.app498956.audio.action.STOP";
    static final String ACTION_PREVIOUS = "net.mivorio.dev526925.app498956.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "net.mivorio.dev526925.app498956.audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = "net.mivorio.dev526925.app498956.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev526925.app498956.extra.PLAYER_TYPE";

    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    // Set when a passing loss of audio focus paused the player: it resumes when focus returns.
    private boolean pendingPlay;
    // Echoed in STATE_CHANGED as given by the last intent.
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.size() > 0) {
                    open(playlist.previous());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.size() > 0) {
                    open(playlist.next(AdvanceMode.MANUAL));
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The next play, previous, next or track end works on this playlist. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Marks the (new) playlist with the player's state and tells the screens the title again. */
    public void refresh() {
        if (playlist != null) {
            playlist.setPlayerState(state);
        }
        sendNowPlayingText();
    }

    /** False drops a resume that a passing loss of audio focus left pending. */
    public void setPendingPlay(boolean pendingPlay) {
        this.pendingPlay = pendingPlay;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    /** True when there is nothing to play: stopped without a playlist or with an empty one. */
    public boolean isIdle() {
        return state == PlayerState.Stopped && (playlist == null || playlist.size() == 0);
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    /** True when a track is loaded (preparing, playing or paused). */
    public boolean hasTrack() {
        return currentItem != null;
    }

    /** True when the loaded track comes from the network (a remote file or a live stream). */
    public boolean isStreaming() {
        return currentItem != null && currentItem.getSource().isRemote();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** "Artist - Title" of the loaded track (the URI without a title), "" with none. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        String title = currentItem.getTitle();
        if (title == null || title.length() == 0) {
            title = currentItem.getUri();
        }
        String artist = currentItem.getArtist();
        return artist != null && artist.length() > 0 ? artist + " - " + title : title;
    }

    /** Seconds played, -1 before the track is prepared or when stopped. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() / 1000 : -1;
    }

    /** Length in seconds, -1 when unknown (not prepared yet, or a live stream). */
    public int getDuration() {
        int duration = prepared ? player.getDuration() : -1;
        return duration > 0 ? duration / 1000 : -1;
    }

    /** Seeks the prepared track to the given second; POSITION_CHANGED follows when done. */
    public void seekTo(int seconds) {
        if (prepared) {
            player.seekTo(seconds * 1000);
        }
    }

    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    public PlaybackMode getPlaybackMode() {
        return playlist != null ? playlist.getPlaybackMode() : PlaybackMode.SEQUENTIAL;
    }

    /** The playlist's next and previous follow its shuffle order under SHUFFLE. */
    public void setPlaybackMode(PlaybackMode mode) {
        if (playlist != null) {
            playlist.setPlaybackMode(mode);
        }
    }

    /**
     * Plays the track at index (the playlist's current track, or the first, when the index is not
     * valid). The track already loaded is resumed when paused and left alone otherwise.
     */
    void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        if (currentItem != null && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlayerState.Paused) {
                resume();
            }
            return;
        }
        open(index);
    }

    /** Loads the track at index and starts it once prepared. An index of -1 stops. */
    private void open(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        release();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.getSource().isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.getFolder() + "/" + item.getUri());
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(item.getUri());
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
            return;
        }
        requestFocus();
        send(new Intent("net.mivorio.dev526925.app498956.broadcast.TRACK_CHANGED"));
        sendNowPlayingText();
        setState(PlayerState.Preparing);
    }

    private void resume() {
        requestFocus();
        if (prepared) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Preparing);
        }
    }

    /** Pauses playback; a track still preparing stays paused once prepared. */
    void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            setState(PlayerState.Paused);
        }
    }

    void stop() {
        release();
        currentItem = null;
        pendingPlay = false;
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        setState(PlayerState.Stopped);
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void requestFocus() {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    /** Stops, then reports the error: the screens blank the title on Stopped, then show the message. */
    private void fail(AudioItem item) {
        release();
        currentItem = null;
        setState(PlayerState.Stopped);
        Intent intent = new Intent("net.mivorio.dev526925.app498956.broadcast.ERROR");
        intent.putExtra("net.mivorio.dev526925.app498956.extra.ERROR_MESSAGE", "Unable to play " + item.getUri());
        send(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (state == PlayerState.Preparing) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * At the end of a track the playlist gives the next one: under ONE_TRACK the same again, under
     * ALL_TRACKS the next of its order wrapping at the end, under OFF the next until the last
     * (then -1, which stops).
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        open(playlist != null ? playlist.next(AdvanceMode.AUTOMATIC) : -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent("net.mivorio.dev526925.app498956.broadcast.POSITION_CHANGED");
        intent.putExtra("net.mivorio.dev526925.app498956.extra.SEEK_POSITION", getPosition());
        send(intent);
    }

    /** A passing loss pauses and resumes when focus returns; a lasting loss only pauses. */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (pendingPlay && state == PlayerState.Paused) {
                pendingPlay = false;
                resume();
            }
        } else if (state == PlayerState.Playing || state == PlayerState.Preparing) {
            pause();
            pendingPlay = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.setPlayerState(newState);
        }
        Intent intent = new Intent("net.mivorio.dev526925.app498956.broadcast.STATE_CHANGED");
        intent.putExtra("net.mivorio.dev526925.app498956.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent("net.mivorio.dev526925.app498956.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("net.mivorio.dev526925.app498956.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        send(intent);
    }

    private void send(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
