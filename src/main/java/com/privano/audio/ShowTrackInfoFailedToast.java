/*
 * Runs when track info could not be fetched: it removes progress dialog 3 and shows a long toast
 * saying the info is unavailable.
 */
package com.privano.audio;

import android.widget.Toast;

// Runnable for the track info failure message
final class ShowTrackInfoFailedToast implements Runnable {
    final Audio60990 activity;

    ShowTrackInfoFailedToast(Audio60990 activity) { this.activity = activity; }

    @Override
    public final void run() {
        // removeDialog also discards the saved dialog, so it is built fresh next time.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
