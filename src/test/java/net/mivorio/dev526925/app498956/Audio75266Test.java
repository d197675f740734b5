/*
 * Robolectric tests that drive the Audio75266 screen through its list, buttons, options menu and
 * long-press menu, then check both the views and the state of a real AudioService. setUp hooks the
 * media shadows, makes AsyncTasks run inline and registers the binders of both services so the
 * screen's binds resolve to these instances. Only then does it open the screen. Each action goes
 * through a helper, and click and tapRow end in deliver, because Robolectric only records
 * startService calls and runs none of them. Every helper idles the main looper so that posted view
 * updates land before the assertions read them.
 */
package net.mivorio.dev526925.app498956;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of the Audio75266 screen, run as Android runs them: the screen is built and started,
 * the AudioService it binds is handed over, and the intents it starts are delivered to that
 * service. The host's MediaPlayer knows every clip as 4 seconds long.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartRunner.HostActivity.class)
public class Audio75266Test {
    /**
     * Name that every asset file descriptor is mapped to, so media info and metadata registered
     * under it apply to any shipped clip.
     */
    private static final String ASSET = "asset-clip";
    /**
     * URI the tests expect for row 1 of the shipped playlist; the next-track and share tests
     * compare against it.
     */
    private static final String REMOTE = "http://localhost:8765/files/low_drone.wav";
    /**
     * The one data source the media info provider answers with StartRunner.liveStream() instead of
     * the 4000 ms clip info.
     */
    private static final String STREAM = "http://localhost:8765/stream";

    private Application app;
    private AudioService service;
    /**
     * Instance the screen must bind to; the cache test compares it by identity.
     */
    private AudioCacheService cache;
    /**
     * Kept so a test can take the screen through pause, stop and destroy and then build a fresh
     * one.
     */
    private ActivityController<Audio75266> controller;
    private Audio75266 activity;

