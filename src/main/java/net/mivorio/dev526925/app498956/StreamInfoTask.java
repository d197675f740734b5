package net.mivorio.dev526925.app498956;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status of a live stream from its server and hands it to the listener, or
 * StreamMetadata.empty() when it cannot be had.
 *
 * The server is taken to be SHOUTcast v1 style: its status page is /7.html on the stream's host
 * and port, and reads {@code <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>},
 * the song title being the rest of the line, commas included.
 */
final class StreamInfoTask extends TrackInfoTask<String, StreamMetadata> {
    private static final int TIMEOUT_MILLIS = 10000;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|amp|lt|gt|quot|apos);");

    private final StreamMetadataListener listener;

    StreamInfoTask(StreamMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... streamUrls) {
        String pageUrl = statusPageUrl(streamUrls[0]);
        if (pageUrl == null) {
            return StreamMetadata.empty();
        }
        try {
            StreamMetadata metadata = parseStatusPage(fetch(pageUrl));
            return metadata != null ? metadata : StreamMetadata.empty();
        } catch (IOException e) {
            e.printStackTrace();
            return StreamMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata streamMetadata) {
        listener.onStreamMetadata(streamMetadata);
    }

    /** The status page of an http(s) stream URL: same scheme, host and port, path /7.html. */
    static String statusPageUrl(String streamUrl) {
        if (streamUrl == null) {
            return null;
        }
        try {
            URL url = new URL(streamUrl);
            String protocol = url.getProtocol();
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                return null;
            }
            return new URL(protocol, url.getHost(), url.getPort(), "/7.html").toString();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** The page's text, or null when the server does not answer 200. */
    private static String fetch(String pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // SHOUTcast v1 servers answer /7.html to browsers only; other clients get the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                Reader reader = new InputStreamReader(in, "UTF-8");
                StringBuilder page = new StringBuilder();
                char[] buffer = new char[2048];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
                return page.toString();
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Parses a status page; null when it is not one (no body, fewer than seven fields, a number
     * that is not one). HTML entities in the song title are decoded.
     */
    static StreamMetadata parseStatusPage(String page) {
        if (page == null) {
            return null;
        }
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], decodeEntities(fields[6].trim()));
    }

    private static String decodeEntities(String text) {
        Matcher entity = ENTITY.matcher(text);
        StringBuffer decoded = new StringBuffer();
        while (entity.find()) {
            String name = entity.group(1);
            String replacement;
            if (name.charAt(0) == '#') {
                try {
                    replacement = new String(Character.toChars(Integer.parseInt(name.substring(1))));
                } catch (IllegalArgumentException e) {
                    replacement = entity.group();
                }
            } else if (name.equals("amp")) {
                replacement = "&";
            } else if (name.equals("lt")) {
                replacement = "<";
            } else if (name.equals("gt")) {
                replacement = ">";
            } else if (name.equals("quot")) {
                replacement = "\"";
            } else {
                replacement = "'";
            }
            entity.appendReplacement(decoded, Matcher.quoteReplacement(replacement));
        }
        entity.appendTail(decoded);
        return decoded.toString();
    }
}
