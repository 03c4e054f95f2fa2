package com.sylarel.evillaughsounds;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval on the main thread. The owner posts runnable once and sets
 * running; runnable posts itself again after each run until running is cleared, and the owner
 * removes it from handler to stop at once.
 */
final class PeriodicBlinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable;
    /** Milliseconds between two runs. */
    long interval = 500;
    boolean running;

    PeriodicBlinker(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public final void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
