/*
 * Clears showingTrackInfo when any button of the dialog it is attached to is clicked; whichButton
 * is ignored, so every button has the same effect.
 */
package com.privano.audio;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    
    final Audio60990 activity;
    
    DismissClickListener(Audio60990 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int whichButton) {
        activity.showingTrackInfo = false;
    }
    
}
