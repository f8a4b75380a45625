/*
 * Error path: removes dialog 3 and shows a long toast saying the track info could not be fetched;
 * the track-info fields are left unchanged.
 */
package com.privano.audio;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
    final Audio60995 activity;

    ToastErrorRunnable(Audio60995 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
