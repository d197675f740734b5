/*
 * Shows dialog 2 for an item with only its title and URI. It first removes
 * GETTING_TRACK_INFO_DIALOG, clears old info, blanks artist, album, year and stream text, and
 * prepares the info. showingTrackInfo is set before showDialog(2) is called.
 */
package net.mivorio.dev526925.app498956;

final class ShowTrackDialogRunnable implements Runnable {
    final Audio75266 activity;
    final AudioItem item;

    ShowTrackDialogRunnable(Audio75266 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio75266.GETTING_TRACK_INFO_DIALOG);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoUrl = this.item.getUri();
        this.activity.prepareTrackInfo();
        this.activity.refreshTrackInfoView();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
