/*
 * Clears showingTrackInfo when the dialog it is attached to is cancelled; the callbacks that open
 * dialog 2 set it to true.
 */
package com.privano.audio;

import android.content.DialogInterface;

final class TrackInfoCancelListener2 implements android.content.DialogInterface.OnCancelListener {

    final Audio60998 activity;

    TrackInfoCancelListener2(Audio60998 audio) {
        activity = audio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
