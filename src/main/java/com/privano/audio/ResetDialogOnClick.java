package com.privano.audio;

import android.content.DialogInterface;

// Dialog button click listener for the track info dialog
final class ResetDialogOnClick implements DialogInterface.OnClickListener {
    final Audio60993 activity;

    ResetDialogOnClick(Audio60993 activity) { this.activity = activity; }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any button, whatever which is, clears the flag; cancelling is handled by
        // ResetDialogOnCancel.
        activity.showingTrackInfo = false;
    }
}
