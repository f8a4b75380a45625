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
    if (activity.blinkView != null)
    {
      // 0 is View.VISIBLE and 4 is View.INVISIBLE, which keeps the layout space; each run flips
      // the phase, so repeated runs blink.
      if (activity.blinkOn)
        activity.blinkView.setVisibility(0);
      else
        activity.blinkView.setVisibility(4);
      activity.blinkOn = !activity.blinkOn;
    }
  }
}
