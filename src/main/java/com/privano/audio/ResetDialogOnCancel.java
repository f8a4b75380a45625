package com.privano.audio;

import android.content.DialogInterface;

// Dialog cancel listener for the track info dialog
final class ResetDialogOnCancel implements DialogInterface.OnCancelListener {
    final Audio60993 activity;

    ResetDialogOnCancel(Audio60993 activity) { this.activity = activity; }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling by back or outside touch clears the flag, the same as a button click does.
        activity.showingTrackInfo = false;
    }
}
