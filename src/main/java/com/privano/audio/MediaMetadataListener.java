/*
 * Callback contract for delivering a track's tags: one method, no return value.
 */
package com.privano.audio;

/**
 * Receives the tags that MetadataLoader (a bundled track) or StreamInfoTask (an http track) read,
 * on the UI thread.
 */
interface MediaMetadataListener {
    void onMetadata(TrackMetadata metadata);
}
