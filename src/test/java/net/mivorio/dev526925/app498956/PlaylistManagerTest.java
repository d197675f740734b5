/*
 * Tests the nine PlaylistManager classes, each loaded by name through reflection, on LOAD, EXPAND,
 * SAVE and CANCEL requests. Manager wraps one created service. Its intent method builds action
 * intents with typed extras, and handle clears recorded broadcasts, dispatches one request and
 * returns what was sent as ACTION:STATUS strings. status reads the STATUS string a manager keeps
 * in its SharedPreferences, and playlist and setPlaylist reach the class's static current
 * playlist, which EXPAND expands and SAVE writes. saveAged rewrites a saved file's timestamp so
 * the age limits can be checked without waiting.
 */
package net.mivorio.dev526925.app498956;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The nine playlist managers driven through their intents: CANCEL through onStartCommand, as the
 * host delivers it on the main thread, the other actions through onHandleIntent, as the worker
 * thread runs them. Answers are read from the broadcasts sent and the stored status.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String P = "net.mivorio.dev526925.app498956.";
	/**
	 * Prefix of every extra key the managers read, and of the STATUS extra in their broadcasts.
	 */
	private static final String X = P + "PlaylistManager.extra.";
	/**
	 * One hour in milliseconds; with the default limit a 23 * HOUR old file loads and a 25 * HOUR
	 * old one is stale.
	 */
	private static final long HOUR = 60 * 60 * 1000L;
	/**
	 * Each name n becomes the class P + "Audio" + n + "_PlaylistManager", for example "72827"
	 * gives Audio72827_PlaylistManager.
	 */
	private static final String[] MANAGERS = {"72827", "72830", "72831", "72833", "72835", "75263", "75265", "75266", "75267"};

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/** One manager service, created as the host creates it. */
	private class Manager {
		final String name;
		final Class<?> type;
		final IntentService service;

		@SuppressWarnings({"unchecked", "rawtypes"})
		Manager(String name) throws Exception {
			this.name = name;
			type = Class.forName(P + "Audio" + name + "_PlaylistManager");
			// buildService needs a Class bound to a Service subtype, so the wildcard class is
			// passed raw and the result cast to IntentService.
			service = (IntentService) Robolectric.buildService((Class) type).create().get();
		}

		Intent intent(String action, Object... extras) {
			Intent intent = new Intent(P + "Audio" + name + ".PlaylistManager.action." + action);
			// Extras come as key, value pairs: an odd count throws ArrayIndexOutOfBoundsException.
			// A value that is neither Long nor Boolean is cast to String, so an Integer would
			// throw ClassCastException.
			for (int i = 0; i < extras.length; i += 2) {
				Object value = extras[i + 1];
				// Long and Boolean go in as primitive extras, e.g. "MAX_AGE_MILLISECS", 0L becomes
				// a long extra under X + "MAX_AGE_MILLISECS".
				if (value instanceof Long) intent.putExtra(X + extras[i], (Long) value);
				else if (value instanceof Boolean) intent.putExtra(X + extras[i], (Boolean) value);
				else intent.putExtra(X + extras[i], (String) value);
			}
			return intent;
		}

		/** Runs the request and returns the broadcasts it sent as "ACTION:STATUS". */
		List<String> handle(String action, Object... extras) throws Exception {
			// Clearing first makes the returned list hold only the broadcasts of this one request.
			shadowOf(app).clearBroadcastIntents();
			Intent intent = intent(action, extras);
			// Every manager is given the Audio75266 track arrays on EXPAND, whatever its own name.
			if (action.equals("EXPAND")) {
				intent.putExtra(X + "FILES_RES_ID", R.array.Audio75266_track_files);
				intent.putExtra(X + "TITLES_RES_ID", R.array.Audio75266_track_titles);
				intent.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio75266_track_descriptions);
				intent.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio75266_track_types);
			}
			if (action.equals("CANCEL")) {
				// CANCEL goes through onStartCommand so it is handled on the calling thread even
				// while another thread is inside onHandleIntent.
				service.onStartCommand(intent, 0, 1);
			} else {
				// onHandleIntent is protected, hence reflection and setAccessible;
				// getDeclaredMethod finds it only if the manager class declares it itself, and a
				// failure inside arrives wrapped in InvocationTargetException.
				Method handler = type.getDeclaredMethod("onHandleIntent", Intent.class);
				handler.setAccessible(true);
				handler.invoke(service, intent);
			}
			List<String> sent = new ArrayList<String>();
			for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
				String status = broadcast.getStringExtra(X + "STATUS");
				// The action prefix is stripped and a missing STATUS becomes empty, so
				// "PLAYLIST_LOADED:" means no status was attached.
				sent.add(broadcast.getAction().replace(P + "Audio" + name + ".PlaylistManager.broadcast.", "") + ":" + (status != null ? status : ""));
			}
			return sent;
		}

		String status() {
			// "UNKNOWN" when the manager has stored no status yet.
			return app.getSharedPreferences(P + "Audio" + name + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", "UNKNOWN");
		}

		Playlist playlist() throws Exception {
			// Invoked with a null target because the current playlist is held statically by the
			// class.
			return (Playlist) type.getDeclaredMethod("getCurrentPlaylist").invoke(null);
		}

		void setPlaylist(Playlist playlist) throws Exception {
			type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
		}
	}

	/** The template a screen hands its manager before EXPAND. */
	private Playlist template(String... playlistEntries) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		// Each entry is typed "playlist"; with no entries the template is empty and EXPAND builds
		// the tracks from the resource arrays alone.
		for (String entry : playlistEntries) items.add(new AudioItem(entry, entry, "", "playlist"));
		return new Playlist("Audio75265/playlist_test", items);
	}

	/** Saves the playlist, then moves its timestamp back by age milliseconds. */
	private void saveAged(String filename, Playlist playlist, long age) throws Exception {
		new PlaylistFile(playlist).save(app, filename);
		byte[] bytes;
		// The file is read back whole so only its timestamp field changes.
		try (InputStream in = app.openFileInput(filename)) {
			bytes = in.readAllBytes();
		}
		JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
		// A negative age puts the timestamp in the future.
		json.put("timestamp", System.currentTimeMillis() - age);
		try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}

	@Test
	public void loadAnswersFreshStaleAndMissingFiles() throws Exception {
		Manager m = new Manager("75265");
		// With no file yet, LOAD answers PLAYLIST_NOT_LOADED with status NOT_FOUND.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), m.handle("LOAD", "FILENAME", "a.json"));
		assertEquals("NOT_FOUND", m.status());
		Playlist saved = PlaylistTest.playlist("Audio75265/p", 3);
		saveAged("a.json", saved, HOUR);
		assertEquals(Arrays.asList("PLAYLIST_LOADED:"), m.handle("LOAD", "FILENAME", "a.json"));
		assertEquals("FRESH", m.status());
		assertTrue(m.playlist().matches(saved));
		// LOAD without a FILENAME extra is answered with an ERROR broadcast, not
		// PLAYLIST_NOT_LOADED.
		assertEquals(Arrays.asList("ERROR:ERROR_LOADING"), m.handle("LOAD"));
	}

	@Test
	public void ageCheck() throws Exception {
		Manager m = new Manager("75265");
		Playlist saved = PlaylistTest.playlist("Audio75265/p", 2);
		saveAged("a.json", saved, 23 * HOUR);
		assertEquals(Arrays.asList("PLAYLIST_LOADED:"), m.handle("LOAD", "FILENAME", "a.json"));
		saveAged("a.json", saved, 25 * HOUR);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), m.handle("LOAD", "FILENAME", "a.json"));
		// A MAX_AGE_MILLISECS of 0 lets the 25 hour old file load, so zero turns the age check
		// off.
		assertEquals(Arrays.asList("PLAYLIST_LOADED:"), m.handle("LOAD", "FILENAME", "a.json", "MAX_AGE_MILLISECS", 0L));
		// A one-hour limit rejects the same 25 hour old file.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), m.handle("LOAD", "FILENAME", "a.json", "MAX_AGE_MILLISECS", HOUR));
		saveAged("a.json", saved, -HOUR);
		// A timestamp one hour in the future is also treated as stale.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), m.handle("LOAD", "FILENAME", "a.json"));
	}

	@Test
	public void expandBuildsFromTheArraysAndSaves() throws Exception {
		Manager m = new Manager("75265");
		m.setPlaylist(template());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED:", "PLAYLIST_SAVED:"), m.handle("EXPAND", "FILENAME", "e.json", "SAVE_AFTER_EXPANDING", true));
		assertEquals("SAVED", m.status());
		Playlist expanded = m.playlist();
		// The template was empty, so all three tracks come from the Audio75266 arrays, while the
		// id stays the template's.
		assertEquals(3, expanded.size());
		assertEquals("Audio75265/playlist_test", expanded.getId());
		PlaylistFile file = new PlaylistFile();
		file.load(app, "e.json");
		assertTrue(file.toPlaylist(app).matches(expanded));

		assertEquals(Arrays.asList("PLAYLIST_SAVED:"), m.handle("SAVE", "FILENAME", "s.json"));
		assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), m.handle("SAVE"));
		int closed;
		// Binding port 0 and closing at once yields a port nothing listens on, so fetching the
		// entry fails with a refused connection.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		m.setPlaylist(template("http://localhost:" + closed + "/files/mix.m3u"));
		assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), m.handle("EXPAND", "FILENAME", "e.json"));
		// A null current playlist also answers ERROR_EXPANDING.
		m.setPlaylist(null);
		assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), m.handle("EXPAND", "FILENAME", "e.json"));
	}

	@Test
	public void cancelEndsQueuedAndRunningWork() throws Exception {
		Manager m = new Manager("75265");
		try (ServerSocket silent = new ServerSocket(0)) {
			// The fetch of this entry hangs: the server accepts and never answers.
			m.setPlaylist(template("http://localhost:" + silent.getLocalPort() + "/files/mix.m3u"));
			List<List<String>> answer = new ArrayList<List<String>>();
			// EXPAND blocks on the silent server, so it runs on its own thread; answer is written
			// by that thread and read only after join.
			Thread worker = new Thread(() -> {
				try {
					answer.add(m.handle("EXPAND", "FILENAME", "c.json"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			worker.start();
			// The 10 s accept timeout keeps the test from hanging if the worker never connects.
			silent.setSoTimeout(10000);
			// accept returns once the fetch is in flight, so CANCEL is sent while the expansion is
			// running, not before it starts.
			try (Socket fetch = silent.accept()) {
				m.service.onStartCommand(m.intent("CANCEL"), 0, 1);
				// The 5 s join bounds the wait; isAlive below then tells whether cancellation
				// ended the blocked fetch.
				worker.join(5000);
			}
			assertFalse("expansion still running", worker.isAlive());
			assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), answer.get(0));
		}
		m.setPlaylist(template());
		// The cancellation is expected to persist on this service instance: later LOAD and EXPAND
		// requests answer with CANCELLED statuses, and the stored status follows the last one.
		assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), m.handle("LOAD", "FILENAME", "c.json"));
		assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), m.handle("EXPAND", "FILENAME", "c.json"));
		assertEquals("CANCELLED_EXPANDING", m.status());
	}

	@Test
	public void everyManagerAnswersEachJob() throws Exception {
		// Each manager gets a new service and its own file name, since all share the same app
		// files directory.
		for (String name : MANAGERS) {
			Manager m = new Manager(name);
			String file = name + ".json";
			assertEquals(name, Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), m.handle("LOAD", "FILENAME", file));
			// Invalid JSON must be answered as PLAYLIST_NOT_LOADED with ERROR_LOADING, unlike the
			// ERROR broadcast for a missing filename.
			try (OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
				out.write("not json".getBytes("UTF-8"));
			}
			assertEquals(name, Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), m.handle("LOAD", "FILENAME", file));
			assertEquals(name, "ERROR_LOADING", m.status());
			m.setPlaylist(template());
			assertEquals(name, Arrays.asList("PLAYLIST_EXPANDED:", "PLAYLIST_SAVED:"), m.handle("EXPAND", "FILENAME", file, "SAVE_AFTER_EXPANDING", true));
			assertEquals(name, 3, m.playlist().size());
			assertEquals(name, Arrays.asList("PLAYLIST_LOADED:"), m.handle("LOAD", "FILENAME", file));
			assertEquals(name, "FRESH", m.status());
			// The playlist just loaded is written back with a 25 hour old timestamp.
			saveAged(file, m.playlist(), 25 * HOUR);
			assertEquals(name, Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), m.handle("LOAD", "FILENAME", file));
			assertEquals(name, Arrays.asList("PLAYLIST_SAVED:"), m.handle("SAVE", "FILENAME", file));
			assertEquals(name, "SAVED", m.status());
			// Broadcasts from CANCEL itself are not checked; only its effect on the next requests
			// is.
			m.handle("CANCEL");
			assertEquals(name, Arrays.asList("ERROR:CANCELLED_LOADING"), m.handle("LOAD", "FILENAME", file));
			assertEquals(name, Arrays.asList("ERROR:CANCELLED_EXPANDING"), m.handle("EXPAND", "FILENAME", file));
		}
	}
}
