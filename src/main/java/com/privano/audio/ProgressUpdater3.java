package com.privano.audio;

/**
 * Moves the seek bar and the time label to the service's current position.
 */
final class ProgressUpdater3 implements Runnable {
    final Audio61000 audio;

    ProgressUpdater3(final Audio61000 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (audio.audioService != null) {
            if (audio.seekBar != null) {
                final int pos = audio.audioService.getPosition();
                // -1 means no position; the bar still gets -1, but the label reads "0:00".
                if (pos != -1) {
                    audio.seekBar.setProgress(pos);
                    audio.setCurrentTime(TimeFormatter.format(pos));
                } else {
                    audio.seekBar.setProgress(pos);
                    audio.setCurrentTime("0:00");
                }
                // keep updating once a second while playing
                if (audio.audioService.isPlaying()) {
                    // Once playback stops nothing reposts this runnable, so it must be posted
                    // again on resume.
                    audio.seekBar.postDelayed(audio.progressUpdater, 1000);
                }
            } else {
                // Without a seek bar there is nothing to update, and no repeat is scheduled.
            }
        }
    }

}
