/*
 * Copies the service's playback position into the seek bar and the time label. It schedules the
 * next update one second later through the seek bar only while playback continues.
 */
package com.privano.audio;

final class ProgressUpdateRunnable implements Runnable {
    final Audio60995 activity;

    ProgressUpdateRunnable(Audio60995 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            // With no seek bar it does not repost.
            if (activity.seekBar == null) {
                return;
            } else {
                int progress = this.activity.audioService.getPosition();
                // A position of -1 still goes to the seek bar, where ProgressBar clamps it to 0,
                // and the label shows "0:00".
                if (progress != -1) {
                    activity.seekBar.setProgress(progress);
                    String elapsed = TimeFormatter.format(progress);
                    activity.setCurrentTime(elapsed);
                } else {
                    activity.seekBar.setProgress(progress);
                    activity.setCurrentTime("0:00");
                }

                // The update loop stops as soon as playback is not running; something else has to
                // post seekUpdater again to restart it.
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(this.activity.seekUpdater, 1000L);
                }
            }
        }
    }
}
