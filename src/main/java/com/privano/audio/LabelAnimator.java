/*
 * Schedules itself on a Handler bound to the constructing thread's looper, so it must be created
 * on a thread with a looper, and blink runs on that thread.
 */
package com.privano.audio;

import android.os.Handler;

/** Runs a runnable every half second while started, to blink a label; stop ends it. */
class LabelAnimator implements Runnable {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler();
    private final Runnable blink;
    private boolean running;

    LabelAnimator(Runnable blink) {
        this.blink = blink;
    }

    void start() {
        // The running guard keeps a second start from launching a second chain of posts.
        if (!running) {
            running = true;
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (running) {
            blink.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }
}
