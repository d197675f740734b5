package net.mivorio.dev526925.app498956;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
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
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageParsesWithCommasAndEntitiesInTheSongTitle() {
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

        assertEquals("", StreamInfoTask.parseStatusPage("<html><body>0,0,0,32,0,64,</body></html>").getSongTitle());
    }

    @Test
    public void malformedStatusPagesAreNotParsed() {
        assertNull(StreamInfoTask.parseStatusPage(null));
        assertNull(StreamInfoTask.parseStatusPage("ICY 200 OK"));
        assertNull(StreamInfoTask.parseStatusPage("<html><body>1,1,2,32,1,128</body></html>"));
        assertNull(StreamInfoTask.parseStatusPage("<html><body>1,one,2,32,1,128,Song</body></html>"));
        assertNull(StreamInfoTask.parseStatusPage("<html><body>1,1,2,32,1,128,Song"));
    }

    @Test
    public void statusPageIsSevenHtmlOnTheStreamsHostAndPort() {
        assertEquals("http://localhost:8765/7.html", StreamInfoTask.statusPageUrl("http://localhost:8765/stream"));
        assertEquals("http://radio.example/7.html", StreamInfoTask.statusPageUrl("http://radio.example/;stream.mp3"));
        assertNull(StreamInfoTask.statusPageUrl("stream"));
    }

    @Test
    public void unreachableOrUnusableServerGivesTheSharedEmptyMetadata() throws Exception {
        int freePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        Recorder recorder = new Recorder();
        run(new StreamInfoTask(recorder), "http://127.0.0.1:" + freePort + "/stream");
        assertSame(StreamMetadata.empty(), recorder.streamMetadata);

        recorder = new Recorder();
        run(new StreamInfoTask(recorder), "no url");
        assertSame(StreamMetadata.empty(), recorder.streamMetadata);
        assertEquals(1, recorder.calls);
    }

    @Test
    public void streamTaskSeesASecondListenerOnTheStandIn() throws Exception {
        // The stand-in lives in the unnamed package (stubs/), so it is reached by reflection.
        Class<?> type = Class.forName("StreamStandIn");
        Object standIn = type.getConstructor(int.class, File.class).newInstance(0, new File("stubs/files"));
        type.getMethod("start").invoke(standIn);
        Socket first = null;
        Socket second = null;
        try {
            int port = (Integer) type.getMethod("getPort").invoke(standIn);
            String streamUrl = "http://localhost:" + port + "/stream";
            first = listen(port);
            Recorder one = new Recorder();
            run(new StreamInfoTask(one), streamUrl);
            second = listen(port);
            Recorder two = new Recorder();
            run(new StreamInfoTask(two), streamUrl);

            assertEquals(1, one.streamMetadata.getCurrentListeners());
            assertEquals(2, two.streamMetadata.getCurrentListeners());
            assertEquals(2, two.streamMetadata.getPeakListeners());
            assertEquals(1, two.streamMetadata.getUniqueListeners());
            assertEquals(1, two.streamMetadata.getOnlineStatus());
            assertEquals(128, two.streamMetadata.getBitrate());
            assertTrue(two.streamMetadata.getSongTitle().length() > 0);
        } finally {
            if (first != null) {
                first.close();
            }
            if (second != null) {
                second.close();
            }
            type.getMethod("stop").invoke(standIn);
        }
    }

    /** Connects to /stream and waits for the answer, by which time the stand-in counts it. */
    private static Socket listen(int port) throws Exception {
        Socket socket = new Socket("localhost", port);
        OutputStream out = socket.getOutputStream();
        out.write("GET /stream HTTP/1.0\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        InputStream in = socket.getInputStream();
        byte[] head = new byte[12];
        int read = 0;
        while (read < head.length) {
            read += in.read(head, read, head.length - read);
        }
        assertTrue(new String(head, StandardCharsets.US_ASCII).contains(" 200"));
        return socket;
    }

    @Test
    public void assetTaskReadsTheClipsMetadata() throws Exception {
        File clip = File.createTempFile("clip", ".wav");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[64]);
        }
        AssetFileDescriptor descriptor = new AssetFileDescriptor(
                ParcelFileDescriptor.open(clip, ParcelFileDescriptor.MODE_READ_ONLY), 0, clip.length());
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), 0, clip.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Harbour Bells");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tide");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Coast");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        Recorder recorder = new Recorder();
        run(new AssetInfoTask(recorder), descriptor);
        assertEquals("Harbour Bells", recorder.trackInfo.getTitle());
        assertEquals("The Tide", recorder.trackInfo.getArtist());
        assertEquals("Coast", recorder.trackInfo.getAlbum());
        assertEquals("2019", recorder.trackInfo.getYear());
        clip.delete();
    }

    @Test
    public void fileTaskReadsPathsAndUrls() throws Exception {
        String url = "http://localhost:8765/files/low_drone.wav";
        DataSource remote = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Drone Choir");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/mix.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mixes");

        Recorder recorder = new Recorder();
        run(new FileInfoTask(recorder), url);
        assertEquals("Drone Choir", recorder.trackInfo.getArtist());
        assertEquals("2021", recorder.trackInfo.getYear());
        assertNull(recorder.trackInfo.getAlbum());

        recorder = new Recorder();
        run(new FileInfoTask(recorder), "/sdcard/mix.mp3");
        assertEquals("Mixes", recorder.trackInfo.getAlbum());
    }

    @Test
    public void retrieverFailureGivesNull() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"),
                new IllegalArgumentException("cannot read"));
        Recorder recorder = new Recorder();
        recorder.trackInfo = new TrackInfo("x", "x", "x", "x");
        run(new FileInfoTask(recorder), "/sdcard/broken.mp3");
        assertEquals(1, recorder.calls);
        assertNull(recorder.trackInfo);
    }
}
