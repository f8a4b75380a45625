/*
 * Maps the type strings of the track-type arrays to constants by exact, case-sensitive match, and
 * tells whether a source is live or bundled.
 */
package com.privano.audio;

/**
 * The source type of a track, named in the R.array.*_track_types arrays: a bundled asset, a remote
 * file played as a stream, a live stream, or an entry that the playlist manager expands into tracks.
 */
enum StreamPlayer {
    ASSET("asset"), STREAM("stream"), LIVE("live"), EXPANDABLE("expandable");

    private final String type;

    StreamPlayer(String type) {
        this.type = type;
    }

    /** The source for a track-types array entry; an unknown entry is a bundled asset. */
    static StreamPlayer forType(String type) {
        // A null string, an unknown one, or one with different case such as "Stream" matches no
        // constant and falls through to ASSET.
        for (StreamPlayer player : values()) {
            if (player.type.equals(type)) {
                return player;
            }
        }
        return ASSET;
    }

    boolean isLive() {
        return this == LIVE;
    }

    boolean isLocal() {
        return this == ASSET;
    }
}
