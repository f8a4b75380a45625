/*
 * Keeps the Audio60993 activity given at construction. For each broadcast, it compares the action
 * with the ringtone service's RINGTONE_SET and ERROR strings.
 */
package com.privano.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by Audio60993.onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts,
 * and unregistered in onStop.
 */
public class Audio60993_SetRingtoneReceiver extends
		BroadcastReceiver {
	/**
	 * Final, and set only by the constructor.
	 */
	final Audio60993 activity;

	public Audio60993_SetRingtoneReceiver(Audio60993 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.privano.ruquiabsawt.SetRingtoneService.RINGTONE_SET".equals(action))
			;
		else
			"com.privano.ruquiabsawt.SetRingtoneService.ERROR".equals(action);
	}
}
