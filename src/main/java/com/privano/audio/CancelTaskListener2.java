/*
 * Cancelling the wait dialog aborts the pending track-info task, clears gettingTrackInfo and
 * removes dialog 3.
 */
package com.privano.audio;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener {
    final Audio60995 activity;

    CancelTaskListener2(Audio60995 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Acts only while a task is pending, so a second cancel after completion does nothing.
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.gettingTrackInfo = null;
            activity.trackInfoTask = null;
            activity.removeDialog(3);
        }
    }
}
