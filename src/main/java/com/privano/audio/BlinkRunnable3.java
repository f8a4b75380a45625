package com.privano.audio;

/**
 * Toggles blinkView each run. It does nothing while the view is null.
 */
final class BlinkRunnable3 implements Runnable {
    final Audio61001 audio;

    BlinkRunnable3(Audio61001 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (this.audio.timeCurrentView != null) {
            // The flag names the visibility applied on this run and is flipped for the next one. 0
            // is VISIBLE and 4 is INVISIBLE.
            if (this.audio.blinkVisible) {
                this.audio.timeCurrentView.setVisibility(0);
            } else {
                this.audio.timeCurrentView.setVisibility(4);
            }
            this.audio.blinkVisible = !this.audio.blinkVisible;
        }
    }
}
