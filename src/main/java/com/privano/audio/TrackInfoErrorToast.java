/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got. The pending task
 * and item fields are left unchanged.
 */
package com.privano.audio;

import android.widget.Toast;

final class TrackInfoErrorToast
  implements Runnable
{
  final Audio60997 activity;

  TrackInfoErrorToast(Audio60997 activity)
  {
    this.activity = activity;
  }

  public final void run()
  {
    activity.removeDialog(3);
    // Dialog 3 is removed before the toast.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
