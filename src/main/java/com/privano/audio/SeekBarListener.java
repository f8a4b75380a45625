/*
 * Turns user drags of the seek bar into seeks on the playback service and time-label updates;
 * programmatic setProgress calls arrive with fromUser false and are ignored.
 */
package com.privano.audio;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    
    final Audio60990 activity;
    
    SeekBarListener(Audio60990 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            if (activity.audioService != null) {
                // The label follows the drag even when the shown playlist isn't the one playing,
                // but the service seeks only when it is.
                if (activity.isPlayingPlaylist()) {
                    activity.audioService.seekTo(progress);
                }
                activity.setCurrentTime(TimeFormatter.format(progress));
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    
    }
    
}
