/*
 * Cancelling the wait dialog aborts the Audio60993 activity's pending track-info task, clears
 * gettingTrackInfoItem and removes dialog 3.
 */
package com.privano.audio;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio60993 activity;

    TaskCancelListener(Audio60993 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Guarded so a cancel that arrives after the task finished and cleared itself changes
        // nothing.
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.gettingTrackInfoItem = null;
            activity.trackInfoTask = null;
            activity.removeDialog(3);
        }
    }
}
