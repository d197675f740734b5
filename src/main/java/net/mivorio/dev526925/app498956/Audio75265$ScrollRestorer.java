/*
 * Scrolls the given view back to the activity's saved vertical offset. trackInfoScrollY is read
 * when run, not when constructed, so a value stored before it runs still applies.
 */
package net.mivorio.dev526925.app498956;

import android.widget.ScrollView;

final class Audio75265$ScrollRestorer implements Runnable {
    final Audio75265 activity;
    final ScrollView scrollView;

    Audio75265$ScrollRestorer(Audio75265 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // The horizontal offset is always 0. Only trackInfoScrollY is restored.
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
