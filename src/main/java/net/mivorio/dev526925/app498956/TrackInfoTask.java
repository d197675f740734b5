package net.mivorio.dev526925.app498956;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track info tasks (StreamInfoTask, AssetInfoTask, FileInfoTask). The screens hold the
 * running task in a raw field of this type so that they can cancel it; a cancelled task does not
 * call its listener.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Artist, album and year from a retriever whose data source has been set. */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /** Releases a retriever; a failure to release does not change the result already read. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
