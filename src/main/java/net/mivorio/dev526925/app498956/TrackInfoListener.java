package net.mivorio.dev526925.app498956;

/**
 * Receives the result of an AssetInfoTask or FileInfoTask on the main thread: the track's
 * metadata, or null when it could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
