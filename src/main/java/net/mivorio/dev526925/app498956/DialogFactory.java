package net.mivorio.dev526925.app498956;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds dialog 0 of the screens, which no screen asks for: the app's name and an OK button.
 */
final class DialogFactory {
    private DialogFactory() {
    }

    static Dialog create(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
