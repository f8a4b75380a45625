/*
 * CacheLoadedCallback implements it to rebroadcast each change through AudioCacheService.
 */
package com.privano.audio;

/**
 * Told by AudioCacheMap when an item's status changes.
 */
public interface CacheListener {

    void onStatusChanged(String uri, CacheState state);
}
