/*
 * Kept in each CacheItem, starting at NONE, and passed to CacheListener on every change;
 * DeleteCallback returns deleted items to READY.
 */
package com.privano.audio;

/**
 * The status of a cache item. A download goes QUEUED, DOWNLOADING, then DOWNLOADED, CANCELLED or
 * ERROR; READY is an item at rest (its file present, or deleted). The cache tasks mirror the
 * player in PLAYING, STREAMING, PAUSED and STOPPED.
 */
public enum CacheState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
}
