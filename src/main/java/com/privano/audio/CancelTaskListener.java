/*
 * When the loading dialog is cancelled, cancels the running track-info loader with interruption,
 * clears the pending item and loader reference, and removes dialog 3; with no loader set, it does
 * nothing.
 */
package com.privano.audio;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {
    
    final Audio60990 activity;
    
    CancelTaskListener(Audio60990 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCancel(final DialogInterface dialog) {
        if (activity.trackInfoLoader != null) {
            // Cancel
            activity.trackInfoLoader.cancel(true);
            activity.pendingTrackItem = null;
            activity.trackInfoLoader = null;
            activity.removeDialog(3);
        }
    }
}
