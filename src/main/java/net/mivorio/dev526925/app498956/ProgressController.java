package net.mivorio.dev526925.app498956;

import android.os.Handler;
import android.os.Looper;

/**
 * Blinks the current time while the player is paused: between startBlinking() and stopBlinking()
 * the given runnable (which toggles the time view) runs on the main thread every BLINK_INTERVAL
 * milliseconds.
 */
public class ProgressController {
    static final long BLINK_INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, BLINK_INTERVAL);
        }
    };

    public ProgressController(Runnable blink) {
        this.blink = blink;
    }

    /** Starts blinking at once; a second call restarts the cycle instead of doubling it. */
    public void startBlinking() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    /** Stops blinking and leaves nothing pending. The caller makes the view visible again. */
    public void stopBlinking() {
        handler.removeCallbacks(tick);
    }
}
