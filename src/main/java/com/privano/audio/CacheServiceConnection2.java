package com.privano.audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection for AudioCacheService.
 */
final class CacheServiceConnection2 implements ServiceConnection {
    final Audio60992 audio;

    CacheServiceConnection2(Audio60992 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        audio.cacheBound = true;

        // Every bind switches the service to this activity's own cache file.
        audio.audioCacheService.switchCache("Audio60992_cache.dat");

        int startFrom = audio.currentListIndex();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        audio.cacheBound = false;
        // Losing the service also clears the cached state, not just the bound flag.
        audio.clearCacheState();
        int setFrom = audio.currentListIndex();
    }
}
