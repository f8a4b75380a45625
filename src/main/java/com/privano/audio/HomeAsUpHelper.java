/*
 * Decides once whether home-as-up applies and caches that answer for the helper's lifetime.
 */
package com.privano.audio;

import android.app.Activity;

public final class HomeAsUpHelper
{
  private boolean homeAsUp;
  private boolean initialized;

  public final boolean shouldUseHomeAsUp(Activity activity, String upTarget)
  {
    if (!initialized)
    {
      String message = "shouldUseHomeAsUp called from " + activity;
      // A null upTarget counts as not "none" and gives true. The parent-name lookup runs only when
      // upTarget is "none".
      homeAsUp = (!"none".equals(upTarget)) || (ActionBarHelper.getParentActivityName(activity) != null);
      initialized = true;
    }
    // Later calls return this first answer, whatever activity or upTarget they pass.
    return homeAsUp;
  }
}
