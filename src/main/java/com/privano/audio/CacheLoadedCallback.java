/*
 * Created by the loader receiver for each map it installs, so a fresh map reports through the
 * current service.
 */
package com.privano.audio;

/**
 * The listener of a map that has just been loaded: its status changes are broadcast by the
 * service of the loader receiver that put it in place.
 */
final class CacheLoadedCallback implements CacheListener {

    private final AudioCacheService_AudioCacheLoaderReceiver receiver;

    CacheLoadedCallback(AudioCacheService_AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String uri, CacheState state) {
        // The service is reached through the receiver's field on every call.
        this.receiver.service.broadcastStatusChange(uri, state);
    }
}
