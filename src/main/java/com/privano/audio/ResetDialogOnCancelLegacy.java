package com.privano.audio;

import android.content.DialogInterface;

// Dialog cancel listener for the track info dialog
final class ResetDialogOnCancelLegacy implements DialogInterface.OnCancelListener {
    final Audio60993 activity;

    ResetDialogOnCancelLegacy(Audio60993 activity) { this.activity = activity; }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling by back or outside touch marks the track info dialog as no longer shown.
        activity.showingTrackInfo = false;
    }
}
