/*
 * Removes DIALOG_GETTING_TRACK_INFO from an Audio61001 screen and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.privano.audio;

import android.widget.Toast;

final class ShowInfoErrorToast2 implements Runnable {
    final Audio61001 audio;

    ShowInfoErrorToast2(final Audio61001 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio61001.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
