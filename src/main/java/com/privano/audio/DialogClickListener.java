/*
 * Clears showingTrackInfo on an Audio61000 screen when any button of the dialog it listens to is
 * clicked; which is ignored.
 */
package com.privano.audio;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    final Audio61000 audio;

    DialogClickListener(final Audio61000 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        audio.showingTrackInfo = false;
    }

}
