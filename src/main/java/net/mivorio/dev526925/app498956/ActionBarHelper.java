package net.mivorio.dev526925.app498956;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Sets up the screens' action bar: its style, its navigation and title, and its home item, which
 * leaves the screen. The screens pass the action bar's navigation mode; every screen
 * shows the app's name as its title.
 */
final class ActionBarHelper {
    private ActionBarHelper() {
    }

    /**
     * The navigation mode a screen starts with: standard navigation, a title and no list or tabs.
     */
    static int getDefaultNavigationMode(Context context) {
        return ActionBar.NAVIGATION_MODE_STANDARD;
    }

    /**
     * The title shown for the screen with the given navigation mode, which is also the app name the share
     * text falls back to.
     */
    static String getAppName(Context context, int navigationMode) {
        return context.getString(R.string.app_name);
    }

    /**
     * Applies a style from ThemeHelper. The "classic" style shows the app icon next to the title;
     * homeAsUp adds the up caret to the icon.
     */
    static void applyStyle(ActionBar actionBar, boolean homeAsUp, String style) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        if (ThemeHelper.CLASSIC.equals(style)) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * Sets the navigation mode and the title, and makes the home item clickable so that
     * handleOptionsItem receives it.
     */
    static void setupActionBar(Activity activity, ActionBar actionBar, int navigationMode) {
        actionBar.setNavigationMode(navigationMode);
        actionBar.setTitle(getAppName(activity, navigationMode));
        actionBar.setHomeButtonEnabled(true);
    }

    /**
     * Shows the title again when the screen starts.
     */
    static void updateTitle(ActionBar actionBar, int navigationMode) {
        if (actionBar != null) {
            actionBar.setTitle(R.string.app_name);
        }
    }

    /**
     * Home leaves the screen. Any other item is not handled here and falls through to the screen.
     */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
