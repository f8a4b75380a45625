/*
 * Applies a user drag on the seek bar to an Audio60995 activity. It seeks the audio service only
 * while this playlist is playing.
 */
package com.privano.audio;

import android.widget.SeekBar;

final class SeekBarListener22 implements SeekBar.OnSeekBarChangeListener {
    final Audio60995 activity;

    SeekBarListener22(Audio60995 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls arrive with fromUser false and are ignored, so no seek
        // loops back.
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingThisPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            String elapsed = TimeFormatter.format(progress);
            // The label tracks the thumb even when no seek happened.
            activity.setCurrentTime(elapsed);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {}
}
