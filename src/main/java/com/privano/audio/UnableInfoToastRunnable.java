/*
 * Removes dialog 3 and shows a long toast saying track info is unavailable, without opening an
 * info dialog or touching the track-info fields.
 */
package com.privano.audio;

import android.widget.Toast;

final class UnableInfoToastRunnable implements Runnable {
    
    final Audio60990 activity;
    
    UnableInfoToastRunnable(Audio60990 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
    
}
