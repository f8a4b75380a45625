/*
 * Clears showingTrackInfo on any button press in the dialog it is attached to, whichever button
 * was pressed.
 */
package com.privano.audio;

import android.content.DialogInterface;

final class TrackInfoClickListener implements android.content.DialogInterface.OnClickListener {

    final Audio60998 activity;

    TrackInfoClickListener(Audio60998 audio) {
        activity = audio;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
