package clar.hindimusic.luna;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable on the main thread every BLINK_INTERVAL_MILLIS while blinking. */
public class TitleBlinker {
    private static final long BLINK_INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public TitleBlinker(final Runnable runnable) {
        // Each run schedules the next, so the loop lasts until stopBlink removes the pending tick.
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, BLINK_INTERVAL_MILLIS);
            }
        };
    }

    public void startBlink() {
        // Restarting drops a pending tick, so repeated starts never run two loops.
        handler.removeCallbacks(tick);
        // Posted, not called, so the first tick also runs on the main thread when started from
        // another thread.
        handler.post(tick);
    }

    public void stopBlink() {
        // Called from inside the runnable, this runs before the tick posts itself again, so
        // blinking goes on.
        handler.removeCallbacks(tick);
    }
}
