/*
 * Restores the track-info scroll view to the saved trackInfoScrollY offset when run, keeping the
 * horizontal offset at 0.
 */
package com.privano.audio;

import android.widget.ScrollView;

final class ScrollToLastRunnable implements Runnable {
    final Audio60993 activity;
    final ScrollView scrollView;

    ScrollToLastRunnable(Audio60993 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
