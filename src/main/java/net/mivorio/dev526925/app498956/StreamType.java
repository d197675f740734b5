package net.mivorio.dev526925.app498956;

/**
 * How remote tracks are played: STREAM plays them from their URL.
 */
enum StreamType {
    STREAM
}
