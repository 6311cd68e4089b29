/*
 * Repeats a task on the main looper. The ticker runs the task and then reposts itself, so the
 * series keeps going until stop() removes the pending post. The first run comes one interval after
 * start().
 */
package com.ixlerel.dev499794.app950031;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(), for example to blink
 * a label. Starting it again while it runs does not add a second series.
 */
final class BlinkHelper {

    static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ticker;

    BlinkHelper(final Runnable task) {
        ticker = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        // Removing any pending ticker before posting means a second start() restarts the wait and
        // does not add a parallel series.
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(ticker);
    }
}
