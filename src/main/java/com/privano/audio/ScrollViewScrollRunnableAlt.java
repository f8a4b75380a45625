/*
 * Restores the track-info scroll position by scrolling to trackInfoScrollY with x at 0. Each
 * result handler sets that value to 0 before showing.
 */
package com.privano.audio;

import android.widget.ScrollView;

final class ScrollViewScrollRunnableAlt implements Runnable {
    final Audio61001 audio;
    final ScrollView scrollView;

    ScrollViewScrollRunnableAlt(Audio61001 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.audio.trackInfoScrollY);
    }
}
