/*
 * An immutable holder of six tag strings. It is normally built through TrackMetadataBuilder, which
 * turns missing tags into "".
 */
package com.privano.audio;

/**
 * The tags of a track as MediaMetadataRetriever reports them; a missing tag is an empty string.
 */
final class TrackMetadata {
    /**
     * Built from a builder with nothing set, so every tag is "" rather than null, and callers can
     * compare a result with empty() by identity.
     */
    private static final TrackMetadata EMPTY = new TrackMetadataBuilder().build();

    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    private final String duration;
    private final String genre;

    TrackMetadata(String title, String artist, String album, String year, String duration, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }

    /** The shared "no tags" result of a loader that could not read the track. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    String getGenre() {
        return genre;
    }
}
