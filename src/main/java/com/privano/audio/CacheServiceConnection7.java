/*
 * Stores the bound AudioCacheService on Audio60998, marks the cache ready and points the service
 * at this activity's cache file; disconnecting only clears cacheReady.
 */
package com.privano.audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection7 implements ServiceConnection {

    final Audio60998 activity;

    CacheServiceConnection7(Audio60998 audio) {
        activity = audio;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        activity.cacheReady = true;
        // Runs on every connect, after cacheReady is already true.
        activity.audioCacheService.switchCache("Audio60998_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.cacheReady = false;
    }
}
