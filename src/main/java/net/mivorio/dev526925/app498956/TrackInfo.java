package net.mivorio.dev526925.app498956;

/**
 * Artist, album and year of a track as the media metadata retriever reports them; each is
 * null when the track does not carry it.
 */
final class TrackInfo {
    private final String artist;
    private final String album;
    private final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
