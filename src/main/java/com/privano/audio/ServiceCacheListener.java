/*
 * Forwards each status callback to the AudioCacheService given at construction, passing the uri
 * and state on unchanged.
 */
package com.privano.audio;

/**
 * Bubbles the map's status changes up to the service, which broadcasts them as STATUS_CHANGE.
 */
final class ServiceCacheListener implements CacheListener {

    private final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, CacheState state) {
        this.service.broadcastStatusChange(uri, state);
    }
}
