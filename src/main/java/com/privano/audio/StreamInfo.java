/*
 * An immutable value holding the seven fields of one status-page read. RemoteInfoTask creates it,
 * and a StreamInfoListener reads it through the getters.
 */
package com.privano.audio;

/**
 * A live stream's status as its SHOUTcast status page (7.html) gives it: listeners, stream status
 * (nonzero is online), bitrate and the song playing.
 */
final class StreamInfo {
    /**
     * EMPTY has status 0, so it reads as offline, and an empty title. Because empty() always
     * returns this one instance, a listener can tell no data from a real page reporting all zeros
     * by using ==.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    /** The values in the order the status page lists them. */
    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared "no data" instance; listeners compare against it by identity. */
    static StreamInfo empty() {
        return EMPTY;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    int getStatus() {
        return status;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getBitrate() {
        return bitrate;
    }

    String getSongTitle() {
        return songTitle;
    }
}
