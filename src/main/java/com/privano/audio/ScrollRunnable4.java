/*
 * Scrolls the given ScrollView to trackInfoScrollY of an Audio61000 screen, reading the value at
 * run time rather than at construction.
 */
package com.privano.audio;

import android.widget.ScrollView;

final class ScrollRunnable4 implements Runnable {
    final Audio61000 audio;
    final ScrollView scrollView;

    ScrollRunnable4(final Audio61000 a, final ScrollView sv) {
        super();
        audio = a;
        scrollView = sv;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }

}
