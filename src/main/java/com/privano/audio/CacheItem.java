/*
 * A plain holder whose package-private fields AudioCacheMap sets directly; outside the package,
 * only the state and the cached flag can be read.
 */
package com.privano.audio;

/**
 * One URI's entry in the cache: its file path, status, cached flag and saved playback position.
 * Only AudioCacheMap changes it.
 */
public final class CacheItem {

    // Stands for any URI not in the cache
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * The defaults describe an item with no file, NONE status, not cached and position 0.
     */
    String filePath = "";
    CacheState state = CacheState.NONE;
    boolean cached;
    int progress;

    public static CacheItem empty() {
        return EMPTY;
    }

    public CacheState getState() {
        return this.state;
    }

    // True once the file has been downloaded and not deleted since
    public boolean isCached() {
        return this.cached;
    }
}
