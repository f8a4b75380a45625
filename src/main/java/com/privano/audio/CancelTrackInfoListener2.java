/*
 * When the dialog is cancelled during a track-info lookup, cancels that task with interruption,
 * forgets the pending item and the task, and removes dialog 3; with no task it does nothing.
 */
package com.privano.audio;

import android.content.DialogInterface;

final class CancelTrackInfoListener2 implements android.content.DialogInterface.OnCancelListener {

    final Audio60998 activity;

    CancelTrackInfoListener2(Audio60998 audio) {
        activity = audio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.pendingTrackInfoItem = null;
            activity.trackInfoTask = null;
            activity.removeDialog(3);
        }
    }
}
