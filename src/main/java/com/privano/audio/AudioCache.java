/*
 * Gives per-URI access to cache entries, so callers can work against either the map or the service
 * holding it. In AudioCacheMap, setters create an entry for an unknown URI, while getters answer
 * with defaults.
 */
package com.privano.audio;

/**
 * The download cache as its users see it: per URI, the cache item with its file path, status,
 * cached flag and saved playback position. AudioCacheMap holds the items; AudioCacheService
 * forwards every call to its map.
 */
public interface AudioCache {

    // The item for the URI, or CacheItem.empty() when the URI is not in the cache
    CacheItem getItem(String uri);

    // The path of the URI's file, "" when it has none
    String getFilePath(String uri);

    void setFilePath(String uri, String filePath);

    // The URI's status, NONE when the URI is not in the cache
    CacheState getStatus(String uri);

    // The name of the URI's file, without its folder
    String getFileName(String uri);

    // A new path in the cache folder for the URI's file
    String generatePath(String uri);

    /**
     * The listener hears of it only when the status actually changes.
     */
    void setStatus(String uri, CacheState state);

    // The folder the cached files are kept in
    String getCachePath();

    boolean contains(String uri);

    /**
     * False for a URI that is not in the cache.
     */
    boolean isCached(String uri);

    void setCached(String uri, boolean cached);

    // The listener told of status changes; null removes it
    void setListener(CacheListener listener);

    // Sets the saved playback position of the URI's track
    void setProgress(String uri, int progress);

    /**
     * Sets position and status together; the listener is told as for setStatus.
     */
    void setProgressState(String uri, int progress, CacheState state);
}
