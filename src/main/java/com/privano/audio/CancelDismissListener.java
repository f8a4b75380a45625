/*
 * Cancelling the track-info dialog clears showingTrackInfo, the flag the metadata and stream
 * callbacks set to true.
 */
package com.privano.audio;

import android.content.DialogInterface;

final class CancelDismissListener implements DialogInterface.OnCancelListener {
    final Audio60995 activity;

    CancelDismissListener(Audio60995 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
