/*
 * Clears showingTrackInfo when the dialog it is attached to is cancelled, so the activity stops
 * treating track info as shown.
 */
package com.privano.audio;

import android.content.DialogInterface;

final class DismissCancelListener implements DialogInterface.OnCancelListener {
    
    final Audio60990 activity;
    
    DismissCancelListener(Audio60990 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCancel(final DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
    
}
