/*
 * Clears showingTrackInfo on an Audio61000 screen when the dialog it listens to is cancelled, such
 * as by the back key.
 */
package com.privano.audio;

import android.content.DialogInterface;

final class DialogCancelListener2 implements DialogInterface.OnCancelListener {
    final Audio61000 audio;

    DialogCancelListener2(final Audio61000 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }

}
