/*
 * Turns stream metadata for one item into the activity's track-info fields and shows dialog 2. It
 * first removes GETTING_TRACK_INFO_DIALOG and clears old info. It then sets the title and a
 * multi-line stream status text, blanks artist, album and year, and stores the item's URI.
 */
package net.mivorio.dev526925.app498956;

final class StreamMetadataCallback implements StreamMetadataListener {
    final Audio75266 activity;
    final AudioItem item;

    StreamMetadataCallback(Audio75266 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onStreamMetadata(StreamMetadata streamMetadata) {
        this.activity.removeDialog(Audio75266.GETTING_TRACK_INFO_DIALOG);
        this.activity.clearTrackInfo();
        // A null result or the shared empty metadata leaves just the item's title and an empty
        // status text.
        if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
            this.activity.trackInfoTitle = this.item.getTitle();
            this.activity.trackInfoShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is placed after the item title with a blank line between
            // them, since two separators are appended.
            if (streamMetadata.getSongTitle().length() > 0) {
                this.activity.trackInfoTitle = this.item.getTitle() + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
            } else {
                this.activity.trackInfoTitle = this.item.getTitle();
            }
            // Five lines joined by the platform line separator. They show online or offline (any
            // nonzero status is online), current and unique listeners, peak, maximum, and bitrate.
            this.activity.trackInfoShoutcast = (streamMetadata.getOnlineStatus() != 0 ? this.activity.getString(R.string.metadata_status_online) : this.activity.getString(R.string.metadata_status_offline)) + lineSeparator + this.activity.getString(R.string.metadata_current_listeners, streamMetadata.getCurrentListeners(), streamMetadata.getUniqueListeners()) + lineSeparator + this.activity.getString(R.string.metadata_peak_listeners, streamMetadata.getPeakListeners()) + lineSeparator + this.activity.getString(R.string.metadata_max_listeners, streamMetadata.getMaxListeners()) + lineSeparator + this.activity.getString(R.string.metadata_bitrate, streamMetadata.getBitrate());
        }
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoUrl = this.item.getUri();
        this.activity.prepareTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.refreshTrackInfoView();
        this.activity.showDialog(2);
    }
}
