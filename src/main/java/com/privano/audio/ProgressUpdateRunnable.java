package com.privano.audio;

/**
 * Copies the service position to the seek bar and time label, then reposts every second while
 * playing.
 */
final class ProgressUpdateRunnable implements Runnable {
    final Audio60994 activity;

    ProgressUpdateRunnable(Audio60994 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            // With no seek bar it runs access$3900 and does not repost.
            if (activity.seekBar == null) {
                Audio60994.access$3900();
                return;
            } else {
                int progress = this.activity.audioService.getPosition();
                // -1 means no known position; the label then shows "0:00".
                if (progress != -1) {
                    activity.seekBar.setProgress(progress);
                    String elapsed = Audio60994.access$3000(progress);
                    Audio60994.access$5600(activity, elapsed);
                } else {
                    activity.seekBar.setProgress(progress);
                    Audio60994.access$5600(activity, "0:00");
                }

                // Reposting stops once playback stops or pauses, so the loop must be posted again
                // to resume.
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(this.activity.seekUpdater, 1000L);
                }
            }
        }
    }
}
