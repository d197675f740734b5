package net.mivorio.dev526925.app498956;

/**
 * Receives the result of a StreamInfoTask on the main thread: the stream server's status, or the
 * shared StreamMetadata.empty() when it could not be had.
 */
interface StreamMetadataListener {
    void onStreamMetadata(StreamMetadata streamMetadata);
}
