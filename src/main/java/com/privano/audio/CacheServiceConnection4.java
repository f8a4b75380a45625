package com.privano.audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On bind, points the cache service at this activity's own cache file and sets cacheReady.
 */
final class CacheServiceConnection4 implements ServiceConnection {
    final Audio60995 activity;

    CacheServiceConnection4(Audio60995 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        activity.cacheReady = true;
        // Every bind selects this file again, so the service always works on this activity's
        // cache.
        activity.cacheService.switchCache("Audio60995_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Disconnect clears cacheReady; the cacheService reference itself is not cleared here.
        activity.cacheReady = false;
    }
}
