/*
 * Lets Audio61001 register for audio cache broadcasts; onReceive returns at once, so a delivered
 * intent changes nothing on the screen.
 */
package com.privano.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for audio cache broadcasts; its onReceive takes no action on any intent delivered to
 * it.
 */
public class Audio61001_AudioCacheServiceReceiver extends BroadcastReceiver {
   
	Audio61001 activity;
	
	@Override
    public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling here.
    }
}
