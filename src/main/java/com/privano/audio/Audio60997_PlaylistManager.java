/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. LOAD reads a stored playlist file and checks its age. EXPAND
 * builds a fuller playlist from the current one plus four string-array resources, and SAVE writes
 * the current playlist. A successful LOAD or EXPAND stores its result in the static
 * currentPlaylist before broadcasting, so receivers can fetch it with getCurrentPlaylist. Every
 * step records a CacheError through setStatus, both in a field and in private preferences, which
 * the static status helpers read. CANCEL is caught in onStartCommand on the main thread: it flags
 * the running store or expander and stops the service, and the worker checks those flags after
 * each task.
 */
package com.privano.audio;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio60997_PlaylistManager extends IntentService {

    /**
     * These actions use this class's own prefix and preferences, so its status and broadcasts are
     * separate from other manager classes. The extra keys are shared.
     */
    public static final String PLAYLIST_SAVED = "com.privano.ruquiabsawt.Audio60997.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_NOT_LOADED = "com.privano.ruquiabsawt.Audio60997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_LOADED = "com.privano.ruquiabsawt.Audio60997.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED = "com.privano.ruquiabsawt.Audio60997.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR = "com.privano.ruquiabsawt.Audio60997.PlaylistManager.broadcast.ERROR";

    /**
     * Read by LOAD, SAVE and EXPAND, and echoed back in LOADED, NOT_LOADED, SAVED and some ERROR
     * broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME";
    /**
     * Must be put as a long. getLongExtra does not return an int value stored under this key and
     * falls back to the default instead.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.privano.ruquiabsawt.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries a CacheError name in ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    public static final String EXTRA_STATUS = "com.privano.ruquiabsawt.PlaylistManager.extra.STATUS";
    /**
     * Carries the playlist id in EXPANDED broadcasts and in EXPAND errors when an id is known.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.privano.ruquiabsawt.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Each of these four extras carries an array resource id read by EXPAND, and the four arrays
     * are passed together to addTracks.
     */
    public static final String EXTRA_FILES_RES_ID = "com.privano.ruquiabsawt.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.privano.ruquiabsawt.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privano.ruquiabsawt.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.privano.ruquiabsawt.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A boolean, ignored when the filename extra is empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privano.ruquiabsawt.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private, so code outside this class that starts the service has to use the same literal
     * strings.
     */
    private static final String ACTION_LOAD = "com.privano.ruquiabsawt.Audio60997.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.privano.ruquiabsawt.Audio60997.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.privano.ruquiabsawt.Audio60997.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.privano.ruquiabsawt.Audio60997.PlaylistManager.action.CANCEL";

    /**
     * This is a separate preferences file, so readStatus here never sees another manager's status.
     */
    private static final String PREFS_NAME = "com.privano.ruquiabsawt.Audio60997.PlaylistManager";
    /**
     * The key under which setStatus stores the CacheError name.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * This is static and per class, so the playlist survives the service instance being destroyed.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
     */
    private volatile CacheError status = CacheError.UNKNOWN;
    /**
     * Replaced by every load and save. It is volatile because onStartCommand and onDestroy read it
     * on the main thread while the worker writes it.
     */
    private volatile PlaylistStore playlistStore;
    /**
     * Set only by EXPAND, but also read by the LOAD cancel test and by the main-thread cancel
     * paths.
     */
    private volatile PlaylistExpander expander;
    /**
     * This flag is never cleared, so once cancelled, this instance treats later LOAD and EXPAND
     * intents as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to IntentService is used to name its worker thread.
     */
    public Audio60997_PlaylistManager() {
        super("Audio60997_PlaylistManager");
    }

    /**
     * Returns the last playlist stored by a successful LOAD or EXPAND or by setCurrentPlaylist, or
     * null before any of these.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless a fresh playlist was read. The clock is sampled before reading so read
     * time is not counted.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Each call creates a new store, so a cancel from onStartCommand marks the store of the
        // read in progress.
        playlistStore = new PlaylistStore();
        if (playlistStore != null) {
            try {
                long currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled read sets no status here, so status stays LOADING and onHandleIntent
                // reports the cancel.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // Check the contents of the stored playlist. Ignore if associated with a recorded
                    // time that is now older than the maximum age of playlists we're prepared to use
                    // (unless, of course, we're ignoring the age of playlists altogether, indicated by
                    // a maxAgeMilliSecs number that's <=0).
                    long age = currentTime - playlistStore.timestamp;
                    // Stale when the age is negative or over the limit. With maxAge 86,400,000, a
                    // store written 3,600,000 ms ago is FRESH.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(CacheError.STALE);
                    } else {
                        // Example: with a maxAge of 0 and a timestamp an hour in the future, the
                        // age is negative, yet the playlist is still accepted as FRESH.
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(CacheError.FRESH);
                    }
                }
                // A file that is there but holds no playlist fails without throwing.
                if (playlistStore.isFailed()) {
                    setStatus(CacheError.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch has to stay ahead of the IOException catch, since
                // FileNotFoundException extends it.
                setStatus(CacheError.NOT_FOUND);
            } catch (IOException e) {
                // Other I/O failures are printed to standard error and reported as ERROR_LOADING,
                // and the method still returns null.
                e.printStackTrace();
                setStatus(CacheError.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN before the first write. An unrecognised stored name makes valueOf throw
     * IllegalArgumentException.
     */
    static CacheError readStatus(ContextWrapper contextWrapper) {
        CacheError status = CacheError.UNKNOWN;
        // The preferences are opened by name on each call, so a value committed by any instance of
        // this class is seen.
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                String statusName = settings.getString(PREF_STATUS, CacheError.UNKNOWN.name());
                status = CacheError.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Package-visible so classes in this package can seed the playlist that EXPAND and SAVE work
     * on. LOAD and EXPAND also call it before broadcasting.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio60997_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Any null or empty input leads to ERROR_SAVING and an ERROR broadcast. Only a completed write
     * sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again even when ACTION_SAVE has already set SAVING, so a save that follows an
            // EXPAND also shows SAVING to pollers.
            setStatus(CacheError.SAVING);
            playlistStore = new PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    // SAVED is recorded before the broadcast, so a receiver that calls
                    // isSavingOrExpanding sees false.
                    setStatus(CacheError.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached both for invalid input and after an IOException. The error broadcast carries
        // ERROR_SAVING and the filename, if there is one.
        setStatus(CacheError.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The synchronous commit() makes the status visible to pollers before the next broadcast is
     * sent.
     */
    private void setStatus(CacheError newStatus) {
        // The field is written first because broadcastError reads the field, not the preferences.
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * This reads the status field, so setStatus must run before it.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        // An intent matches a filter only if the filter lists all of the intent's categories, so
        // receivers' filters must include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status, so they work from any component without binding and
     * reflect the last status written by any instance of this class.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == CacheError.EXPANDING;
    }

    /**
     * Example: after a LOAD ends as FRESH this returns false, while during an EXPAND it returns
     * true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        CacheError status = readStatus(contextWrapper);
        return status == CacheError.LOADING || status == CacheError.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        CacheError status = readStatus(contextWrapper);
        return status == CacheError.SAVING || status == CacheError.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A SAVING store is left running so a write in progress is not marked cancelled.
        if (status != CacheError.SAVING &&
                playlistStore != null &&
                (playlistStore.isPending() || playlistStore.isRunning()))
        {
            playlistStore.state = TaskState.CANCELLED;
        }
        // An expander that is still pending or running is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before any check, so pollers see a load in progress even in
                // the bad-filename case, which ends at once.
                setStatus(CacheError.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day in ms (86,400,000). Sending 0 or less accepts a playlist
                // of any age.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A missing or empty filename produces an ERROR broadcast with ERROR_LOADING, not
                // PLAYLIST_NOT_LOADED.
                if (filename == null || "".equals(filename)) {
                    setStatus(CacheError.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // A cancel that arrives during loading overrides a successful load.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(CacheError.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        // Publish the loaded playlist and broadcast its filename to other components
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sendBroadcast so a receiver reading getCurrentPlaylist
                            // gets this playlist.
                            Audio60997_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Missing, stale and unreadable files all end here as PLAYLIST_NOT_LOADED
                        // rather than as ERROR.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status distinguishes why nothing was loaded. It can still read
                        // LOADING after a cancelled store read.
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on the current playlist, so a LOAD or setCurrentPlaylist has to
                // come first. With none, it ends as ERROR_EXPANDING without an id.
                setStatus(CacheError.EXPANDING);
                Playlist playlist = Audio60997_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // Captured before playlist is reassigned, so error broadcasts carry the id of
                    // the playlist that was being expanded.
                    final String playlistId = playlist.getId();
                    // Resource ids default to 0, which makes getStringArray throw
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME); // Optional
                    // An empty filename forces no save. A null filename still allows the flag and
                    // ends in ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // When the service has already been cancelled, the cancel is reported before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(CacheError.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is given the original id and title, and the result of
                            // build replaces the local playlist.
                            expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlist = expander.withDescription(playlist.getDescription()).
                                        addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // A cancel during the build wins over the built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CacheError.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is recorded before the broadcast, so isExpanding already
                        // returns false when receivers run.
                        setStatus(CacheError.EXPANDED);
                        // Broadcast the expanded playlist id, to allow other components to use it
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Publish first, then broadcast, so the id in the broadcast matches
                            // getCurrentPlaylist.
                            Audio60997_PlaylistManager.setCurrentPlaylist(playlist);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(loadedIntent);
                        }
                        if (saveAfterExpanding) {
                            // This runs only after EXPANDED is broadcast. The status then moves to
                            // SAVING, and on to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(CacheError.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(CacheError.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist itself handles a null current playlist or a missing filename.
                setStatus(CacheError.SAVING);
                savePlaylist(Audio60997_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * This method is called synchronously (on the UI thread) each time a new startService() call is made.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This is handled here on the main thread, not in onHandleIntent, so it is not held
            // behind a running task.
            if (ACTION_CANCEL.equals(action)) {
                // Set before the store and expander are flagged, so a queued task that has not
                // started yet also sees the cancel.
                cancelled = true;
                // Only the objects currently in the fields are flagged. A store or expander
                // created later by a queued intent starts uncancelled, which is why the cancelled
                // flag is also checked.
                if (playlistStore != null) {
                    playlistStore.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service regardless of queued start ids.
                stopSelf();
            }
        }
        // The intent is still queued for onHandleIntent, which ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
