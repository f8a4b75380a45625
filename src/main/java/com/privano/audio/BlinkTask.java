package com.privano.audio;

/**
 * Toggles the current-time view on each run and does nothing while the view is null. Visibility 0
 * is VISIBLE and 4 is INVISIBLE.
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
                activity.currentTimeView.setVisibility(0);
            } else {
                activity.currentTimeView.setVisibility(4);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
