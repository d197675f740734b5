/*
 * Checks the playlist model built through PlaylistExpander: stepping with repeat modes, the
 * shuffle order, comparisons between versions, expansion of playlist-type entries fetched over
 * HTTP, JSON save and load through PlaylistFile, AudioItem parceling and the rows PlaylistAdapter
 * draws. The static playlist helper is package-visible and also builds the saved playlists in
 * PlaylistManagerTest.
 */
package net.mivorio.dev526925.app498956;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules Playlist, PlaylistExpander, PlaylistFile and PlaylistAdapter keep. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	static Playlist playlist(String id, int count) {
		String[] files = new String[count];
		String[] titles = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "http://localhost/t" + i + ".wav";
			titles[i] = "Track " + i;
		}
		// Descriptions and types are passed as null, so every track takes whatever defaults
		// addTracks applies.
		return new PlaylistExpander(id, "Test").addTracks(files, titles, null, null).build();
	}

	@Test
	public void nextAndPreviousStopOrWrapAtTheEnds() {
		Playlist p = playlist("Dir/list", 3);
		assertEquals(-1, p.getCurrentIndex());
		// From no current track (-1), a manual next starts at 0.
		assertEquals(0, p.next(AdvanceMode.MANUAL));
		p.setCurrentIndex(2);
		// Without repeat, a manual next on the last track stays there while an automatic one
		// returns -1 to mean stop.
		assertEquals(2, p.next(AdvanceMode.MANUAL));
		assertEquals(-1, p.next(AdvanceMode.AUTOMATIC));
		assertEquals(0, p.previous());
		assertEquals(0, p.previous());
		// With ALL_TRACKS both ends wrap: previous from 0 gives 2 and an automatic next from 2
		// gives 0.
		p.setRepeatMode(RepeatMode.ALL_TRACKS);
		assertEquals(2, p.previous());
		assertEquals(0, p.next(AdvanceMode.AUTOMATIC));
		// With ONE_TRACK an automatic next repeats track 0, but a manual next still moves on to 1.
		p.setRepeatMode(RepeatMode.ONE_TRACK);
		assertEquals(0, p.next(AdvanceMode.AUTOMATIC));
		assertEquals(1, p.next(AdvanceMode.MANUAL));
		// Setting an index past the end (7 of 3 tracks) leaves no current track.
		p.setCurrentIndex(7);
		assertEquals(-1, p.getCurrentIndex());
		assertNull(p.getCurrentItem());
	}

	@Test
	public void shuffleOrderStartsAtCurrentTrackAndVisitsEveryTrackOnce() {
		Playlist p = playlist("Dir/list", 12);
		Playlist copy = playlist("Dir/list", 12);
		// The current track is set before shuffling, because the shuffled order begins with it.
		p.setCurrentIndex(5);
		p.setPlaybackMode(PlaybackMode.SHUFFLE);
		p.shuffle();
		// The shuffled order starts with 5 and the sequential one with 0, so the copy cannot share
		// it whatever the random draw.
		assertTrue(p.hasSameOrder(p));
		assertFalse(copy.hasSameOrder(p));
		Set<Integer> seen = new HashSet<Integer>();
		// Track 5 is counted up front, since the loop begins with the track after it.
		seen.add(5);
		for (int i = p.next(AdvanceMode.AUTOMATIC); i != -1; i = p.next(AdvanceMode.AUTOMATIC)) {
			assertTrue("visited twice: " + i, seen.add(i));
		}
		assertEquals(12, seen.size());
		// Returning to SEQUENTIAL restores the plain order, which now matches the untouched copy.
		p.setPlaybackMode(PlaybackMode.SEQUENTIAL);
		assertTrue(copy.hasSameOrder(p));
	}

	@Test
	public void comparisonsTellPlaylistVersionsApart() {
		Playlist p = playlist("Dir/list", 3);
		Playlist same = playlist("Dir/list", 3);
		Playlist longer = playlist("Dir/list", 4);
		// matches needs the same id and tracks; isSamePlaylist only the same id, so the four-track
		// version still counts as the same playlist.
		assertTrue(p.matches(same) && p.isSamePlaylist(longer) && !p.matches(longer));
		assertFalse(p.differsFrom(same));
		assertTrue(p.differsFrom(longer));
		// differsFrom also takes the current index into account: equal tracks with index 1 against
		// -1 differ.
		same.setCurrentIndex(1);
		assertTrue(p.differsFrom(same));
		Playlist other = playlist("Other/list", 3);
		assertFalse(p.isSamePlaylist(other) || p.matches(other) || p.differsFrom(other) || p.matches(null));
		// The track list is edited in place, and prepareComparison is called before matches is
		// checked again.
		same.getTracks().remove(2);
		Playlist.prepareComparison();
		assertFalse(p.matches(same));
		// The folder is the part of the id before the slash: "Dir/list" gives "Dir".
		assertEquals("Dir", p.getFolder());
	}

	@Test
	public void buildExpandsThePlaylistEntryFromTheStandIn() throws Exception {
		File dir = Files.createTempDirectory("standin").toFile();
		int port;
		// Binding port 0 and closing it picks a free port for the HTTP server started below.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String base = "http://localhost:" + port + "/files/";
		// The M3U lists a relative "first.wav" and an absolute URL; "Band A - First" splits into
		// artist and title, "Second Only" has no separator.
		Files.write(new File(dir, "mix.m3u").toPath(), ("#EXTM3U\n#EXTINF:1,Band A - First\nfirst.wav\n\n#EXTINF:2,Second Only\n"
				+ base + "second.wav\n").getBytes("UTF-8"));
		// The HTTP server class is loaded by name and serves the temporary directory on the chosen
		// port.
		Object server = Class.forName("StreamStandIn").getConstructor(int.class, File.class).newInstance(port, dir);
		server.getClass().getMethod("start").invoke(server);
		try {
			String[] types = {"asset", "playlist", "stream"};
			PlaylistExpander expander = new PlaylistExpander("Dir/list", "T");
			assertTrue(expander.isPending());
			// The playlist entry expands into its two listed tracks, so three entries give four
			// tracks: clip, first, second, radio.
			Playlist p = expander.addTracks(new String[] {"clip.wav", base + "mix.m3u", "http://localhost:" + port + "/stream"},
					new String[] {"Clip", "Mix", "Radio"}, new String[] {"a", "b", "c"}, types).build();
			assertEquals(4, p.size());
			assertTrue(p.getItem(0).isAsset() && p.getItem(0).getSource().isLocal());
			AudioItem first = p.getItem(1);
			assertEquals(base + "first.wav", first.getUri());
			assertEquals("Band A", first.getArtist());
			assertEquals("First", first.getTitle());
			// Expanded tracks take the entry's title "Mix" as description, not its own description
			// "b".
			assertEquals("Mix", first.getDescription());
			assertTrue(first.isCacheable() && !first.getMediaType().isLiveStream());
			assertEquals("Second Only", p.getItem(2).getTitle());
			assertEquals("", p.getItem(2).getArtist());
			assertTrue(p.getItem(3).getMediaType().isLiveStream() && !p.getItem(3).isCacheable());

			PlaylistExpander missing = new PlaylistExpander("Dir/list", "T");
			// A playlist URL that cannot be fetched makes build return null, with the expander
			// left neither cancelled nor running.
			assertNull(missing.addTracks(new String[] {base + "none.m3u"}, null, null, new String[] {"playlist"}).build());
			assertFalse(missing.isCancelled() || missing.isRunning());
		} finally {
			server.getClass().getMethod("stop").invoke(server);
		}
		// Cancelling before build makes it return null even for a plain asset track.
		PlaylistExpander cancelled = new PlaylistExpander("Dir/list", "T").addTracks(new String[] {"x.wav"}, null, null, null);
		cancelled.cancel();
		assertTrue(cancelled.isCancelled());
		assertNull(cancelled.build());

		// The Audio75265 arrays hold entries that need expansion; the Audio75266 ones can be built
		// directly.
		assertTrue(Playlist.isExpandable(app, R.array.Audio75265_track_types, R.array.Audio75265_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio75266_track_types, R.array.Audio75266_track_files));
		Playlist direct = new PlaylistExpander(app).setPath("Audio75266/playlist_498956_526925_75266").setTracks(app, R.array.Audio75266_track_files,
				R.array.Audio75266_track_titles, R.array.Audio75266_track_descriptions, R.array.Audio75266_track_types).build();
		assertEquals(3, direct.size());
		assertEquals("Audio75266", direct.getFolder());
	}

	@Test
	public void saveAndLoadRoundTrip() throws Exception {
		Playlist p = playlist("Dir/list", 5);
		p.setPlaybackMode(PlaybackMode.SHUFFLE);
		p.setCurrentIndex(3);
		// Shuffling with track 3 current fixes the order that the saved file must keep.
		p.shuffle();
		long before = System.currentTimeMillis();
		new PlaylistFile(p).save(app, "list.json");
		PlaylistFile file = new PlaylistFile();
		file.load(app, "list.json");
		assertFalse(file.isFailed());
		// The timestamp is taken at save time, inside the window around the save call.
		assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
		Playlist loaded = file.toPlaylist(app);
		// SHUFFLE is set on the loaded copy before its order is compared with the original.
		loaded.setPlaybackMode(PlaybackMode.SHUFFLE);
		assertTrue(loaded.matches(p) && loaded.hasSameOrder(p) && !loaded.differsFrom(p));
		assertEquals("Track 3", loaded.getCurrentItem().getTitle());

		Parcel parcel = Parcel.obtain();
		p.getItem(1).writeToParcel(parcel, 0);
		// The read position is rewound to 0 so the item is read from where it was written.
		parcel.setDataPosition(0);
		assertTrue(AudioItem.isSameItem(p.getItem(1), AudioItem.CREATOR.createFromParcel(parcel)));
		parcel.recycle();

		try {
			new PlaylistFile().load(app, "none.json");
			fail("missing file loaded");
		} catch (FileNotFoundException expected) {
		}
		try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			// "tracks" holds a number instead of a list, so load marks the file failed instead of
			// throwing, while a missing file throws FileNotFoundException.
			out.write("{\"timestamp\": 1, \"tracks\": 7}".getBytes("UTF-8"));
		}
		PlaylistFile bad = new PlaylistFile();
		bad.load(app, "bad.json");
		assertTrue(bad.isFailed());
		assertNull(bad.toPlaylist(app));
	}

	@Test
	public void adapterMarksTheCurrentTrackAndItsState() {
		Playlist p = playlist("Dir/list", 3);
		PlaylistAdapter adapter = new PlaylistAdapter(app, p, R.layout.audio_list_row_audio75265);
		// Index and state are set after the adapter is made; getView reads them when each row is
		// drawn.
		p.setCurrentIndex(1);
		p.setPlayerState(PlayerState.Playing);
		ListView parent = new ListView(app);
		TextView current = (TextView) adapter.getView(1, null, parent).findViewById(R.id.row_title);
		TextView other = (TextView) adapter.getView(0, null, parent).findViewById(R.id.row_title);
		// The current row gets the play triangle U+25B6 and a bold face, other rows plain text and
		// a normal face.
		assertEquals("\u25B6 Track 1", current.getText().toString());
		assertEquals(Typeface.BOLD, current.getTypeface().getStyle());
		assertEquals("Track 0", other.getText().toString());
		assertEquals(Typeface.NORMAL, other.getTypeface().getStyle());
		// With a null playlist the adapter has no rows and answers null for any position.
		adapter.setPlaylist(null);
		assertEquals(0, adapter.getCount());
		assertNull(adapter.getItem(0));
	}
}
