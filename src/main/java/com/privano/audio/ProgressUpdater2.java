/*
 * Copies the service's playback position into the seek bar and time label, then reposts
 * activity.seekRunnable after one second while playback continues.
 */
package com.privano.audio;

final class ProgressUpdater2 implements Runnable {

    final Audio60998 activity;

    ProgressUpdater2(Audio60998 audio) {
        activity = audio;
    }

    @Override
    public void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int position = activity.audioService.getPosition();
                // A position of -1 is still passed to setProgress, with the label shown as "0:00".
                if (position != -1) {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText("0:00");
                }
                // Nothing is reposted once playback stops, so the one-second loop ends until
                // something posts the runnable again.
                if (activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.seekRunnable, 1000L);
            } else {
            }
        }
    }
}
