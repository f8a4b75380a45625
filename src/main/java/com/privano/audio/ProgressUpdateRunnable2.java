/*
 * Copies the audio service's playback position into the seek bar and the current-time label. While
 * playback continues it reschedules activity.progressRunnable one second later.
 */
package com.privano.audio;

final class ProgressUpdateRunnable2
  implements Runnable
{
  final Audio60997 activity;

  ProgressUpdateRunnable2(Audio60997 activity)
  {
    this.activity = activity;
  }

  public final void run()
  {
    if (activity.audioService != null)
    {
      if (activity.seekBar != null)
      {
        int position = activity.audioService.getPosition();
        // A position of -1 shows the label as 0:00 instead of a formatted time.
        if (position != -1)
        {
          activity.seekBar.setProgress(position);
          activity.setTimeCurrent(TimeFormatter.format(position));
        }
        else
        {
          activity.seekBar.setProgress(position);
          activity.setTimeCurrent("0:00");
        }
        // Rescheduling stops once the service is not playing, so the runnable must be posted again
        // when playback resumes.
        if (activity.audioService.isPlaying())
          activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
      }
      else
      {
      }
    }
  }
}
