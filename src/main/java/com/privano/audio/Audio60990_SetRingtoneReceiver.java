/*
 * Holds the Audio60990 activity passed to its constructor. For each ringtone-service broadcast it
 * receives, it reads the action and compares it with the RINGTONE_SET and ERROR action strings.
 */
package com.privano.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives SetRingtoneService's ringtone-set and error broadcasts, which onStart registers and
 * onStop unregisters.
 */
public class Audio60990_SetRingtoneReceiver
  extends BroadcastReceiver
{
  /**
   * Final, and set only in the constructor.
   */
  final Audio60990 activity;
  
  public Audio60990_SetRingtoneReceiver(Audio60990 activity)
  {
    super();
    this.activity = activity;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if (!"com.privano.ruquiabsawt.SetRingtoneService.RINGTONE_SET".equals(action)) {
      "com.privano.ruquiabsawt.SetRingtoneService.ERROR".equals(action);
    }
  }
}
