/*
 * Closes the getting-track-info dialog and shows a long toast from the unable_to_get_track_info
 * string. infoTask and pendingItem are left unchanged.
 */
package com.privano.audio;

import android.widget.Toast;

final class TrackInfoErrorToast2 implements Runnable {
    final Audio61001 audio;

    TrackInfoErrorToast2(Audio61001 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio61001.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
