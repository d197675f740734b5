package net.mivorio.dev526925.app498956;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the app's playback preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stream type stored under "STREAM_TYPE" in the default preferences, STREAM when none is.
     */
    @SuppressWarnings("deprecation")
    static StreamType getStreamType(Context context) {
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("STREAM_TYPE", StreamType.STREAM.name()));
    }
}
