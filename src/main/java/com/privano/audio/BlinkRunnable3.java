package com.privano.audio;

import android.view.View;

/**
 * Toggles timeCurrentView each run. It does nothing while the view is null.
 */
final class BlinkRunnable3 implements Runnable {
    final Audio61001 audio;

    BlinkRunnable3(Audio61001 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (this.audio.timeCurrentView != null) {
            // The flag names the visibility applied on this run and is flipped for the next one.
            if (this.audio.blinkVisible) {
                this.audio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.audio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            this.audio.blinkVisible = !this.audio.blinkVisible;
        }
    }
}
