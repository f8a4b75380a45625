/*
 * A broadcast receiver with an empty onReceive and a package-visible Audio61000 field that no code
 * here assigns or reads.
 */
package com.privano.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver holding an Audio61000; onReceive changes no state.
 */
public class Audio61000_AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio61000 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
