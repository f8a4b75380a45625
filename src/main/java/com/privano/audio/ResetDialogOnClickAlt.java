/*
 * Sets showingTrackInfo back to false for every dialog button click, ignoring which id was
 * pressed.
 */
package com.privano.audio;

import android.content.DialogInterface;

final class ResetDialogOnClickAlt implements DialogInterface.OnClickListener {
    final Audio61001 audio;

    ResetDialogOnClickAlt(Audio61001 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface d, int id) {
        this.audio.showingTrackInfo = false;
    }
}
