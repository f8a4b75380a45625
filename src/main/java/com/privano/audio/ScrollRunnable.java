/*
 * Scrolls the given ScrollView to the activity's saved trackInfoScrollY, with x fixed at 0,
 * restoring the track-info scroll position when run.
 */
package com.privano.audio;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {
    
    final Audio60990 activity;
    
    final ScrollView view;
    
    ScrollRunnable(Audio60990 activity, ScrollView view) {
        this.activity = activity;
        this.view = view;
    }
    
    @Override
    public final void run() {
        view.scrollTo(0, activity.trackInfoScrollY);
    }
    
}
