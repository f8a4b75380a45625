/*
 * Runs playlist loading, expansion and saving on the service's worker thread, one queued intent at
 * a time, and reports each outcome as a broadcast. The static current playlist carries data
 * between requests: LOAD and EXPAND set it, while EXPAND and SAVE read it, so both of those fail
 * with an error status unless a playlist was loaded or set first. Every step records a CacheError
 * status in a volatile field and in private SharedPreferences, so other components can query
 * progress through the static readStatus helpers. A CANCEL request is seen in onStartCommand on
 * the main thread; it flags the service and cancels the active store or expander, and
 * onHandleIntent checks those marks after its work finishes.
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
public class Audio60995_PlaylistManager extends IntentService {

    /**
     * Actions of the broadcasts this service sends; every one carries CATEGORY_DEFAULT, and ERROR
     * carries EXTRA_STATUS plus a filename or playlist id when known.
     */
    public static final String PLAYLIST_SAVED = "com.privano.ruquiabsawt.Audio60995.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_NOT_LOADED = "com.privano.ruquiabsawt.Audio60995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_LOADED = "com.privano.ruquiabsawt.Audio60995.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED = "com.privano.ruquiabsawt.Audio60995.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR = "com.privano.ruquiabsawt.Audio60995.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_FILENAME is read from incoming LOAD, EXPAND and SAVE intents and echoed on broadcasts;
     * STATUS and PLAYLIST_ID are only written on outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.privano.ruquiabsawt.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.privano.ruquiabsawt.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.privano.ruquiabsawt.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Read only by EXPAND: resource ids of four string arrays passed to Resources.getStringArray,
     * defaulting to 0 when absent.
     */
    public static final String EXTRA_FILES_RES_ID = "com.privano.ruquiabsawt.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.privano.ruquiabsawt.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privano.ruquiabsawt.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.privano.ruquiabsawt.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privano.ruquiabsawt.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Incoming actions dispatched by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.privano.ruquiabsawt.Audio60995.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.privano.ruquiabsawt.Audio60995.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.privano.ruquiabsawt.Audio60995.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.privano.ruquiabsawt.Audio60995.PlaylistManager.action.CANCEL";

    /**
     * setStatus stores the status enum's name under this key, and readStatus parses it back with
     * valueOf.
     */
    private static final String PREFS_NAME = "com.privano.ruquiabsawt.Audio60995.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so a playlist set by one request is still visible to later requests and to
     * getCurrentPlaylist callers after this service instance is destroyed, for as long as the
     * process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile CacheError status = CacheError.UNKNOWN;
    private volatile PlaylistStore playlistStore;
    private volatile PlaylistExpander expander;
    /**
     * Set true only by a CANCEL request; LOAD and EXPAND handling checks it to report a cancelled
     * outcome.
     */
    private volatile boolean cancelled;

    public Audio60995_PlaylistManager() {
        super("Audio60995_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null on a stale, missing, unreadable, cancelled or failed store, and the status
     * records which one. A cancelled read leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can mark this load
        // cancelled while it runs.
        playlistStore = new PlaylistStore();
        if (playlistStore != null) {
            try {
                // The time is taken before the read, so the age is measured from when loading
                // began, not from after a slow read.
                long currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // Check the contents of the stored playlist. Ignore if associated with a recorded
                    // time that is now older than the maximum age of playlists we're prepared to use
                    // (unless, of course, we're ignoring the age of playlists altogether, indicated by
                    // a maxAgeMilliSecs number that's <=0).
                    long age = currentTime - playlistStore.timestamp;
                    // With the default one-day limit of 86,400,000 ms, a timestamp 172,800,000 ms
                    // old gives STALE, and a timestamp 5,000 ms in the future gives age -5,000,
                    // also STALE; either way the playlist stays null.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(CacheError.STALE);
                    } else {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(CacheError.FRESH);
                    }
                }
                // A file that is there but holds no playlist fails without throwing.
                if (playlistStore.isFailed()) {
                    setStatus(CacheError.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is not an error worth a stack trace; the status alone tells the
                // caller.
                setStatus(CacheError.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(CacheError.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Works from any context without this service running, since it reads only the persisted
     * value; with no key it returns UNKNOWN, and a stored name that matches no CacheError constant
     * makes valueOf throw IllegalArgumentException.
     */
    static CacheError readStatus(ContextWrapper contextWrapper) {
        CacheError status = CacheError.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                String statusName = settings.getString(PREF_STATUS, CacheError.UNKNOWN.name());
                status = CacheError.valueOf(statusName);
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio60995_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it falls through to
     * ERROR_SAVING and an error broadcast carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(CacheError.SAVING);
            playlistStore = new PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(CacheError.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                    // Returning here skips the shared failure path below, which both invalid input
                    // and an IOException reach.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(CacheError.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated before the preferences, and commit writes synchronously, so a
     * readStatus call right after this returns sees the new value.
     */
    private void setStatus(CacheError newStatus) {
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
     * The broadcast carries whatever the status field holds, so every caller sets the failure
     * status before calling this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ERROR);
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
     * These helpers read the persisted status, not the instance field, so they answer from outside
     * the service and keep reporting the last recorded state after the service stops.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == CacheError.EXPANDING;
    }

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
        // A save in progress is left to finish so the file is not cut short; a pending or running
        // load is marked cancelled instead.
        if (status != CacheError.SAVING &&
                playlistStore != null &&
                (playlistStore.isPending() || playlistStore.isRunning()))
        {
            playlistStore.state = TaskState.CANCELLED;
        }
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
                // LOADING is recorded before the filename is checked, so a bad request passes
                // briefly through LOADING before ERROR_LOADING.
                setStatus(CacheError.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default limit is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(CacheError.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation wins over success: a playlist loaded before the CANCEL arrived
                    // is dropped and never published.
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
                            // The playlist is published before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist on PLAYLIST_LOADED already see
                            // it.
                            Audio60995_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                        // It stays LOADING if the store was cancelled.
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND adds tracks from resource arrays to the playlist already held in
                // currentPlaylist.
                setStatus(CacheError.EXPANDING);
                Playlist playlist = Audio60995_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.getId();
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME); // Optional
                    // An empty filename forces no save, but a null filename with the flag set
                    // reaches savePlaylist, which rejects it and reports ERROR_SAVING after the
                    // EXPANDED broadcast.
                    final boolean saveAfterExpanding =
                            "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resources are read, so a cancel that arrived during an
                    // earlier request skips the expansion entirely.
                    if (cancelled) {
                        setStatus(CacheError.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a CANCEL arriving during the build can cancel
                            // it through onStartCommand.
                            expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The new playlist keeps the current one's id, title and
                                // description, then takes its tracks from the four arrays in
                                // order.
                                playlist = expander.withDescription(playlist.getDescription()).
                                        addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // A cancel that landed during the build discards the result, even if a
                    // playlist was produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CacheError.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(CacheError.EXPANDED);
                        // Broadcast the expanded playlist id, to allow other components to use it
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, as in LOAD, so receivers of
                            // PLAYLIST_EXPANDED read the expanded playlist.
                            Audio60995_PlaylistManager.setCurrentPlaylist(playlist);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(loadedIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, moving the status from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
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
                setStatus(CacheError.SAVING);
                // A null current playlist or missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(Audio60995_PlaylistManager.getCurrentPlaylist(),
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
        // This runs on the main thread before the intent is queued, so CANCEL takes effect while
        // an earlier request is still running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    // The store state is set directly, which the load path later reads through
                    // isCancelled.
                    playlistStore.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancel checks.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, reaching the empty CANCEL branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
