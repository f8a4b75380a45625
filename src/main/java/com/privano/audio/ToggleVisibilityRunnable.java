package com.privano.audio;

import android.view.View;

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
      // View.INVISIBLE keeps the layout space; each run flips the phase, so repeated runs blink.
      if (activity.blinkVisible)
        activity.timeCurrent.setVisibility(View.VISIBLE);
      else
        activity.timeCurrent.setVisibility(View.INVISIBLE);
      activity.blinkVisible = !activity.blinkVisible;
    }
  }
}
