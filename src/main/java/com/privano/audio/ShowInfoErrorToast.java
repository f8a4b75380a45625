/*
 * Removes the track info progress dialog of an Audio61000 screen and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.privano.audio;

import android.widget.Toast;

final class ShowInfoErrorToast implements Runnable {
    final Audio61000 audio;

    ShowInfoErrorToast(final Audio61000 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio61000.GETTING_TRACK_INFO_PROGRESS_DIALOG);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
