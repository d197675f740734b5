/*
 * Static hooks in a class that cannot be instantiated. Since every body is empty, a screen may
 * call them in any order or skip them without changing its behaviour.
 */
package net.mivorio.dev526925.app498956;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Hooks the screens call from their lifecycle methods. Each of them does nothing.
 */
final class ActivityLifecycleHelper {
    private ActivityLifecycleHelper() {
    }

    /**
     * contentLayout is accepted but never read.
     */
    static void onCreate(Activity activity, LinearLayout contentLayout) {
    }

    static void onStart(Activity activity) {
    }

    static void onRestart() {
    }

    static void onResume(Activity activity) {
    }

    static void onPause(Activity activity) {
    }

    static void onStop(Activity activity) {
    }

    static void onDestroy(Activity activity) {
    }

    static void onBackPressed(Activity activity) {
    }
}
