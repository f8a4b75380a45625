/*
 * Cancelling the attached dialog resets the activity's showingTrackInfo flag to false.
 */
package com.privano.audio;

import android.content.DialogInterface;

final class DismissOnCancelListenerV2
  implements DialogInterface.OnCancelListener
{
  final Audio60997 activity;

  DismissOnCancelListenerV2(Audio60997 activity)
  {
    this.activity = activity;
  }

  public final void onCancel(DialogInterface dialog)
  {
    activity.showingTrackInfo = false;
  }
}
