/*
 * Toggles the current-time view between visible and invisible on each run, so posting it
 * repeatedly makes the view blink; activity.blinkVisible keeps the phase between runs.
 */
package com.privano.audio;

import android.view.View;

final class BlinkRunnable implements Runnable {
    
    final Audio60990 activity;
    
    BlinkRunnable(Audio60990 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        if (activity.currentTimeView != null) {
            if (activity.blinkVisible) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // Flipped only when the view exists, so a missing view leaves the phase where it was.
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
    
}
