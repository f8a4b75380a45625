/*
 * Serialises a Playlist to JSON: its id, title, description and current index, and each track's
 * fields and tags. It parses them back in two steps: load reads and parses the file and records
 * the save time, then toPlaylist builds the Playlist. state and failed are volatile, so another
 * thread can poll progress or mark the load cancelled. Play order and repeat mode aren't stored,
 * so a loaded playlist starts sequential with repeat off.
 */
package com.privano.audio;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes one playlist as a JSON file in app storage, with the time it was saved. A file that
 * is there but isn't a playlist fails the load without an exception; a missing file throws
 * FileNotFoundException and an unreadable one IOException.
 */
public class PlaylistStore {
    /** When the loaded file was saved, in milliseconds since the epoch. */
    volatile long timestamp;
    /**
     * Package-visible, so outside code can set CANCELLED; load checks it between reads.
     */
    volatile TaskState state = TaskState.PENDING;
    private volatile boolean failed;
    private Playlist playlist;
    private JSONObject json;

    public PlaylistStore() {
    }

    /**
     * save reads playlist, so it needs an instance made with this constructor.
     */
    public PlaylistStore(Playlist playlist) {
        this.playlist = playlist;
    }

    void load(Context context, String fileName) throws IOException {
        state = TaskState.RUNNING;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of file, which ends the loop; a cancel stops the loop after
            // the current chunk.
            for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                bytes.write(buffer, 0, n);
            }
        }
        // A cancelled load returns with json unchanged and state still CANCELLED.
        if (isCancelled()) {
            return;
        }
        try {
            json = new JSONObject(bytes.toString("UTF-8"));
            timestamp = json.getLong("timestamp");
            state = TaskState.FINISHED;
        } catch (JSONException e) {
            // Bad JSON or a missing timestamp marks the load as failed but still FINISHED, without
            // throwing.
            failed = true;
            state = TaskState.FINISHED;
        }
    }

    /** The loaded playlist, or null when nothing was loaded or the file holds no playlist. */
    Playlist toPlaylist(Context context) {
        if (json == null) {
            return null;
        }
        try {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // uri and source are required, while optString gives an empty string for a missing
                // title or description; valueOf throws IllegalArgumentException for an unknown
                // source name, which is caught below as a failure.
                AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title"),
                        entry.optString("description"), StreamPlayer.valueOf(entry.getString("source")));
                item.setTags(entry.optString("artist"), entry.optString("album"), entry.optString("year"),
                        entry.optString("genre"));
                items.add(item);
            }
            Playlist result = new Playlist(json.getString("id"), json.optString("title"), items);
            result.setDescription(json.optString("description"));
            // A stored index outside the loaded tracks becomes -1 through setCurrentIndex.
            result.setCurrentIndex(json.optInt("currentIndex", -1));
            return result;
        } catch (JSONException | IllegalArgumentException e) {
            failed = true;
            return null;
        }
    }

    void save(Context context, String fileName) throws IOException {
        state = TaskState.RUNNING;
        try {
            JSONArray items = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.getItem(i);
                items.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
                        .put("description", item.getDescription()).put("source", item.getSource().name())
                        .put("artist", item.getArtist()).put("album", item.getAlbum())
                        .put("year", item.getYear()).put("genre", item.getGenre()));
            }
            // The timestamp is taken before writing, so it is set even if the write fails.
            timestamp = System.currentTimeMillis();
            JSONObject file = new JSONObject().put("timestamp", timestamp).put("id", playlist.getId())
                    .put("title", playlist.getTitle()).put("description", playlist.getDescription())
                    .put("currentIndex", playlist.getCurrentIndex()).put("items", items);
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(file.toString().getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            // JSON errors surface as IOException, so callers handle one failure type.
            throw new IOException(e);
        } finally {
            // FINISHED is set whether the save succeeded or threw.
            state = TaskState.FINISHED;
        }
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean isFailed() {
        return failed;
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }
}