    /**
     * Order matters here: the media hooks, the executor override and both binders must be in place
     * before open() builds the screen, or its binds and first playback would not reach these
     * instances.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every asset descriptor is one clip to the host's media classes.
        DataSource.setFileDescriptorTransform((fd, offset) -> ASSET);
        // Any source other than STREAM, ASSET and REMOTE included, gets a 4000 ms duration with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(STREAM))
                ? StartRunner.liveStream() : new ShadowMediaPlayer.MediaInfo(4000, 0));
        // AsyncTask work runs on the calling thread, so background steps the screen starts are
        // done by the time the triggering call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.buildService(AudioService.class).create().get();
        // Handing back service.onBind(bind) as the binder means the screen and the test talk to
        // the same AudioService object.
        Intent bind = new Intent("net.mivorio.dev526925.app498956.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AudioService.class), service.onBind(bind));
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Registered the same way, so activity.cacheService ends up as this very instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("net.mivorio.dev526925.app498956.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        open();
    }

    private void open() {
        // setup() takes the activity through create, start, postCreate, resume and visible in one
        // call.
        controller = Robolectric.buildActivity(Audio75266.class).setup();
        activity = controller.get();
        // The idle runs the service connection callbacks and anything the screen posted while
        // starting.
        idle();
    }

    private void idle() {
        // This runs only the tasks already due on the paused main looper; tests that need the
        // clock to move use idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the intents the screen started to the AudioService, as the host would. */
    private void deliver() {
        Intent intent;
        // Drains every recorded start, and starts meant for other services, such as
        // AudioCacheLoader, are consumed without being run.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                // Every delivery uses flags 0 and start id 1; the loop keeps no count.
                service.onStartCommand(intent, 0, 1);
            }
            // Idling inside the loop lets a start made in reaction to this one be recorded and
            // picked up in the same call.
            idle();
        }
        idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    private void tapRow(int row) {
        ListView list = activity.getListView();
        // performItemClick calls the list's item click listener with this position, as a tap on
        // the row would.
        shadowOf(list).performItemClick(row);
        deliver();
    }

    /** Long-presses a row and picks the entry with the given title from its context menu. */
    private void longPress(int row, int entry) {
        ListView list = activity.getListView();
        // populateItems lays out the rows, so getChildAt(row) returns a view and not null.
        shadowOf(list).populateItems();
        list.getChildAt(row).performLongClick();
        idle();
        // The long-press is expected to show its menu as an AlertDialog, so the most recent dialog
        // is taken to be that menu.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        String wanted = activity.getString(entry);
        ListView items = menu.getListView();
        // Entries are matched by their shown text against the string resource, so their order in
        // the menu does not matter.
        for (int i = 0; i < items.getCount(); i++) {
            if (wanted.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        // Reached only when no entry matched, and the test fails naming the missing title.
        throw new AssertionError("no entry " + wanted);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int icon(int id) {
        // Returns the resource id the drawable was created from, so indicator states compare as
        // drawable resource ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensOnItsShippedTracksAtOnce() {
        ListAdapter adapter = activity.getListAdapter();
        assertEquals(3, adapter.getCount());
        // Row 1 goes through adapter.getView so the row layout binding is covered; rows 0 and 2
        // are read from their AudioItem.
        View row = adapter.getView(1, null, activity.getListView());
        assertEquals("Low Drone", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("Evening Hum", ((AudioItem) adapter.getItem(0)).getTitle());
        assertEquals("Stand-in Radio", ((AudioItem) adapter.getItem(2)).getTitle());
    }

    @Test
    public void theScreenBindsTheCacheServiceWhichLoadsItsCacheFile() {
        assertSame(cache, activity.cacheService);
        Intent load = shadowOf(app).getNextStartedService();
        // Skips the other recorded starts until the one aimed at AudioCacheLoader.
        while (!AudioCacheLoader.class.getName().equals(load.getComponent().getClassName())) {
            load = shadowOf(app).getNextStartedService();
        }
        // onHandleIntent is called directly on the test thread, so the load has finished before
        // the file name is read.
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        idle();
        assertEquals("Audio75266_cache.dat", cache.cacheFileName);
    }

    @Test
    public void tappingARowPlaysIt() {
        tapRow(0);
        assertTrue(service.isPlaying());
        assertEquals("Evening Hum", text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        // The bar counts whole seconds: the 4000 ms duration gives a max of 4 and a total of 0:04.
        assertEquals(4, bar.getMax());
        assertEquals("0:04", text(R.id.time_total));
        // 2100 ms of looper time puts the 4 s clip just past 2 s, so progress reads 2 and the time
        // 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(2, bar.getProgress());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void theLiveStreamPlaysUntilStopped() {
        tapRow(2);
        // 30 s is far beyond the 4 s clips, so a stream handled like a clip would have ended by
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(service.isPlaying());
        assertEquals("Stand-in Radio", text(R.id.track_title));
        assertTrue(visible(R.id.pause));
    }

    @Test
    public void goToCurrentTrackSelectsThePlayingRowOrSaysThereIsNone() {
        // Nothing is playing yet, so the menu item can only show the no_current_track toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        tapRow(1);
        // Moving the selection away first means position 1 afterwards can only come from the menu
        // item.
        activity.getListView().setSelection(0);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        idle();
        assertEquals(1, activity.getListView().getSelectedItemPosition());
        // The count restarts at the reset, so the second use must have shown no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void pauseShowsPlayAndBlinksTheTime() {
        tapRow(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        // The current time blinks while paused: after 500 ms its visibility must differ from the
        // one read right after pausing.
        int first = activity.findViewById(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveToTheNeighbouringTrack() {
        tapRow(0);
        click(R.id.next);
        assertEquals("Low Drone", text(R.id.track_title));
        // The service's current item follows the screen; row 1 is the REMOTE clip.
        assertEquals(REMOTE, service.getCurrentItem().getUri());
        click(R.id.prev);
        assertEquals("Evening Hum", text(R.id.track_title));
        // The index checked is the service playlist's, not the screen's own.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void stopResetsTheBarToZero() {
        tapRow(0);
        // Playback is past 2 s when stopped, so a progress of 0 proves the bar was reset and not
        // merely never advanced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        shadowOf(activity).clickMenuItem(R.id.stop);
        // Menu clicks bypass click(), so the started intents are delivered here by hand.
        deliver();
        assertTrue(service.isStopped());
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(visible(R.id.play));
    }

    @Test
    public void shuffleAndRepeatIndicatorsChangeAndPersistAcrossARestart() {
        assertEquals(R.drawable.ic_indicator_shuffle_off, icon(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle_box);
        assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat_box);
        // The first repeat tap gives repeat-one; the tap after reopening gives repeat-all.
        assertEquals(R.drawable.ic_indicator_repeat_one, icon(R.id.indicator_repeat));
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        // The whole lifecycle ends and a new screen is built, so the icons after open() come from
        // saved state, not from the old views.
        controller.pause().stop().destroy();
        open();
        assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_one, icon(R.id.indicator_repeat));
        click(R.id.indicator_repeat_box);
        assertEquals(R.drawable.ic_indicator_repeat_all, icon(R.id.indicator_repeat));
    }

    @Test
    public void aScreenNotOnTheServicePlaylistLeavesThePlayerAlone() {
        // Same track arrays under another path, so this playlist is not the screen's.
        Playlist other = new PlaylistExpander(app).setPath("Audio75266/another_playlist")
                .setTracks(app, R.array.Audio75266_track_files, R.array.Audio75266_track_titles,
                        R.array.Audio75266_track_descriptions, R.array.Audio75266_track_types)
                .build();
        service.setPlaylist(other);
        service.play(0);
        idle();
        // The screen is reopened while the service plays the other playlist.
        controller.pause().stop().destroy();
        open();
        AudioItem playing = service.getCurrentItem();
        // Neither tap may touch the service: its playlist, item and playing state stay as they
        // were, only the screen's own index moves, and the bar stays disabled.
        click(R.id.next);
        click(R.id.next);
        assertSame(other, service.getPlaylist());
        assertSame(playing, service.getCurrentItem());
        assertTrue(service.isPlaying());
        assertEquals(1, activity.playlist.getCurrentIndex());
        assertFalse(((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled());
    }

    @Test
    public void trackInfoOnAClipShowsTheRetrieverValues() {
        DataSource clip = DataSource.toDataSource(ASSET);
        // Registered under ASSET, where every asset descriptor is mapped, so the row 0 clip gets
        // these values.
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_TITLE, "Hum");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Testers");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Evenings");
        longPress(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The title shown is the playlist's "Evening Hum", not the retriever's "Hum".
        assertEquals("Evening Hum", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Testers", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Evenings", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        // Keys with no registered value hide their rows.
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOnAMissingAssetShowsTitleAndUrlOnly() {
        // Same track arrays under the path Nowhere/playlist, so row 0 points to an asset that is
        // not there.
        activity.playlist = new PlaylistExpander(activity).setPath("Nowhere/playlist")
                .setTracks(activity, R.array.Audio75266_track_files, R.array.Audio75266_track_titles,
                        R.array.Audio75266_track_descriptions, R.array.Audio75266_track_types)
                .build();
        longPress(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Evening Hum", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // With no metadata, the description field shows the track's file name.
        assertEquals("evening_hum.wav", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
    }

    @Test
    public void longPressShareSendsTheTrackDescription() {
        longPress(1, R.string.audio_context_menu_share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is "Listening to ", the row title, a space and the row's URI.
        assertEquals("Listening to Low Drone " + REMOTE, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ringtoneOnALiveStreamIsRefusedAndOnTheClipSet() {
        StartRunner.mountStorage();
        longPress(2, R.string.audio_context_menu_ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        Intent started;
        // No SetRingtoneService start and no activity may follow the refusal; the loop also
        // empties the queue, so the next start read belongs to the clip.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertFalse(SetRingtoneService.class.getName().equals(started.getComponent().getClassName()));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        longPress(0, R.string.audio_context_menu_ringtone);
        // The first start after the drained queue is taken as the SetRingtoneService one and run
        // directly on this thread.
        Intent set = shadowOf(app).getNextStartedService();
        Robolectric.buildService(SetRingtoneService.class, set).create().get().onHandleIntent(set);
        Uri row = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // String.valueOf gives the URI found as the failure message.
        assertTrue(String.valueOf(row), row.toString().startsWith("content://media/external/audio/media/"));
    }
}
