package com.privano.audio;

final class ToggleVisibilityRunnable
  implements Runnable
{
  final Audio60997 activity;

  ToggleVisibilityRunnable(Audio60997 activity)
  {
    this.activity = activity;
  }

  public final void run()
  {
    if (activity.timeCurrent != null)
    {
      // 0 is View.VISIBLE and 4 is View.INVISIBLE, which keeps the layout space; each run flips
      // the phase, so repeated runs blink.
      if (activity.blinkVisible)
        activity.timeCurrent.setVisibility(0);
      else
        activity.timeCurrent.setVisibility(4);
      activity.blinkVisible = !activity.blinkVisible;
    }
  }
}
