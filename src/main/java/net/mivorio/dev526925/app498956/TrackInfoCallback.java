/*
 * Fills the activity's track-info fields from a looked-up TrackInfo and shows dialog 2. It first
 * removes GETTING_TRACK_INFO_DIALOG and clears old info. The title and URI always come from the
 * item, while artist, album and year come from the result.
 */
package net.mivorio.dev526925.app498956;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio75266 activity;
    final AudioItem item;

    TrackInfoCallback(Audio75266 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(Audio75266.GETTING_TRACK_INFO_DIALOG);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.getTitle();
        // A null result leaves artist, album and year as empty strings rather than null. The
        // stream text is always empty here.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.getArtist();
            this.activity.trackInfoAlbum = trackInfo.getAlbum();
            this.activity.trackInfoYear = trackInfo.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoUrl = this.item.getUri();
        this.activity.prepareTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.refreshTrackInfoView();
        this.activity.showDialog(2);
    }
}
