/*
 * Keeps an Audio60997 activity reference in a field of an otherwise stateless receiver.
 */
package com.privano.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that holds a reference to the owning Audio60997 activity.
 */
public class Audio60997_AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * Not final, so it is null until code within the package assigns it.
	 */
	Audio60997 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
