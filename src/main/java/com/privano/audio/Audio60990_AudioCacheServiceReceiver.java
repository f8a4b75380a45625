/*
 * Broadcast receiver that keeps an Audio60990 reference; with no constructor to set it, package
 * code must assign the field directly.
 */
package com.privano.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver holding a reference to the activity.
 */
public class Audio60990_AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio60990 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio60990 activity = this.activity;
    }
}
