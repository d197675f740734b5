/*
 * Scrolls the given view to the left edge at the activity's trackInfoScrollY. The value is read
 * when the runnable runs, not when it is created.
 */
package net.mivorio.dev526925.app498956;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {
    final Audio75266 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable(Audio75266 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
