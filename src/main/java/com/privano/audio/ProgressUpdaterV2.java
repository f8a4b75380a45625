/*
 * Copies the playback position into the seek bar and time label, and while playing posts
 * activity.positionRunnable again after 1000 ms, which keeps a once-a-second update loop alive.
 */
package com.privano.audio;

final class ProgressUpdaterV2 implements Runnable {
    
    final Audio60990 activity;
    
    ProgressUpdaterV2(Audio60990 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int currentPos = activity.audioService.getPosition();
                // For -1, the seek bar receives -1 unchanged and the label is fixed at 0:00 rather
                // than being formatted.
                if (currentPos != -1) {
                    activity.seekBar.setProgress(currentPos);
                    activity.setCurrentTime(TimeFormatter.format(currentPos));
                } else {
                    activity.seekBar.setProgress(currentPos);
                    activity.setCurrentTime("0:00");
                }
                
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.positionRunnable, 1000);
                }
            } else {
            }
        }
    }
    
}
