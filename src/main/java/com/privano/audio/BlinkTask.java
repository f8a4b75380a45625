package com.privano.audio;

import android.view.View;

/**
 * Toggles the current-time view on each run and does nothing while the view is null.
 */
final class BlinkTask implements Runnable {

    final Audio60998 activity;

    BlinkTask(Audio60998 audio) {
        activity = audio;
    }

    @Override
    public void run() {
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
