/*
 * Holds one playable track as a fixed location, title, description and StreamPlayer source, plus
 * tag fields that can be set later. Every string is normalized so that null becomes empty. The
 * item crosses components as a Parcelable whose write and read orders mirror each other.
 */
package com.privano.audio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (an asset path under the playlist folder, or an http URL), its
 * title and description from the track arrays, its source type, and the tags an expansion may bring.
 */
public class AudioItem implements Parcelable {
    /**
     * An ASSET with empty strings, so isSame treats any other asset with an empty location as this
     * same item.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamPlayer.ASSET);

    private final String uri;
    private final String title;
    private final String description;
    private final StreamPlayer source;
    private String artist = "";
    private String album = "";
    private String year = "";
    private String genre = "";

    public AudioItem(String uri, String title, String description, StreamPlayer source) {
        this.uri = uri == null ? "" : uri;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.source = source;
    }

    /** The shared "no item" placeholder. */
    static AudioItem empty() {
        return EMPTY;
    }

    /** Both null, or both with the same location and source. */
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Title, description and tags are ignored, so two entries for one location and source
        // count as the same track.
        return a.uri.equals(b.uri) && a.source == b.source;
    }

    String getUri() {
        return uri;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    StreamPlayer getSource() {
        return source;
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

    void setTags(String artist, String album, String year, String genre) {
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.year = year == null ? "" : year;
        this.genre = genre == null ? "" : genre;
    }

    /** A track packaged with the app, opened from the assets under the playlist folder. */
    boolean isAsset() {
        return source.isLocal();
    }

    /** A remote track with a fixed file, which the cache can download. */
    boolean isDownloadable() {
        // Only the STREAM source qualifies; any other remote source is played but not downloaded.
        return source == StreamPlayer.STREAM;
    }

    /** Remote items carry their URI, which a share text then names. */
    boolean hasUri() {
        // isAsset and hasUri are exact opposites, both decided by StreamPlayer.isLocal.
        return !source.isLocal();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of fields here must match the reads in createFromParcel exactly: the four core
        // strings, with the source as its enum name, then the four tags.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The source is written by its constant name, so the reader must know the same name;
        // valueOf throws for an unknown one.
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads take uri, title and
            // description in written order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    StreamPlayer.valueOf(in.readString()));
            // Tags go through setTags, so a null read back becomes empty again.
            item.setTags(in.readString(), in.readString(), in.readString(), in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
