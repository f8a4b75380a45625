/*
 * Copies the audio service's position to the seek bar and the elapsed-time label. It reposts
 * itself every 1000 ms while the service is playing, so polling stops once playback does.
 */
package com.privano.audio;

final class ProgressUpdateRunnable3 implements Runnable {
    final Audio61001 audio;

    ProgressUpdateRunnable3(Audio61001 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (this.audio.audioService != null) {
            if (this.audio.seekBar != null) {
                int position = this.audio.audioService.getPosition();
                // A position of -1 still goes to the seek bar, but the label shows 0:00 instead of
                // a formatted time.
                if (position != -1) {
                    this.audio.seekBar.setProgress(position);
                    this.audio.setElapsedTime(TimeFormatter.format(position));
                } else {
                    this.audio.seekBar.setProgress(position);
                    this.audio.setElapsedTime("0:00");
                }
                if (this.audio.audioService.isPlaying()) {
                    this.audio.seekBar.postDelayed(this.audio.progressUpdater, 1000);
                    return;
                }
                return;
            }
        }
    }
}
