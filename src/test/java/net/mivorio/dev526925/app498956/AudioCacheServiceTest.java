/*
 * Robolectric tests of AudioCacheService's download, refusal, delete, cancel and save/load paths.
 * They check the AudioCache broadcasts the service sends, its per-URI status map and the files
 * left in the external cache directory. setUp writes a byte pattern as song.mp3 into a temp
 * folder, starts a local HTTP server on a free port to serve it and creates the service. Most
 * tests start work with start(), which calls startService and then pump(), while waitFor polls for
 * work that finishes on other threads. sent, statusChanges and last read the recorded broadcasts
 * back.
 */
package net.mivorio.dev526925.app498956;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * AudioCacheService driven as the host would: intents go through startService and each recorded
 * start is run here on the service it names (AudioCacheService itself, or a new FileDownloader,
 * AudioCacheSaver or AudioCacheLoader on its own thread), with the intent parcelled on the way as a
 * device does. Files come from the stand-in server on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Common prefix of every action and extra name the tests use.
	 */
	private static final String P = "net.mivorio.dev526925.app498956.";
	/**
	 * Filled in setUp with i*7 cut to a byte, so a download that drops or reorders bytes fails
	 * assertArrayEquals.
	 */
	private static final byte[] SONG = new byte[50000];

	private Application app;
	/**
	 * Held as Object and driven by reflection; start and stop are called by name.
	 */
	private Object server;
	private String base;
	private String stream;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	/**
	 * Grows with each start handed to the cache service, so every command it gets has a new id.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		StartRunner.mountStorage();
		app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) (i * 7);
		File files = Files.createTempDirectory("standin").toFile();
		Files.write(new File(files, "song.mp3").toPath(), SONG);
		int port;
		// Port 0 asks the system for a free port, which is read and then released for the server
		// to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The stand-in lives in the default package, out of reach of a direct reference.
		server = Class.forName("StreamStandIn").getConstructor(int.class, File.class).newInstance(port, files);
		server.getClass().getMethod("start").invoke(server);
		base = "http://localhost:" + port + "/files/";
		stream = "http://localhost:" + port + "/stream";
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() throws Exception {
		controller.destroy();
		server.getClass().getMethod("stop").invoke(server);
	}

	@Test
	public void downloadLeavesFileAtCachePath() throws Exception {
		String uri = base + "song.mp3";
		download(uri);
		// sent(false) leaves out STATUS_CHANGE, which statusChanges reads on its own; QUEUED shows
		// up only as a status.
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), sent(false));
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges(uri));
		String path = service.getPath(uri);
		// The cached file sits directly in the external cache directory, and the temp file used
		// while downloading is gone afterwards.
		assertEquals(app.getExternalCacheDir(), new File(path).getParentFile());
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertFalse(new File(service.getTempPath(uri)).exists());
		assertTrue(service.isCached(uri));
		Intent done = last("DOWNLOADED");
		assertEquals(path, done.getStringExtra(P + "extra.TO_PATH"));
		// The AUTOPLAY flag put on the request comes back on the DOWNLOADED broadcast.
		assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
	}

	@Test
	public void secondDownloadWithoutOverwriteIsAlreadyInCache() throws Exception {
		String uri = base + "song.mp3";
		download(uri);
		// Clearing leaves only what the second request sends.
		shadowOf(app).clearBroadcastIntents();
		download(uri);
		assertEquals(Arrays.asList("ALREADY_IN_CACHE"), sent(false));
		assertEquals(service.getPath(uri), last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		// A repeat request sends a single ALREADY_IN_CACHE with the same path, and the item stays
		// READY.
		assertEquals(CacheItemState.READY, service.getStatus(uri));
	}

	@Test
	public void htmlReplyIsRefused() throws Exception {
		// stream.replace turns .../stream into .../7.html, which the server answers as text/html,
		// the text the error must contain.
		assertRefused(stream.replace("stream", "7.html"), "text/html");
	}

	@Test
	public void missingFileIsAnError() throws Exception {
		// The error message must contain the HTTP status 404.
		assertRefused(base + "missing.mp3", "404");
	}

	@Test
	public void deleteRemovesFileAndSendsDeleted() throws Exception {
		String uri = base + "song.mp3";
		download(uri);
		File file = new File(service.getPath(uri));
		start(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
		// FileDeleteTask runs on AsyncTask's own thread and answers on the main thread.
		waitFor(() -> sent(false).contains("DELETED"));
		// The earlier download broadcasts are still recorded, so DELETED comes third.
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "DELETED"), sent(false));
		assertFalse(file.exists());
		// After a delete the status is READY while isCached is false, so the status alone does not
		// show whether a file is present.
		assertEquals(CacheItemState.READY, service.getStatus(uri));
		assertFalse(service.isCached(uri));
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception {
		app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", stream));
		// Only the cache service's start runs here. The FileDownloader start it records is built
		// by hand below, because pump's wait for stopSelf would hit its 10 s limit on the endless
		// stream.
		controller.withIntent(deviceCopy(shadowOf(app).getNextStartedService())).startCommand(0, ++startId);
		// The endless stream keeps the downloader busy until CANCEL reaches the same instance.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, deviceCopy(shadowOf(app).getNextStartedService()))
				.create().startCommand(0, 1);
		waitFor(() -> service.getStatus(stream) == CacheItemState.DOWNLOADING);
		service.cancelDownload(stream);
		// cancelDownload records a new start, which goes to the same controller so the downloader
		// already running receives it.
		downloader.withIntent(deviceCopy(shadowOf(app).getNextStartedService())).startCommand(0, 2);
		waitFor(() -> service.getStatus(stream) == CacheItemState.CANCELLED);
		downloader.destroy();
		// No broadcast follows DOWNLOADING: cancelling shows only as the CANCELLED status, and
		// neither the cached nor the temp file remains.
		assertEquals(Arrays.asList("DOWNLOADING"), sent(false));
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statusChanges(stream));
		assertFalse(new File(service.getPath(stream)).exists());
		assertFalse(new File(service.getTempPath(stream)).exists());
	}

	@Test
	public void saveThenLoadRestoresItemsAndStatuses() throws Exception {
		String song = base + "song.mp3", queued = base + "queued.mp3", later = base + "later.mp3";
		download(song);
		// Progress 1234 and PAUSED are set before saving so the load can be checked against values
		// a plain download does not produce.
		service.updateItem(song, 1234, CacheItemState.PAUSED);
		// queued has no file; it exists only as a status entry.
		service.setStatus(queued, CacheItemState.QUEUED);
		start(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class).putExtra(P + "extra.FILENAME", "a.dat"));
		assertTrue(sent(false).contains("SAVED"));

		// These changes come after the save, so loading a.dat must undo them: song back to PAUSED
		// and marked cached, later gone.
		service.setSaved(song, false);
		service.setStatus(song, CacheItemState.ERROR);
		service.setStatus(later, CacheItemState.QUEUED);
		start(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class).putExtra(P + "extra.FILENAME", "a.dat"));
		assertTrue(sent(false).contains("LOADED"));
		assertRestored(CacheItemState.PAUSED, song, queued, later);
		shadowOf(app).clearBroadcastIntents();
		// The broadcasts were just cleared, so this setStatus must send the only STATUS_CHANGE for
		// song.
		service.setStatus(song, CacheItemState.STOPPED);
		assertEquals(Arrays.asList("STOPPED"), statusChanges(song));

		// A bound client switches files: the current one is saved first, a file never saved loads
		// empty, and switching back restores the first file.
		Intent bind = new Intent(app, AudioCacheService.class);
		// Registering the service's own binder makes bindService connect to this instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, AudioCacheService.class), service.onBind(bind));
		final AudioCacheService[] bound = new AudioCacheService[1];
		app.bindService(bind, new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// ServiceBinder hands out the service object itself.
				bound[0] = (AudioCacheService) ((ServiceBinder) binder).getService();
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// The connection callback is posted to the main looper and runs on this idle.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app).getNextStartedService(); // Robolectric records the bind as a start; it is none.
		// pump() then runs the starts this request records.
		bound[0].requestLoad("b.dat");
		pump();
		// b.dat was never written, so after the switch song is gone.
		assertFalse(service.containsItem(song));
		bound[0].requestLoad("a.dat");
		pump();
		// Switching back yields STOPPED, the status set just before the first switch, which shows
		// a.dat was saved again on leaving it.
		assertRestored(CacheItemState.STOPPED, song, queued, later);
	}

	/**
	 * Checks the state read back from a.dat: song with its file, progress 1234 and the given
	 * status; queued still QUEUED; later absent, as it was queued only after the save.
	 */
	private void assertRestored(CacheItemState state, String song, String queued, String later) {
		assertEquals(state, service.getStatus(song));
		assertTrue(service.isCached(song));
		assertTrue(new File(service.getPath(song)).exists());
		assertEquals(1234, service.getItem(song).progress);
		assertEquals(CacheItemState.QUEUED, service.getStatus(queued));
		assertFalse(service.containsItem(later));
	}

	/**
	 * A refused download sends ERROR as its only non-status broadcast, names the uri in the FILE
	 * extra, includes inMessage in the error text and leaves no cached or temp file.
	 */
	private void assertRefused(String uri, String inMessage) throws Exception {
		download(uri);
		assertEquals(Arrays.asList("ERROR"), sent(false));
		assertEquals(CacheItemState.ERROR, service.getStatus(uri));
		assertEquals(uri, last("ERROR").getStringExtra(P + "extra.FILE"));
		assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains(inMessage));
		assertFalse(new File(service.getPath(uri)).exists());
		assertFalse(new File(service.getTempPath(uri)).exists());
	}

	private void download(String uri) throws Exception {
		start(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true));
	}

	private void start(Intent intent) throws Exception {
		app.startService(intent);
		pump();
	}

	// Runs every recorded start, including those the services make, until none is left.
	private void pump() throws Exception {
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			// Each start is parcelled first so its extras reach the service as they would after
			// crossing processes.
			next = deviceCopy(next);
			Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
			// Starts for the cache service all go to the one controller with a new start id; any
			// other service gets a fresh worker.
			if (type == AudioCacheService.class) {
				controller.withIntent(next).startCommand(0, ++startId);
				continue;
			}
			ServiceController<? extends Service> worker = Robolectric.buildService(type, next).create().startCommand(0, 1);
			// Waits up to 10 s for the worker to call stopSelf; a worker that never stops is
			// destroyed anyway at the timeout.
			for (long end = System.currentTimeMillis() + 10000; !shadowOf(worker.get()).isStoppedBySelf() && System.currentTimeMillis() < end; ) {
				Thread.sleep(10);
			}
			worker.destroy();
			// Main-looper work the worker posted runs before the next start is read.
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		// Polls every 10 ms for up to 10 s, idling the main looper each time so results posted
		// from other threads get delivered. On timeout it returns quietly and the assertions that
		// follow report the failure.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Intent deviceCopy(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// The test's class loader is used for extras so app classes inside them can be read back.
		copy.setExtrasClassLoader(getClass().getClassLoader());
		return copy;
	}

	// The names of the AudioCache broadcasts sent so far, STATUS_CHANGE left out unless asked for.
	private List<String> sent(boolean withStatus) {
		List<String> names = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			String action = intent.getAction();
			// Only the part after the broadcast prefix is kept; for example, P +
			// "AudioCache.broadcast.DOWNLOADED" becomes DOWNLOADED.
			if (action.startsWith(P + "AudioCache.broadcast.") && (withStatus || !action.endsWith("STATUS_CHANGE"))) {
				names.add(action.substring((P + "AudioCache.broadcast.").length()));
			}
		}
		return names;
	}

	private List<String> statusChanges(String uri) {
		List<String> statuses = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Collects the STATUS extra of each status change for this uri, in the order sent.
			if ((P + "AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction()) && uri.equals(intent.getStringExtra(P + "extra.FILE"))) {
				statuses.add(intent.getStringExtra(P + "extra.STATUS"));
			}
		}
		return statuses;
	}

	private Intent last(String name) {
		Intent found = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// found is overwritten on each match, so the most recent one wins; the result is null
			// when none matches.
			if ((P + "AudioCache.broadcast." + name).equals(intent.getAction())) found = intent;
		}
		return found;
	}
}
