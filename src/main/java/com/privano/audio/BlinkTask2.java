package com.privano.audio;

import android.view.View;

/**
 * Blinks timeCurrentView. Each run flips the phase held in blinkVisible, so successive runs alternate
 * visible and invisible.
 */
final class BlinkTask2 implements Runnable {
    final Audio61000 audio;

    BlinkTask2(final Audio61000 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Without a view the phase is not flipped either.
        if (audio.timeCurrentView != null) {
            if (audio.blinkVisible) {
                audio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                audio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            audio.blinkVisible = !audio.blinkVisible;
        }
    }

}
