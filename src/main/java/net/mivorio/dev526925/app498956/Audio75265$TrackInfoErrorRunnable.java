/*
 * Takes the same steps as Audio75265$TrackInfoCallback given a null result, except that the view
 * is refreshed before showingTrackInfo is set.
 */
package net.mivorio.dev526925.app498956;

/**
 * Shows the track info dialog with only the item's title and URL.
 */
final class Audio75265$TrackInfoErrorRunnable implements Runnable {
    final Audio75265 activity;
    final AudioItem item;

    Audio75265$TrackInfoErrorRunnable(Audio75265 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Clearing comes before the assignments, so the values set below are the ones that remain.
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoUrl = this.item.getUri();
        // Runs only after all six fields are set, so it sees the final title and URL.
        this.activity.prepareTrackInfo();
        this.activity.refreshTrackInfoView();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
