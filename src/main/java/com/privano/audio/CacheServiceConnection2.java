/*
 * On connect, stores the cache service on the activity, marks the cache ready, and switches the
 * service to this activity's own cache file; on disconnect, only the ready flag is cleared.
 */
package com.privano.audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection for AudioCacheService.
 */
final class CacheServiceConnection2 implements ServiceConnection {
    final Audio60993 audio;

    CacheServiceConnection2(Audio60993 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        audio.cacheReady = true;

        // The file name is fixed for this activity, so its entries are read from and written to
        // their own file.
        audio.audioCacheService.switchCache("Audio60993_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // audioCacheService keeps its old reference here, so cacheReady is what signals that the
        // connection has gone.
        audio.cacheReady = false;
    }
}
