package com.privano.audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Records the bound cache service, marks it ready and switches it to this screen's own cache file.
 * Disconnecting clears cacheReady before releasing the cache.
 */
final class AudioPlayerCacheConnection implements ServiceConnection {
    final Audio61000 audio;

    AudioPlayerCacheConnection(final Audio61000 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        audio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        audio.cacheReady = true;
        // Each screen uses its own cache file name, so entries here stay apart from the other
        // screen's cache.
        audio.audioCacheService.switchCache("Audio61000_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        // cacheService keeps its reference; only cacheReady reports the disconnect.
        audio.cacheReady = false;
    }

}
