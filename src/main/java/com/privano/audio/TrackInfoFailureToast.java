/*
 * Removes dialog 3 and shows a long toast that track info is unavailable.
 */
package com.privano.audio;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {

    final Audio60998 activity;

    TrackInfoFailureToast(Audio60998 audio) {
        activity = audio;
    }

    @Override
    public void run() {
        // Unlike TrackInfoErrorTask2, it leaves trackInfoTask and pendingTrackInfoItem as they
        // are.
        activity.removeDialog(3);
        // No track-info dialog follows.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
