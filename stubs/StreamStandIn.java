/*
 * StreamStandIn: a stand-in for a SHOUTcast-style stream server and a plain file server, so that
 * the app's live stream, remote files and playlist downloads can be run and tested on this
 * machine. It is not part of the app, and it answers only on the loopback interface.
 *
 *   java stubs/StreamStandIn.java [port] [filesDir]        (defaults: 8765 and stubs/files)
 *
 * In-process (stubs/ is a test source root): new StreamStandIn(port, dir).start(), stop(). The
 * class is in the unnamed package, so code in a named package reaches it by reflection.
 *
 *   GET /stream        an endless audio/mpeg body: silent 128 kbps MPEG-1 Layer III frames paced in
 *                      real time. A listener counts while connected.
 *   GET /7.html        SHOUTcast v1 status page computed from the server's own state:
 *                      <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>
 *                      (current listeners, 1 while serving, highest concurrent listeners, 32,
 *                      distinct client addresses seen, 128, the song title now on air: three titles
 *                      in turn, a minute each).
 *   GET /files/<name>  a file from filesDir (.wav audio/wav, .m3u audio/x-mpegurl, others
 *                      application/octet-stream); 404 when missing.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StreamStandIn {
    private static final int BITRATE = 128;
    private static final int BITRATE_INDEX = 9; // 128 kbps in the MPEG-1 Layer III bitrate table
    private static final int MAX_LISTENERS = 32;
    private static final String[] TITLES = {"Loopback Quartet - Silence, in 128k", "The Test Tones - Hello, Localhost",
            "Stand-in Orchestra - Tuning Up"};
    private static final long TITLE_MILLIS = 60000;
    private static final int SAMPLE_RATE = 44100;
    private static final int SAMPLES_PER_FRAME = 1152;
    private static final long BURST_FRAMES = 38; // about one second sent at once so players start quickly

    private final int requestedPort;
    private final File filesDir;

    // Listener state, guarded by this.
    private int currentListeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<>();

    private volatile boolean serving;
    private long startedAt;
    private HttpServer server;
    private ExecutorService executor;

    public StreamStandIn(int port, File filesDir) {
        this.requestedPort = port;
        this.filesDir = filesDir;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 16);
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "StreamStandIn");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        startedAt = System.currentTimeMillis();
        serving = true;
        server.start();
    }

    public synchronized void stop() {
        serving = false;
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                status(exchange);
            } else if (path.startsWith("/files/")) {
                file(exchange, path.substring("/files/".length()));
            } else {
                send(exchange, 404, "text/plain", "Not found\n");
            }
        } finally {
            exchange.close();
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // Frame length is 144 * bitrate / sample rate bytes; a padding byte now and then
            // keeps the average exact.
            int frameBytes = 144 * BITRATE * 1000 / SAMPLE_RATE;
            int remainder = 144 * BITRATE * 1000 % SAMPLE_RATE;
            byte[] plain = frame(frameBytes, false);
            byte[] padded = frame(frameBytes + 1, true);
            int slack = 0;
            long sent = 0;
            long begun = System.nanoTime();
            while (serving) {
                long due = (System.nanoTime() - begun) / 1_000_000L * SAMPLE_RATE / (SAMPLES_PER_FRAME * 1000L) + BURST_FRAMES;
                for (; sent < due; sent++) {
                    slack += remainder;
                    boolean padding = slack >= SAMPLE_RATE;
                    if (padding) {
                        slack -= SAMPLE_RATE;
                    }
                    out.write(padding ? padded : plain);
                }
                out.flush();
                Thread.sleep(50);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the server stops.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /** A silent MPEG-1 Layer III frame, 44.1 kHz mono, no CRC: header, then zero side info and data. */
    private byte[] frame(int length, boolean padding) {
        byte[] frame = new byte[length];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) ((BITRATE_INDEX << 4) | (padding ? 0x02 : 0));
        frame[3] = (byte) 0xC0;
        return frame;
    }

    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            line = currentListeners + "," + (serving ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + listenerAddresses.size() + "," + BITRATE + "," + currentTitle();
        }
        send(exchange, 200, "text/html; charset=utf-8", "<html><body>" + line + "</body></html>");
    }

    private String currentTitle() {
        long onAir = (System.currentTimeMillis() - startedAt) / TITLE_MILLIS;
        return TITLES[(int) (onAir % TITLES.length)];
    }

    private void file(HttpExchange exchange, String name) throws IOException {
        File file = new File(filesDir, name);
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "Not found\n");
            return;
        }
        String lower = name.toLowerCase();
        String type = lower.endsWith(".wav") ? "audio/wav"
                : lower.endsWith(".m3u") ? "audio/x-mpegurl"
                : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File filesDir = new File(args.length > 1 ? args[1] : "stubs/files");
        StreamStandIn standIn = new StreamStandIn(port, filesDir);
        standIn.start();
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        System.out.println("StreamStandIn on http://localhost:" + port
                + "/ : /stream, /7.html, /files/ from " + filesDir + " (Ctrl-C stops it)");
    }
}
