/*
 * Collects AudioItems and turns them into a Playlist. setTracks adds the non-expandable entries of
 * resource arrays straight away. addTracks stores arrays that build walks later: it adds plain
 * entries and fetches each expandable one as an M3U list over HTTP. build applies the description,
 * repeat mode and play order to the result and reports failure or cancellation as null. The state
 * field is volatile, so a cancel from another thread is seen at the next check in build's or
 * expand's loop.
 */
package com.privano.audio;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist. A screen sets the folder, the modes, the owner and, for a playlist that isn't
 * expandable, the four track arrays, which are read at once. The playlist manager builds from a source
 * playlist's id and title and the same arrays, and expands each expandable entry: an M3U playlist
 * fetched over http, whose entries become tracks. An expansion can be cancelled from another thread.
 */
public class PlaylistExpander {
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private String id;
    private String title;
    private String description = "";
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Moves from PENDING to RUNNING in build, then to FINISHED, or to CANCELLED when cancel is
     * called.
     */
    private volatile TaskState state = TaskState.PENDING;
    private String[] files;
    private String[] titles;
    private String[] descriptions;
    private String[] types;

    public PlaylistExpander(Context context) {
    }

    public PlaylistExpander(String id, String title) {
        this.id = id;
        this.title = title;
    }

    PlaylistExpander setFolder(String folder) {
        this.id = folder;
        return this;
    }

    /** Reads the track arrays; expandable entries are left to the playlist manager. */
    PlaylistExpander setTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        String[] titles = context.getResources().getStringArray(titlesResId);
        String[] descriptions = context.getResources().getStringArray(descriptionsResId);
        // Shorter titles, descriptions or types arrays are tolerated: entry gives an empty string
        // past their end.
        for (int i = 0; i < files.length; i++) {
            StreamPlayer source = StreamPlayer.forType(entry(types, i));
            if (source != StreamPlayer.EXPANDABLE) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), source));
            }
        }
        return this;
    }

    PlaylistExpander setExpandMode(ExpandMode expandMode) {
        return this;
    }

    PlaylistExpander setPlayOrder(PlayOrder playOrder) {
        this.playOrder = playOrder;
        return this;
    }

    PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    PlaylistExpander setOwner(String owner) {
        return this;
    }

    PlaylistExpander withDescription(String description) {
        this.description = description;
        return this;
    }

    /** The tracks to expand: files, titles, descriptions and types, index for index. */
    PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.types = types;
        return this;
    }

    /**
     * The playlist, or null when an expandable entry could not be fetched or the build was cancelled.
     */
    Playlist build() {
        state = TaskState.RUNNING;
        try {
            // When files is null (addTracks never called), the loop is skipped, leaving only the
            // tracks from setTracks.
            for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
                StreamPlayer source = StreamPlayer.forType(entry(types, i));
                if (source == StreamPlayer.EXPANDABLE) {
                    expand(files[i]);
                } else {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), source));
                }
            }
        } catch (IOException e) {
            // One failed fetch aborts the whole build, and the partial track list is not returned.
            e.printStackTrace();
            state = TaskState.FINISHED;
            return null;
        }
        // A cancelled build returns null, and state stays CANCELLED rather than FINISHED.
        if (isCancelled()) {
            return null;
        }
        state = TaskState.FINISHED;
        Playlist playlist = new Playlist(id, title, items);
        playlist.setDescription(description);
        playlist.setRepeatMode(repeatMode);
        // Play order is applied before shuffle, and shuffle runs with no current track, so the
        // whole order is drawn at random.
        playlist.setPlayOrder(playOrder);
        if (playOrder == PlayOrder.SHUFFLE) {
            playlist.shuffle();
        }
        return playlist;
    }

    /** Adds the entries of the M3U playlist at the URL; "#EXTINF:seconds,title" names the next entry. */
    private void expand(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status but 200 throws, failing the whole build.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String entryTitle = "";
            for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    // Everything after the first comma is the title, e.g. "#EXTINF:215,Song" gives
                    // "Song"; with no comma, indexOf is -1 and the whole line, tag included,
                    // becomes the title.
                    entryTitle = line.substring(line.indexOf(',') + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // Other lines starting with # and blank lines are skipped. Resolving against
                    // the playlist URL turns a relative entry into an absolute one in the
                    // playlist's folder, while an absolute entry is kept as it is.
                    items.add(new AudioItem(new URL(new URL(url), line).toString(), entryTitle, "", StreamPlayer.STREAM));
                    // Reset so that an entry without its own #EXTINF line gets an empty title.
                    entryTitle = "";
                }
            }
        } finally {
            // Disconnect runs on success, failure and cancellation alike.
            connection.disconnect();
        }
    }

    private static String entry(String[] array, int index) {
        return array != null && index < array.length ? array[index] : "";
    }

    void cancel() {
        state = TaskState.CANCELLED;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }
}
