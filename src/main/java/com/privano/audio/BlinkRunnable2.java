package com.privano.audio;

import android.view.View;

/**
 * Toggles the time view's visibility on each run; blinkVisible is the blink phase.
 */
final class BlinkRunnable2 implements Runnable {
    final Audio60995 activity;

    BlinkRunnable2(Audio60995 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // With no view the phase is not flipped.
        if (activity.currentTimeView != null) {
            if (activity.blinkVisible) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
