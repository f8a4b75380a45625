/*
 * Responds to user drags on the seek bar by seeking the audio service when the playlist is
 * playing, and by always refreshing the current-time label.
 */
package com.privano.audio;

import android.widget.SeekBar;

final class ProgressSeekListenerV2
  implements SeekBar.OnSeekBarChangeListener
{
  final Audio60997 activity;

  ProgressSeekListenerV2(Audio60997 activity)
  {
    this.activity = activity;
  }

  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    // Progress set from code, as by the periodic updater, comes with fromUser false and is
    // skipped, so updates do not feed back into seeks.
    if ((fromUser) && (activity.audioService != null))
    {
      if (activity.isPlayingPlaylist())
        activity.audioService.seekTo(progress);
      activity.setTimeCurrent(TimeFormatter.format(progress));
    }
  }

  public final void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  public final void onStopTrackingTouch(SeekBar seekBar)
  {
  }
}
