/*
 * Restores the track-info scroll view to the activity's saved vertical offset; callbacks reset
 * that offset to 0 before the dialog is shown.
 */
package com.privano.audio;

import android.widget.ScrollView;

final class ScrollToLastRunnable2 implements Runnable {
    final Audio60995 activity;
    final ScrollView scrollView;

    ScrollToLastRunnable2(Audio60995 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
