package com.privano.audio;

import android.content.DialogInterface;

// Cancels the running track info task when the progress dialog is cancelled
final class CancelTrackInfoOnCancel implements DialogInterface.OnCancelListener {
    final Audio60990 activity;

    CancelTrackInfoOnCancel(Audio60990 activity) { this.activity = activity; }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Acts only when a task exists; otherwise cancelling leaves the track info state and
        // dialog 3 untouched.
        if (activity.trackInfoLoader != null) {
            activity.trackInfoLoader.cancel(true);
            activity.pendingTrackItem = null;
            activity.trackInfoLoader = null;
            activity.removeDialog(3);
        }
    }
}
