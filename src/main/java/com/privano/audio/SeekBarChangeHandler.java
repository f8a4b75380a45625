/*
 * Seeks the player when the user drags the seek bar, and mirrors the dragged position in the
 * elapsed-time label; progress changes made by code are ignored.
 */
package com.privano.audio;

import android.widget.SeekBar;

// Seeks the player when the user drags the seek bar
final class SeekBarChangeHandler implements SeekBar.OnSeekBarChangeListener {
    final Audio61001 audio;

    SeekBarChangeHandler(Audio61001 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Ignoring changes not made by the user keeps periodic progress updates from feeding back
        // into seekTo.
        if (!fromUser || audio.audioService == null) {
            return;
        }
        if (audio.isPlayingPlaylist()) {
            audio.audioService.seekTo(progress);
        }
        // The label follows the drag even when no seek happens.
        audio.setElapsedTime(TimeFormatter.format(progress));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
