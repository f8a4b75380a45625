package com.privano.audio;

/** Updates the seek bar and time display, re-posting itself every second while playing. */
final class ProgressUpdateTask implements Runnable {
    final Audio60993 audio;

    ProgressUpdateTask(Audio60993 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (audio.audioService == null) return;

        if (audio.seekBar != null) {
            int currentPosition = audio.audioService.getPosition();
            // A position of -1 shows "0:00" instead of a formatted time.
            if (currentPosition != -1) {
                audio.seekBar.setProgress(currentPosition);
                audio.setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                audio.seekBar.setProgress(currentPosition);
                audio.setCurrentTimeText("0:00");
            }

            // Re-posts only while playing, so a pause ends the one-second loop and playback must
            // post it again.
            if (audio.audioService.isPlaying()) {
                audio.seekBar.postDelayed(audio.seekUpdater,
                        1000L);
            }
        } else {
            // Without a seek bar nothing is re-posted.
        }
    }
}
