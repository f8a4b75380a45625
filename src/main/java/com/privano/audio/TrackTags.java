/*
 * Holds a track's title, artist, album and genre strings, all starting empty, plus an untyped item
 * list and the MetadataLoader it was built with; the constructor is private.
 */
package com.privano.audio;

import java.util.ArrayList;
import java.util.List;

final class TrackTags {
    
    final MetadataLoader reader;
    
    /**
     * <b>Title</b>
     */
    String title;

    /**
     * <b>Artist</b>
     */
    String artist;

    /**
     * <b>Album</b>
     */
    String album;

    /**
     * <b>Genre</b>
     */
    String genre;
    
    /**
     * The list of items
     */
    List items;
    
    private TrackTags(MetadataLoader reader) {
        this.reader = reader;
        this.title = "";
        this.artist = "";
        this.album = "";
        this.genre = "";
        this.items = new ArrayList();
    }

}
