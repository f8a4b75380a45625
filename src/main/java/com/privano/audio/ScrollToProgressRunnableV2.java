/*
 * Restores the ScrollView's vertical position from trackInfoScrollY, with x fixed at 0. A saved
 * value of 0 means the top.
 */
package com.privano.audio;

import android.widget.ScrollView;

final class ScrollToProgressRunnableV2
  implements Runnable
{
  final Audio60997 activity;
  final ScrollView scrollView;

  ScrollToProgressRunnableV2(Audio60997 activity, ScrollView scrollView)
  {
    this.activity = activity;
    this.scrollView = scrollView;
  }

  public final void run()
  {
    scrollView.scrollTo(0, activity.trackInfoScrollY);
  }
}
