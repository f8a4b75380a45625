/*
 * Cancelling the dialog interrupts the running track-info task, drops the pending item and task
 * references, and removes dialog 3.
 */
package com.privano.audio;

import android.content.DialogInterface;

final class CancelTrackInfoListenerV2
  implements DialogInterface.OnCancelListener
{
  final Audio60997 activity;

  CancelTrackInfoListenerV2(Audio60997 activity)
  {
    this.activity = activity;
  }

  public final void onCancel(DialogInterface dialog)
  {
    // A cancel with no task pending is ignored.
    if (activity.trackInfoTask != null)
    {
      activity.trackInfoTask.cancel(true);
      activity.gettingTrackItem = null;
      activity.trackInfoTask = null;
      activity.removeDialog(3);
    }
  }
}
