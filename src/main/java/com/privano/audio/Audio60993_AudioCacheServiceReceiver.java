/*
 * Keeps an Audio60993 activity in a field and copies it into a local on each broadcast.
 */
package com.privano.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver holding an Audio60993 reference in its activity field.
 */
public class Audio60993_AudioCacheServiceReceiver extends
		BroadcastReceiver {
	/**
	 * Not final, and no constructor sets it, so it stays null until code in this package assigns
	 * it.
	 */
	Audio60993 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Audio60993 activity = this.activity;
	}
}
