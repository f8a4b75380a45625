/*
 * Resets showingTrackInfo to false on dialog cancel, matching the flag set true before the
 * track-info dialog opens.
 */
package com.privano.audio;

import android.content.DialogInterface;

final class ResetDialogOnCancelAlt implements DialogInterface.OnCancelListener {
    final Audio61001 audio;

    ResetDialogOnCancelAlt(Audio61001 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface d) {
        this.audio.showingTrackInfo = false;
    }
}
