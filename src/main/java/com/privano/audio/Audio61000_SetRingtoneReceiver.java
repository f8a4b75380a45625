/*
 * Gives Audio61000 a receiver for SetRingtoneService results; onReceive only compares the action
 * with the two known values, reads no extras and changes nothing for either one.
 */
package com.privano.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; both actions
 * are matched but change no activity state.
 */
public class Audio61000_SetRingtoneReceiver extends BroadcastReceiver {
    final Audio61000 activity;
    
    public Audio61000_SetRingtoneReceiver(Audio61000 activity) {
        this.activity = activity; 
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.privano.ruquiabsawt.SetRingtoneService.RINGTONE_SET".equals(action)) {
            
        }
        else if ("com.privano.ruquiabsawt.SetRingtoneService.ERROR".equals(action)) {
            
        }
    }
}
