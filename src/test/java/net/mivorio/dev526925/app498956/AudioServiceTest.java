/*
 * Exercises AudioService under Robolectric by handing it start intents and audio-focus changes,
 * then reading its state through its getters and the broadcasts it sends. setUp registers a
 * five-track playlist whose URLs ShadowMediaPlayer knows as 5000 ms clips. A played track
 * therefore completes once the main looper is idled past that length, and endTrack relies on this
 * to reach the service's end-of-track logic. send delivers each intent on the test thread and then
 * drains the main looper, so assertions see the state after queued work has run.
 */
package net.mivorio.dev526925.app498956;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven by the intents the screens send, with the host's MediaPlayer told about each track. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Shared prefix of extra and broadcast names: last() builds P + "broadcast." + action and P +
     * "extra." + extra from it.
     */
    private static final String P = "net.mivorio.dev526925.app498956.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        playlist = playlist(5);
        // Only create() is run, so onCreate has happened but no start intent; the tests call
        // onStartCommand themselves.
        service = Robolectric.buildService(AudioService.class).create().get();
        // Track indexes in the play and next intents refer to this playlist unless a test replaces
        // it.
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        // Resets DataSource so the file-descriptor transform set by one test does not carry into
        // the next.
        DataSource.reset();
    }

    /** Tracks of 5 s each at http://localhost:8765/files/tN.wav. */
    private static Playlist playlist(int count) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < count; i++) {
            String url = "http://localhost:8765/files/t" + i + ".wav";
            // MediaInfo(5000, 0) gives this URL a 5000 ms duration and no preparation delay in the
            // shadow player.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(5000, 0));
            items.add(new AudioItem(url, "Track " + i, "", "file", "Artist", "", ""));
        }
        return new Playlist("Audio75265/test", items);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        // Flags 0 and start id 1; the service runs the command synchronously on the test thread.
        service.onStartCommand(intent, 0, 1);
        // Idling runs callbacks the player posted to the main looper, such as prepare completion,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        send(service.getPlayAction(), index);
    }

    /** The extra of the last broadcast with this action, or null. */
    private String last(String action, String extra) {
        // Broadcasts are recorded in send order, so the backward scan returns the most recent
        // match.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((P + "broadcast." + action).equals(sent.get(i).getAction())) {
                Object value = sent.get(i).getExtras() != null ? sent.get(i).getExtras().get(P + "extra." + extra) : null;
                // String.valueOf turns a missing extra into the string "null", so a null result
                // only means no broadcast with that action was sent.
                return String.valueOf(value);
            }
        }
        return null;
    }

    private void endTrack() {
        // 5100 ms is the 5000 ms track length plus 100 ms, so the completion callback fires inside
        // one call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
    }

    @Test
    public void assetTrackOpensThroughThePlaylistFolder() throws Exception {
        // An asset played through a file descriptor is keyed as "asset@" plus its start offset;
        // the next lines register that same key with a 2000 ms duration.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = app.getAssets().openFd("Audio75265/morning_chime.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + fd.getStartOffset()), new MediaInfo(2000, 0));
        fd.close();
        List<AudioItem> items = new ArrayList<AudioItem>();
        items.add(new AudioItem("morning_chime.wav", "Morning chime", "", "asset"));
        service.setPlaylist(new Playlist("Audio75265/playlist", items));
        play(0);
        assertEquals("Playing", last("STATE_CHANGED", "STATE"));
        assertFalse(service.isStreaming());
        // The 2000 ms clip is reported as 2, so getDuration answers in whole seconds here.
        assertEquals(2, service.getDuration());
    }

    @Test
    public void repeatModesAtTheEndOfATrack() {
        // With ONE_TRACK the finished track 1 starts again instead of advancing.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        play(1);
        endTrack();
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // With ALL_TRACKS the end of the last track (index 4) wraps to track 0.
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        play(4);
        endTrack();
        assertEquals(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // Track 0 is still playing from the wrap, so its end now advances to track 1; the end of
        // track 4 then stops playback.
        service.setRepeatMode(RepeatMode.OFF);
        endTrack();
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        play(4);
        endTrack();
        assertTrue(service.isStopped());
        assertEquals("Stopped", last("STATE_CHANGED", "STATE"));
    }

    @Test
    public void shuffleFollowsThePlaylistsOrderAndStopsAfterItsLastTrack() {
        service.setPlaybackMode(PlaybackMode.SHUFFLE);
        play(0);
        // Index -1 names no particular track, so NEXT moves along the playlist's own order.
        send(service.getNextAction(), -1);
        // Reads the package-visible shuffle order; it starts with 0 because track 0 was current
        // when shuffling began.
        int[] order = playlist.order;
        assertEquals(0, order[0]);
        assertEquals(playlist.getItem(order[1]), service.getCurrentItem());
        for (int i = 2; i < order.length; i++) {
            endTrack();
            assertEquals(playlist.getItem(order[i]), service.getCurrentItem());
        }
        // The end of the last track in the shuffled order stops playback rather than wrapping.
        endTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void unplayableTrackStopsAndBroadcastsTheError() {
        String url = "http://localhost:8765/files/missing.wav";
        // The shadow player throws this IOException when the URL is set as data source, which is
        // the failure the service must report.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("404"));
        List<AudioItem> items = new ArrayList<AudioItem>();
        items.add(new AudioItem(url, "Missing", "", "file"));
        service.setPlaylist(new Playlist("Audio75265/missing", items));
        play(0);
        // The error text is "Unable to play " followed by the track's URL.
        assertEquals("Unable to play " + url, last("ERROR", "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void passingFocusLossResumesUnlessThePendingPlayIsDropped() {
        play(0);
        // A transient loss pauses; the following GAIN resumes only while the pending-play flag is
        // still set.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Clearing the flag during the pause means the next GAIN must leave the service paused.
        service.setPendingPlay(false);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }
}
