package com.privano.audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    
    final Audio60990 activity;
    
    CacheServiceConnection(Audio60990 activity) {
        this.activity = activity;
    }
    
    /**
     * Stores the cache service, marks the cache ready and switches the cache to this activity's
     * own cache file.
     */
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.cacheReady = true;
        activity.audioCacheService.switchCache("Audio60990_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // On disconnect, cache controls are disabled. The service reference is kept.
        activity.cacheReady = false;
    }
    
}
