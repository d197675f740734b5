package net.mivorio.dev526925.app498956;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the track info of a file path or an http(s) URL and hands it to the listener; null when
 * the retriever cannot read the track.
 */
final class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A URL is fetched by the retriever (no extra request headers); anything else is a path.
            if (uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                    || uri.regionMatches(true, 0, "https://", 0, 8))) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
