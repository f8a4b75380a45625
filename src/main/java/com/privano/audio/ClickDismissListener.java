/*
 * A button click on the track-info dialog clears showingTrackInfo, the same way a cancel does
 * through CancelDismissListener.
 */
package com.privano.audio;

import android.content.DialogInterface;

final class ClickDismissListener implements DialogInterface.OnClickListener {
    final Audio60995 activity;

    ClickDismissListener(Audio60995 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
