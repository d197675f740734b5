package net.mivorio.dev526925.app498956;

import android.app.Activity;

/**
 * Hook the screens call at the end of onCreate. It does nothing.
 */
final class StartupHelper {
    private StartupHelper() {
    }

    static void init(Activity activity) {
    }
}
