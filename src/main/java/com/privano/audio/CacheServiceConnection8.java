/*
 * Stores the bound cache service on the activity when it connects, and clears the ready flag when
 * it disconnects.
 */
package com.privano.audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection8 implements ServiceConnection {
    final Audio61001 audio;

    CacheServiceConnection8(Audio61001 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        this.audio.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.audio.cacheReady = true;
        // This runs after cacheService and cacheReady are set, so the switch goes through the
        // reference just stored.
        this.audio.cacheService.switchCache("Audio61001_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared; cacheService keeps its last reference.
        this.audio.cacheReady = false;
    }
}
