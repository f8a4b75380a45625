/*
 * A click on the dialog button resets showingTrackInfo to false, whichever button index is passed.
 */
package com.privano.audio;

import android.content.DialogInterface;

final class DialogOkListenerV2
  implements DialogInterface.OnClickListener
{
  final Audio60997 activity;

  DialogOkListenerV2(Audio60997 activity)
  {
    this.activity = activity;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
    activity.showingTrackInfo = false;
  }
}
