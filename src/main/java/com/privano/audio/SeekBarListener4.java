/*
 * Lets the user drag an Audio61000 seek bar. Once a service is bound, a user move seeks only while
 * playback is active, but it always updates the current time label.
 */
package com.privano.audio;

import android.widget.SeekBar;

final class SeekBarListener4 implements SeekBar.OnSeekBarChangeListener {
    final Audio61000 audio;

    SeekBarListener4(final Audio61000 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Changes made from code, such as setProgress in the progress updater, arrive with
        // fromUser false and are ignored here.
        if (fromUser && audio.audioService != null) {
            if (audio.isPlaybackActive()) {
                audio.audioService.seekTo(progress);
            }
            audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }

}
