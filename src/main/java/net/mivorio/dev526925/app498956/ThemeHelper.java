package net.mivorio.dev526925.app498956;

import android.content.Context;

/**
 * Names the action bar style of a theme for ActionBarHelper.applyStyle. The app has one theme,
 * the dark Theme.Sherlock that the manifest sets, and its one style is "classic".
 */
class ThemeHelper {
    static final String CLASSIC = "classic";

    /**
     * Returns the named style, or "classic" when no name is given.
     */
    String getActionBarStyle(Context context, String name) {
        return name != null ? name : CLASSIC;
    }
}
