/*
 * Drives the Audio75265 screen end to end under Robolectric. setUp puts one live AudioService and
 * one AudioCacheService into the application's bind table, builds the activity and idles the main
 * looper. Tests that need tracks call openPlaylist, which starts the StreamStandIn HTTP server by
 * reflection and then calls deliver; deliver hands each queued started-service intent to a new
 * playlist manager or to the shared AudioService, idling after each one. Helpers find rows by
 * title, pick context-menu entries and reach into the ActionBarSherlock menu by reflection, and
 * the tests check what a user would see: rows, dialogs, toasts, the seek bar, broadcasts and
 * shared intents.
 */
package net.mivorio.dev526925.app498956;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import org.junit.After;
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
 * The jobs of the Audio75265 screen, run as Android runs them: the screen is built and started, the
 * AudioService it binds is handed over, and the intents it starts are delivered to that service and
 * to its playlist manager. Its playlist entry names the stand-in on port 8765, which the tests that
 * need the playlist start. The host's MediaPlayer knows every clip as 4 seconds long.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartRunner.HostActivity.class)
public class Audio75265Test {
    /**
     * URL of the Harbour Bells row. trackInfoOnTheRemoteFile registers retriever metadata under
     * this exact string, and the share and description assertions compare against it, so it must
     * equal that track's URI character for character.
     */
    private static final String REMOTE = "http://localhost:8765/files/harbour_bells.wav";

