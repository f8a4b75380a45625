/*
 * Gives Audio61001 a receiver for SetRingtoneService results; onReceive only tells the two known
 * actions apart, reads no extras and changes nothing for either, and any other action falls
 * through as well.
 */
package com.privano.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for ringtone results. Both the success broadcast and the error broadcast
 * arrive here and get no visible response.
 */
public class Audio61001_SetRingtoneReceiver extends BroadcastReceiver {
   
	final Audio61001 activity;
	
	public Audio61001_SetRingtoneReceiver(Audio61001 audio61001) {
		this.activity = audio61001;
	}

	@Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
		if ("com.privano.ruquiabsawt.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to do once the ringtone has been set
		} else if ("com.privano.ruquiabsawt.SetRingtoneService.ERROR".equals(action)) {
			// Errors are not reported here
		}
    }
}
