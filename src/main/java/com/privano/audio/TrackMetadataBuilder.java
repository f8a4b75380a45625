/*
 * Each setter replaces one field, turns null into "", and returns the builder for chaining. build
 * copies the current values into a new TrackMetadata, so one builder can produce several results.
 */
package com.privano.audio;

/**
 * Collects the tags read from a track (each may be null when the file lacks it) into a TrackMetadata.
 */
final class TrackMetadataBuilder {
    /**
     * Fields start as "", so a tag that is never set reads the same as one set to null.
     */
    private String title = "";
    private String artist = "";
    private String album = "";
    private String year = "";
    private String duration = "";
    private String genre = "";

    TrackMetadataBuilder setTitle(String title) {
        this.title = orEmpty(title);
        return this;
    }

    TrackMetadataBuilder setArtist(String artist) {
        this.artist = orEmpty(artist);
        return this;
    }

    TrackMetadataBuilder setAlbum(String album) {
        this.album = orEmpty(album);
        return this;
    }

    TrackMetadataBuilder setYear(String year) {
        this.year = orEmpty(year);
        return this;
    }

    TrackMetadataBuilder setDuration(String duration) {
        this.duration = orEmpty(duration);
        return this;
    }

    TrackMetadataBuilder setGenre(String genre) {
        this.genre = orEmpty(genre);
        return this;
    }

    TrackMetadata build() {
        return new TrackMetadata(title, artist, album, year, duration, genre);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
