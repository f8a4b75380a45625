package com.privano.audio;

import android.widget.ScrollView;

// Restores the scroll position of the track info view
final class ScrollToPositionTask implements Runnable {
    final Audio61001 audio;
    final ScrollView scrollView;

    ScrollToPositionTask(Audio61001 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // Only the vertical offset is restored; x is always reset to 0.
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
