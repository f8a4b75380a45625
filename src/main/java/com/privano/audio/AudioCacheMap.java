/*
 * Keeps one CacheItem per URI, creating it on the first write, while reads of an unknown URI add
 * nothing. Status changes are made under the map's lock. The listener is called after the lock is
 * released, and only when the status really changed. The versioned cache file and the parcel carry
 * the same fields in the same order (URI, path, status name, cached flag and progress), and both
 * are read back through item() into a new map.
 */
package com.privano.audio;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache map: URI to CacheItem, and the listener told of status changes. It travels whole in
 * intents to AudioCacheSaver and back from AudioCacheLoader, and is written to and read from the
 * cache file. The cache tasks read it from their own threads, so every access is synchronized.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    // The shared empty map. The service replaces it before attaching a listener
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    // Raised when the cache file's layout changes
    private static final int FILE_VERSION = 1;

    /**
     * Insertion order is kept, so write and writeToParcel emit entries in the order their URIs
     * were first added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    private CacheListener listener;

    public AudioCacheMap() {
    }

    // The URI's item, made when the URI is not in the map yet
    private CacheItem item(String uri) {
        // Not synchronized itself: setters call it while holding the lock, and read and CREATOR
        // call it on a map no other thread sees yet.
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = new CacheItem();
            this.items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        // An unknown URI is answered with CacheItem.empty() and is not added, so contains stays
        // false.
        CacheItem item = this.items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized String getFilePath(String uri) {
        return this.getItem(uri).filePath;
    }

    @Override
    public synchronized void setFilePath(String uri, String filePath) {
        this.item(uri).filePath = filePath;
    }

    @Override
    public synchronized CacheState getStatus(String uri) {
        return this.getItem(uri).state;
    }

    @Override
    public synchronized String getFileName(String uri) {
        String filePath = this.getFilePath(uri);
        // Example: a path ending in /cache/a1.mp3 gives a1.mp3.
        return filePath.length() > 0 ? new File(filePath).getName() : "";
    }

    /**
     * The file is named by the MD5 of its URI, so two tracks of the same name from different
     * places do not meet, and keeps the extension of the URI's last part.
     */
    @Override
    public String generatePath(String uri) {
        // getLastPathSegment can be null, for example for a URI with no path, and then no
        // extension is kept.
        String last = Uri.parse(uri).getLastPathSegment();
        int dot = last != null ? last.lastIndexOf('.') : -1;
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"))) {
                // Each byte is masked to 0..255 and written as two hex digits, so the 16-byte
                // digest gives 32 characters.
                name.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // MD5 and UTF-8 are required on every Java platform, so this only turns a checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
        // Example: a URI ending in /talk.mp3 becomes the cache folder plus 32 hex digits plus
        // .mp3; a last segment without a dot gives the bare hex name.
        return new File(this.getCachePath(), dot >= 0 ? name + last.substring(dot) : name.toString()).getPath();
    }

    @Override
    public void setStatus(String uri, CacheState state) {
        // The listener is fetched under the lock and called after it, so the callback runs without
        // the map's lock held.
        CacheListener told;
        synchronized (this) {
            told = this.changeState(this.item(uri), state);
        }
        if (told != null) {
            told.onStatusChanged(uri, state);
        }
    }

    // The app's own folder on external storage
    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.privano.audio/cache").getPath();
    }

    @Override
    public synchronized boolean contains(String uri) {
        return this.items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        return this.getItem(uri).cached;
    }

    @Override
    public synchronized void setCached(String uri, boolean cached) {
        this.item(uri).cached = cached;
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        this.item(uri).progress = progress;
    }

    @Override
    public void setProgressState(String uri, int progress, CacheState state) {
        CacheListener told;
        synchronized (this) {
            CacheItem item = this.item(uri);
            item.progress = progress;
            // Progress is stored even when the status is unchanged; only a real status change is
            // reported.
            told = this.changeState(item, state);
        }
        if (told != null) {
            told.onStatusChanged(uri, state);
        }
    }

    /**
     * Sets the item's status and returns the listener to tell, or null when the status is
     * unchanged. The caller tells it outside the lock.
     */
    private CacheListener changeState(CacheItem item, CacheState state) {
        if (item.state == state) {
            return null;
        }
        item.state = state;
        return this.listener;
    }

    //************
    //*  Cache file
    //***********

    synchronized void write(DataOutputStream out) throws IOException {
        // The version goes first so read can refuse a file of another layout.
        out.writeInt(FILE_VERSION);
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF needs non-null strings of at most 65535 encoded bytes or it throws, so
            // filePath and state must be non-null when the map is saved.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        // Any other version is refused with IOException, which AudioCacheLoader turns into its
        // ERROR reply.
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less reads no entries; a repeated URI keeps the last values read for
        // it.
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = map.item(in.readUTF());
            item.filePath = in.readUTF();
            item.state = CacheState.valueOf(in.readUTF());
            item.cached = in.readBoolean();
            item.progress = in.readInt();
        }
        return map;
    }

    //************
    //*  Parcelable
    //***********

    @Override
    public int describeContents() {
        return 0;
    }

    // The listener stays behind: the receiving side attaches its own
    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // Unlike the file, the parcel starts straight with the count and has no version, so
        // CREATOR must read the fields in exactly this order.
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.filePath);
            out.writeString(item.state.name());
            out.writeInt(item.cached ? 1 : 0);
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = map.item(in.readString());
                item.filePath = in.readString();
                item.state = CacheState.valueOf(in.readString());
                item.cached = in.readInt() != 0;
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
