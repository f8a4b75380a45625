/*
 * Seeks the audio service as the user drags the seek bar on Audio60998 and shows the new time;
 * changes made by code and touch start or stop are ignored.
 */
package com.privano.audio;

import android.widget.SeekBar;

final class ProgressSeekListener2 implements android.widget.SeekBar.OnSeekBarChangeListener {

    final Audio60998 activity;

    ProgressSeekListener2(Audio60998 audio) {
        activity = audio;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && activity.audioService != null) {
            // Seeks only while the activity's playlist is the one playing, but the time label
            // follows the thumb either way; progress goes straight to seekTo, so bar units equal
            // the service's position units.
            if (activity.isPlayingPlaylist())
                activity.audioService.seekTo(progress);
            activity.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