    private Application app;
    private AudioService service;
    private AudioCacheService cache;
    private ActivityController<Audio75265> controller;
    private Audio75265 activity;
    /**
     * The StreamStandIn object, set only once its start succeeded and null otherwise. A test that
     * stops the server itself sets this back to null, so tearDown does not stop it a second time.
     */
    private Object standIn;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every file-descriptor data source, which is how asset clips are opened, becomes the
        // single key "asset-clip", so the shadows can resolve it without a real descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset-clip");
        // Every source reports 4000 ms, which the service exposes as 4 seconds; seekBarSeeks
        // relies on this for the bar's max of 4.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // AsyncTasks run inline when they are submitted, so a track-info task finishes within the
        // same idle. Tests that need to hold or drop tasks override the executor again.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A single service instance is shared: binding returns its binder and deliver calls
        // onStartCommand on it, so the screen and the assertions see the same player state.
        service = Robolectric.buildService(AudioService.class).create().get();
        Intent bind = new Intent("net.mivorio.dev526925.app498956.audio.action.START", null, app, AudioService.class);
        // Ties this service's binder to the START intent, so a bindService call with that intent
        // connects the screen to this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AudioService.class), service.onBind(bind));
        // The cache service is bound the same way; its binder is taken with a null intent.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("net.mivorio.dev526925.app498956.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // setup() runs create, start, postCreate, resume and visible. The idle that follows lets
        // the service connections and any posted work run.
        controller = Robolectric.buildActivity(Audio75265.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void tearDown() throws Exception {
        // The server can fail to start on all twenty tries, and then there is nothing to stop.
        if (standIn != null) {
            standIn.getClass().getMethod("stop").invoke(standIn);
        }
    }

    /** Starts the stand-in (unnamed package, so by reflection) and lets the manager load and expand. */
    private void openPlaylist() throws Exception {
        // Class.forName with an unqualified name finds a class in the unnamed package, which code
        // in a named package cannot import, so it is reached by reflection.
        Class<?> type = Class.forName("StreamStandIn");
        Object server = type.getConstructor(int.class, File.class).newInstance(StartRunner.PORT, new File("stubs/files"));
        // Another run's stand-in may hold the port for a moment; it serves the same files.
        for (int tries = 0; standIn == null && tries < 20; tries++) {
            try {
                type.getMethod("start").invoke(server);
                standIn = server;
            } catch (InvocationTargetException e) {
                Thread.sleep(500);
            }
        }
        // The intents the screen started during setUp are still queued; delivering them only now
        // lets the manager do its work while the server answers.
        deliver();
    }

    private void idle() {
        // Runs everything already due on the paused main looper without moving the clock. Delayed
        // posts such as the blink wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the intents the screen started to the playlist manager and the AudioService. */
    private void deliver() {
        Intent intent;
        // Each intent is polled only after the previous one has been handled and idled, so intents
        // started during that handling are delivered in the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String target = intent.getComponent().getClassName();
            if (Audio75265_PlaylistManager.class.getName().equals(target)) {
                // Each intent gets a new manager built with that intent, and onHandleIntent is
                // called directly on the test thread, so its work is finished before the next
                // intent is taken.
                Robolectric.buildService(Audio75265_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (AudioService.class.getName().equals(target)) {
                // Intents aimed at any other component are dropped here.
                service.onStartCommand(intent, 0, 1);
            }
            // Lets broadcasts and posts from this intent reach the screen before the next intent
            // is handled.
            idle();
        }
    }

    /**
     * Adapter position of the first item with this title. A missing row throws an AssertionError
     * that names the title.
     */
    private int row(String title) {
        ListAdapter adapter = activity.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(((AudioItem) adapter.getItem(i)).getTitle())) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Long-presses a row and picks the entry with the given title from its context menu. */
    private void longPress(String title, int entry) {
        ListView list = activity.getListView();
        // Lays out the list's children so getChildAt returns views. A child index equals the
        // adapter position only while the first visible row is row 0.
        shadowOf(list).populateItems();
        list.getChildAt(row(title)).performLongClick();
        idle();
        // The row's context menu is shown as an AlertDialog list, and entries are matched by their
        // label text.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        String wanted = activity.getString(entry);
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (wanted.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + wanted);
    }

    private void playFirstTrack() {
        shadowOf(activity.getListView()).performItemClick(row("Morning Chime"));
        deliver();
        // Confirms that the click reached the service as a play command.
        assertTrue(service.isPlaying());
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private Dialog trackInfoOnTheRemoteFile() {
        // The key must equal the data source that the info task gives the retriever, which is this
        // URL with an empty header map.
        DataSource remote = DataSource.toDataSource(REMOTE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tide");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Coast");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // With the inline executor the returned dialog is the filled info dialog; with a held
        // executor it is the progress dialog.
        longPress("Harbour Bells", R.string.audio_context_menu_track_info);
        return ShadowDialog.getLatestDialog();
    }

    /** An item of the screen's ABS action bar menu (ActionBarSherlockNative keeps the wrapped menu in mMenu). */
    private MenuItem menuItem(int id) throws Exception {
        // getSherlock is not public on SherlockListActivity, so it is invoked by reflection, and
        // mMenu is read from the class of the object it returns.
        Method sherlock = SherlockListActivity.class.getDeclaredMethod("getSherlock");
        sherlock.setAccessible(true);
        Object abs = sherlock.invoke(activity);
        Field menu = abs.getClass().getDeclaredField("mMenu");
        menu.setAccessible(true);
        return ((com.actionbarsherlock.view.Menu) menu.get(abs)).findItem(id);
    }

    /** The intent the share item's provider holds (ABS keeps it in the ActivityChooserModel of its history file). */
    private Intent sharedIntent() throws Exception {
        ShareActionProvider provider = (ShareActionProvider) menuItem(R.id.share).getActionProvider();
        // The provider's history file name is the key under which ActivityChooserModel.get returns
        // the model that holds the share intent.
        Field file = ShareActionProvider.class.getDeclaredField("mShareHistoryFileName");
        file.setAccessible(true);
        Method get = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel").getMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Object model = get.invoke(null, activity, file.get(provider));
        Method intent = model.getClass().getMethod("getIntent");
        intent.setAccessible(true);
        return (Intent) intent.invoke(model);
    }

    @Test
    public void opensOnItsTracksWithThePlaylistEntryExpanded() throws Exception {
        openPlaylist();
        ListAdapter adapter = activity.getListAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).getTitle());
        }
        // Five rows and no extra row for the playlist entry: the two Mix rows stand in its place
        // after expansion.
        assertEquals(5, titles.size());
        assertTrue(titles.containsAll(List.of("Morning Chime", "Harbour Bells", "Stand-in Radio", "Mix First", "Mix Second")));
        View row = adapter.getView(row("Mix Second"), null, activity.getListView());
        assertEquals("Mix Second", text(row, R.id.row_title));
    }

    @Test
    public void homeLeavesTheScreen() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goToCurrentTrackSelectsThePlayingRowOrSaysThereIsNone() throws Exception {
        // No track is playing yet, so the screen only shows a toast and stays open.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        openPlaylist();
        ShadowToast.reset();
        shadowOf(activity.getListView()).performItemClick(row("Harbour Bells"));
        deliver();
        // Moves the selection away, so the assertion below shows that the menu item moved it to
        // the playing row.
        activity.getListView().setSelection(0);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        idle();
        assertEquals(row("Harbour Bells"), activity.getListView().getSelectedItemPosition());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void seekBarSeeks() throws Exception {
        openPlaylist();
        playFirstTrack();
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // A 4000 ms clip gives a max of 4 seconds.
        assertEquals(4, bar.getMax());
        KeyEvent right = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        // With a max of 4, the bar's default key increment is max(1, round(4 / 20)) = 1, so two
        // presses take the progress from 0 to 2.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right);
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right);
        idle();
        assertEquals(2, service.getPosition());
        assertEquals(2, bar.getProgress());
        // The seek reaches the service as 2 seconds, and the label formats it as "0:02".
        assertEquals("0:02", text(activity.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void pausedTimeBlinks() throws Exception {
        openPlaylist();
        playFirstTrack();
        activity.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(service.isPaused());
        View time = activity.findViewById(R.id.time_current);
        // startBlinking runs the toggle at once, so the time is hidden straight after the pause
        // and then flips every 500 ms.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
    }

    @Test
    public void aReconnectStartsOneMoreProgressUpdater() throws Exception {
        openPlaylist();
        playFirstTrack();
        int[] runs = {0};
        Runnable updater = activity.progressUpdater;
        // Wraps the updater so that each of its runs is counted.
        activity.progressUpdater = () -> { runs[0]++; updater.run(); };
        // This first second gives the posted chain time to pick up the wrapper; its count is
        // discarded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        runs[0] = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int before = runs[0];
        // A second onServiceConnected on a new connection object, as a reconnect would make.
        new Audio75265$AudioServiceConnection(activity).onServiceConnected(null, service.onBind(new Intent()));
        runs[0] = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the reconnect, each second has exactly one more run than before it.
        assertEquals(before + 1, runs[0]);
    }

    @Test
    public void trackInfoOpensFilledWithTheRetrieverValues() throws Exception {
        openPlaylist();
        Dialog info = trackInfoOnTheRemoteFile();
        assertTrue(info.isShowing());
        assertEquals("Harbour Bells", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("The Tide", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("Coast", text(info.getWindow().getDecorView(), R.id.album_text));
        assertEquals("2019", text(info.getWindow().getDecorView(), R.id.year_text));
        // A file has no server status to show, and its description is its URL.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(REMOTE, text(info.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void cancellingTheFetchLeavesNoDialog() throws Exception {
        openPlaylist();
        List<Runnable> held = new ArrayList<>();
        // Tasks are held instead of run, so the progress dialog stays up until it is cancelled.
        // Running them afterwards checks that the late result opens no dialog.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Dialog progress = trackInfoOnTheRemoteFile();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        progress.cancel();
        idle();
        for (Runnable task : held) {
            task.run();
        }
        idle();
        // Every dialog shown during the test, the progress dialog included, must have been closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void rotatingKeepsTheTrackInfoAndItsScroll() throws Exception {
        openPlaylist();
        Dialog info = trackInfoOnTheRemoteFile();
        ScrollView scroll = (ScrollView) info.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 30);
        assertEquals(30, scroll.getScrollY());

        // The activity is destroyed and rebuilt. The restored dialog is a new instance that must
        // show the saved fields at the saved scroll offset.
        controller.recreate();
        activity = controller.get();
        idle();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != info && restored.isShowing());
        assertEquals("The Tide", text(restored.getWindow().getDecorView(), R.id.artist_text));
        assertEquals(30, ((ScrollView) restored.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void rotatingWhileAClipsInfoLoadsStillShowsItsInfo() throws Exception {
        openPlaylist();
        // This executor drops tasks, so the clip's info is still loading when the screen is
        // recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        longPress("Morning Chime", R.string.audio_context_menu_track_info);
        controller.recreate();
        activity = controller.get();
        idle();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Morning Chime", text(restored.getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void longPressShareSendsTheTrackText() throws Exception {
        openPlaylist();
        longPress("Morning Chime", R.string.audio_context_menu_share);
        // An asset clip is shared by its title only; the remote file below adds its URL.
        assertEquals("Listening to Morning Chime", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        longPress("Harbour Bells", R.string.audio_context_menu_share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Harbour Bells " + REMOTE, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ringtoneOnALiveStreamIsRefused() throws Exception {
        openPlaylist();
        // Storage is mounted before the long press, so the refusal is checked with storage
        // available.
        StartRunner.mountStorage();
        longPress("Stand-in Radio", R.string.audio_context_menu_ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        Intent started;
        // Drains every started service and checks that none of them is SetRingtoneService.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertFalse(SetRingtoneService.class.getName().equals(started.getComponent().getClassName()));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aSecondStartLoadsTheSavedPlaylistInsteadOfExpanding() throws Exception {
        openPlaylist();
        // The expanded playlist has been written to this file.
        assertTrue(new File(app.getFilesDir(), "Audio75265_playlist.json").exists());
        controller.pause().stop().destroy();
        // Delivers whatever the screen started while it was being closed.
        deliver();
        // With the server stopped, the second start cannot expand from the network, so its rows
        // must come from the saved file.
        standIn.getClass().getMethod("stop").invoke(standIn);
        standIn = null;
        // As after a fresh process: the manager holds no playlist, its saved status stays.
        Audio75265_PlaylistManager.setCurrentPlaylist(null);
        // Clears the broadcasts so that only those of the second start are read.
        shadowOf(app).clearBroadcastIntents();
        activity = Robolectric.buildActivity(Audio75265.class).setup().get();
        deliver();
        assertEquals(5, activity.getListAdapter().getCount());
        row("Mix Second");
        List<String> answers = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Keeps only the part of each action after its last dot.
            answers.add(sent.getAction().substring(sent.getAction().lastIndexOf('.') + 1));
        }
        assertTrue(answers.toString(), answers.contains("PLAYLIST_LOADED"));
        assertFalse(answers.contains("PLAYLIST_EXPANDED") || answers.contains("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void refreshExpandsAgainUnderTheSpinner() throws Exception {
        openPlaylist();
        Playlist before = activity.playlist;
        // No action view means no spinner. After the click, the EXPAND intent is queued and the
        // item shows a view until the intent is delivered.
        assertNull(menuItem(R.id.refresh).getActionView());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        assertNotNull(menuItem(R.id.refresh).getActionView());
        deliver();
        // The expansion produced a new Playlist instance, not the old one refreshed in place.
        assertNotSame(before, activity.playlist);
        assertEquals(5, activity.getListAdapter().getCount());
        row("Mix First");
        assertNull(menuItem(R.id.refresh).getActionView());
    }

    @Test
    public void trackInfoShowsEachTracksOwnFieldsUpToTheLiveStreamsSongAndStatus() throws Exception {
        openPlaylist();
        longPress("Morning Chime", R.string.audio_context_menu_track_info);
        assertEquals("Morning Chime", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
        assertEquals("The Tide", text(trackInfoOnTheRemoteFile().getWindow().getDecorView(), R.id.artist_text));
        longPress("Stand-in Radio", R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The title field holds the item's title, a blank line, then the song that the server
        // reports, which can be any of the three listed.
        String nl = System.lineSeparator(), item = "Stand-in Radio" + nl + nl;
        String title = text(info.getWindow().getDecorView(), R.id.title_text);
        assertTrue(title, title.startsWith(item) && List.of("Loopback Quartet - Silence, in 128k",
                "The Test Tones - Hello, Localhost", "Stand-in Orchestra - Tuning Up").contains(title.substring(item.length())));
        String status = text(info.getWindow().getDecorView(), R.id.shoutcast_text);
        // Listener counts may be any numbers, but the max listeners and the bitrate are fixed by
        // the server.
        assertTrue(status, status.matches("Stream is online" + nl + "Listeners: \\d+ \\(\\d+ unique\\)" + nl
                + "Peak listeners: \\d+" + nl + "Max listeners: 32" + nl + "Bitrate: 128 kbps"));
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // For a live stream the artist field is hidden and the server status is shown in its
        // place.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // None of the three lookups leaves a progress dialog showing.
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void shareActionSendsTheNowPlayingText() throws Exception {
        // Before any track plays, the share text names the app.
        Intent none = sharedIntent();
        assertEquals(Intent.ACTION_SEND, none.getAction());
        assertEquals("Listening to " + activity.getString(R.string.app_name), none.getStringExtra(Intent.EXTRA_TEXT));
        openPlaylist();
        playFirstTrack();
        // The provider holds what the text was when the menu was built, so the menu is built again.
        activity.supportInvalidateOptionsMenu();
        idle();
        assertEquals("Listening to Morning Chime", sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
    }
}
