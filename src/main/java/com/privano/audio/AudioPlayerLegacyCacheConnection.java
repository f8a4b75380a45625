/*
 * Binds an Audio61001 screen to its cache service. On connect it stores the service, sets
 * cacheReady and switches the service to that screen's own cache file. On disconnect it only
 * clears cacheReady.
 */
package com.privano.audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioPlayerLegacyCacheConnection implements ServiceConnection {
    final Audio61001 audio;

    AudioPlayerLegacyCacheConnection(final Audio61001 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService, or these casts
        // throw ClassCastException.
        audio.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
        audio.cacheReady = true;
        audio.cacheService.switchCache("Audio61001_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        // cacheService keeps its reference; only cacheReady reports the disconnect.
        audio.cacheReady = false;
    }

}
