package com.privano.audio;

import android.view.View;

/** Toggles the visibility of the current time view so that it blinks. */
final class ToggleBlinkTask implements Runnable {
    final Audio60993 audio;

    ToggleBlinkTask(Audio60993 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (audio.timeCurrentView != null) {
            if (audio.blinkVisible) {
                audio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                audio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            // Each run flips the flag, so successive runs alternate between showing and hiding;
            // with no view the flag stays as it is.
            audio.blinkVisible = !audio.blinkVisible;
        }
    }
}
