/*
 * Scrolls the given view to the activity's saved track-info offset, reading trackInfoScrollY when
 * it runs rather than when it was created.
 */
package com.privano.audio;

import android.widget.ScrollView;

final class ScrollRunnable3 implements Runnable {

    final Audio60998 activity;
    final ScrollView scrollView;

    ScrollRunnable3(Audio60998 audio, ScrollView view) {
        activity = audio;
        scrollView = view;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
