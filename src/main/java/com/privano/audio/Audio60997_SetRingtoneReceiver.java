/*
 * Holds the Audio60997 it was built with, and compares each incoming action with the ringtone
 * service's RINGTONE_SET and ERROR actions.
 */
package com.privano.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives SetRingtoneService results for RINGTONE_SET and ERROR; registered in onStart and
 * unregistered in onStop.
 */
public class Audio60997_SetRingtoneReceiver extends BroadcastReceiver {
	/**
	 * Set once in the constructor.
	 */
	final Audio60997 activity;

	public Audio60997_SetRingtoneReceiver(Audio60997 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (!"com.privano.ruquiabsawt.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.privano.ruquiabsawt.SetRingtoneService.ERROR".equals(action);
		}
	}
}
