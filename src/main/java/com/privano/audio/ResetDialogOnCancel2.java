/*
 * Clears showingTrackInfo when the dialog is cancelled, undoing the flag the track-info handlers
 * set before showDialog.
 */
package com.privano.audio;

import android.content.DialogInterface;

final class ResetDialogOnCancel2 implements DialogInterface.OnCancelListener {
    final Audio61001 audio;

    ResetDialogOnCancel2(Audio61001 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface d) {
        this.audio.showingTrackInfo = false;
    }
}
