package com.privano.audio;

import android.content.DialogInterface;

// Cancels the running track info task when the progress dialog is cancelled
final class CancelTrackInfoOnCancel implements DialogInterface.OnCancelListener {
    final Audio60991 activity;

    CancelTrackInfoOnCancel(Audio60991 activity) { this.activity = activity; }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Acts only when a task exists; otherwise cancelling leaves the track info state and
        // dialog 3 untouched.
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.prepareTrackInfo();
            activity.resetTrackInfoState();
            activity.removeDialog(3);
        }
    }
}
