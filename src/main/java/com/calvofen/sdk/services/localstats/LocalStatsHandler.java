package com.calvofen.sdk.services.localstats;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the fetch on the main thread every delay, from one delay after the start until the stop.
 */
public class LocalStatsHandler {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable fetch;
    private final int delayMs;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            fetch.run();
            // The loop reposts itself after each fetch, so the delay runs from the end of one
            // fetch to the start of the next.
            handler.postDelayed(this, delayMs);
        }
    };

    public LocalStatsHandler(Runnable fetch, int delayMs) {
        this.fetch = fetch;
        this.delayMs = delayMs;
    }

    public void startAutoFetch() {
        // Removing first keeps a repeated start from running two loops.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, delayMs);
    }

    public void stopAutoFetch() {
        handler.removeCallbacks(loop);
    }
}
