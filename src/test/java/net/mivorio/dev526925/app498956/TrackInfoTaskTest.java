/*
 * Checks StreamInfoTask's status-page parsing and status URL derivation as plain static calls. It
 * then runs StreamInfoTask and FileInfoTask as real AsyncTasks through run(), with a Recorder as
 * the listener. The task tests assert both what was delivered and that the listener was called
 * exactly once.
 */
package net.mivorio.dev526925.app498956;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /** Records what a task hands to its listener. */
    private static final class Recorder implements TrackInfoListener, StreamMetadataListener {
        /**
         * Counts calls across both listener methods, so a test can assert exactly one delivery.
         */
        int calls;
        TrackInfo trackInfo;
        StreamMetadata streamMetadata;

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            calls++;
            this.trackInfo = trackInfo;
        }

        @Override
        public void onStreamMetadata(StreamMetadata streamMetadata) {
            calls++;
            this.streamMetadata = streamMetadata;
        }
    }

    /** Runs a task to its end, including onPostExecute on the main looper. */
    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        task.execute(params);
        // Waits up to 20 s for doInBackground. onPostExecute is only posted to the main looper, so
        // without the idle() that follows, the recorder would stay empty.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageParsesWithCommasAndEntitiesInTheSongTitle() {
        // The first six comma-separated fields are numbers and everything after the sixth comma is
        // the title, so commas inside the title survive and &amp; is decoded to &.
        StreamMetadata metadata = StreamInfoTask.parseStatusPage(
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>7,1,12,50,9,128,"
                        + "Simon &amp; Garfunkel - Bridge, Over, Troubled Water</body></html>");
        assertEquals(7, metadata.getCurrentListeners());
        assertEquals(1, metadata.getOnlineStatus());
        assertEquals(12, metadata.getPeakListeners());
        assertEquals(50, metadata.getMaxListeners());
        assertEquals(9, metadata.getUniqueListeners());
        assertEquals(128, metadata.getBitrate());
        assertEquals("Simon & Garfunkel - Bridge, Over, Troubled Water", metadata.getSongTitle());

        // A trailing comma with nothing after it gives an empty title, not null.
        assertEquals("", StreamInfoTask.parseStatusPage("<html><body>0,0,0,32,0,64,</body></html>").getSongTitle());
    }

    @Test
    public void malformedStatusPagesAreNotParsed() {
        assertNull(StreamInfoTask.parseStatusPage(null));
        assertNull(StreamInfoTask.parseStatusPage("ICY 200 OK"));
        // Six fields with no trailing comma, a non-numeric field and a missing closing body tag
        // each give null.
        assertNull(StreamInfoTask.parseStatusPage("<html><body>1,1,2,32,1,128</body></html>"));
        assertNull(StreamInfoTask.parseStatusPage("<html><body>1,one,2,32,1,128,Song</body></html>"));
        assertNull(StreamInfoTask.parseStatusPage("<html><body>1,1,2,32,1,128,Song"));
    }

    @Test
    public void statusPageIsSevenHtmlOnTheStreamsHostAndPort() {
        // The path is dropped and /7.html is put on the same scheme, host and port; a string with
        // no scheme gives null.
        assertEquals("http://localhost:8765/7.html", StreamInfoTask.statusPageUrl("http://localhost:8765/stream"));
        assertEquals("http://radio.example/7.html", StreamInfoTask.statusPageUrl("http://radio.example/;stream.mp3"));
        assertNull(StreamInfoTask.statusPageUrl("stream"));
    }

    @Test
    public void unreachableOrUnusableServerGivesTheSharedEmptyMetadata() throws Exception {
        int freePort;
        // Binding to port 0 and closing again yields a port that nothing listens on, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        Recorder recorder = new Recorder();
        run(new StreamInfoTask(recorder), "http://127.0.0.1:" + freePort + "/stream");
        // assertSame requires the single shared empty instance, not an equal copy.
        assertSame(StreamMetadata.empty(), recorder.streamMetadata);

        recorder = new Recorder();
        run(new StreamInfoTask(recorder), "no url");
        assertSame(StreamMetadata.empty(), recorder.streamMetadata);
        assertEquals(1, recorder.calls);
    }

    @Test
    public void retrieverFailureGivesNull() throws Exception {
        // Makes the shadow retriever throw when its data source is set to this path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"),
                new IllegalArgumentException("cannot read"));
        Recorder recorder = new Recorder();
        // Pre-set to a non-null value, so the later assertNull proves that null was actually
        // delivered.
        recorder.trackInfo = new TrackInfo("x", "x", "x");
        run(new FileInfoTask(recorder), "/sdcard/broken.mp3");
        assertEquals(1, recorder.calls);
        assertNull(recorder.trackInfo);
    }
}
