package com.privano.audio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Owns the audio cache map and forwards every AudioCache call to it. Saving, loading and
 * downloading run in AudioCacheSaver, AudioCacheLoader and FileDownloader, and their results come
 * back as broadcasts. One cache file is loaded at a time.
 */
public class AudioCacheService extends Service implements AudioCache {
    
    /**
     * Empty strings, not null, mean "nothing loaded" and "nothing pending". switchCache and the
     * saver receiver test the length, so both forms count as empty.
     */
    public AudioCacheService() {

        this.loadedFile = "";
        this.pendingFile = "";

        // Create new AudioCacheMap
        this.cache = new AudioCacheMap();

    }

    /**
     * Starts AudioCacheSaver with the whole map and the target name. A second request for the name
     * already being saved is dropped. A save for a different name still starts and takes over
     * savingFile, so only the latest request's result is acted on. A null or empty name, or a null
     * cache after onDestroy, does nothing.
     */
    private void saveCache(String fileName) {

        // Validate filename
        if (fileName != null && fileName.length() > 0) {

            // Check AudioCache is active
            if (this.cache != null) {

                // If file not already being saved
                if (!fileName.equals(this.savingFile)) {

                    // Create intent
                    Intent intent = new Intent(this, AudioCacheSaver.class);

                    // Attach cache
                    intent.putExtra("com.privano.ruquiabsawt.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);

                    // Attach filename
                    intent.putExtra("com.privano.ruquiabsawt.extra.FILENAME", fileName);

                    // Set progress
                    this.saving = true;
                    // The saver receiver matches results against savingFile, and results for any
                    // other name are ignored.
                    this.savingFile = fileName;

                    // Start the service
                    this.startService(intent);

                }

            }
        }

    }

    /**
     * Starts AudioCacheLoader for the file. The map is replaced only later, when the loader
     * receiver gets LOADED for this same name. A repeat request for the file already loading is
     * dropped.
     */
    final void loadCache(String fileName) {

        // Validate filename
        if (fileName != null && fileName.length() > 0) {

            // Check AudioCache is active
            if (this.cache != null) {

                // If file not already being loaded
                if (!fileName.equals(this.loadingFile)) {

                    // Create intent
                    Intent intent = new Intent(this, AudioCacheLoader.class);

                    // Attach filename
                    intent.putExtra("com.privano.ruquiabsawt.extra.FILENAME", fileName);

                    // Set progress
                    this.loading = true;
                    // The loader receiver compares every LOADED, CANCELLED or ERROR result against
                    // this name.
                    this.loadingFile = fileName;

                    // Start the service
                    this.startService(intent);

                    // If pending file matches this one
                    if (fileName.equals(this.pendingFile)) {

                        // Clear pending field
                        this.pendingFile = "";
                    }
                }
            }
        }
    }


    /**
     * Order matters when a file is already loaded. The current map is saved first, and the new
     * file is loaded only after the saver reports SAVED, CANCELLED or ERROR. Example: with "a"
     * loaded, switchCache("b") sets pending "b" and saves "a", and once that result arrives "b" is
     * loaded. Switching to the file already loaded only drops any pending switch.
     */
    public final void switchCache(String fileName) {

        // Make sure filename is valid
        if (fileName != null && fileName.length() > 0) {

            // If loaded file is empty, the cache file won't have been loaded yet
            if (this.loadedFile == null || this.loadedFile.length() == 0) {

                // Load the cache immediately
                this.loadCache(fileName);

            // Proceed if loaded file does not equal new file
            } else if (!fileName.equals(this.loadedFile)) {

                // Set new file name as pending file
                this.pendingFile = fileName;

                // Save the current cache
                this.saveCache(this.loadedFile);

            // Otherwise, if new file name matches current one
            } else {

                // Clear pending file
                this.pendingFile = "";
            }
        }
    }

    private final Handler handler = new Handler();

    // The broadcast receivers
    private AudioCacheService_FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService_AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService_AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Tracks the save in flight. savingFile is "" while no save is running.
     */
    boolean saving;
    String savingFile;

    /**
     * loadedFile names the file whose contents are in the map. pendingFile is loaded after the
     * current save ends, and loadingFile is the load in flight.
     */
    String loadedFile;
    boolean loading;
    String pendingFile;
    String loadingFile;

    // Local cache map
    AudioCache cache;

    CacheListener listener;

    /**
     * These overrides forward to the map. When the cache is null, getters return empty values ("",
     * false, NONE, CacheItem.empty()) and setters do nothing.
     */
    @Override
    public final CacheItem getItem(String uri) {
        if (this.cache != null) {
            return this.cache.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final String getFilePath(String uri) {
        if (this.cache != null) {
            return this.cache.getFilePath(uri);
        } else {
            return "";
        }
    }

    @Override
    public final void setFilePath(String uri, String filePath) {
        if (this.cache != null) {
            this.cache.setFilePath(uri, filePath);
        }
    }

    @Override
    public final CacheState getStatus(String uri) {
        if (this.cache != null) {
            return this.cache.getStatus(uri);
        } else {
            return CacheState.NONE;
        }
    }

    @Override
    public final String getFileName(String uri) {
        if (this.cache != null) {
            return this.cache.getFileName(uri);
        } else {
            return "";
        }
    }

    @Override
    public final String generatePath(String uri) {
        if (this.cache != null) {
            return this.cache.generatePath(uri);
        } else {
            return "";
        }
    }

    @Override
    public final void setStatus(String uri, CacheState state) {
        if (this.cache != null) {
            this.cache.setStatus(uri, state);
        }
    }

    @Override
    public final String getCachePath() {
        if (this.cache != null) {
            return this.cache.getCachePath();
        } else {
            return "";
        }
    }

    @Override
    public final boolean contains(String uri) {
        if (this.cache != null) {
            return this.cache.contains(uri);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCached(String uri) {
        if (this.cache != null) {
            return this.cache.isCached(uri);
        } else {
            return false;
        }
    }

    // Sets the cached flag
    @Override
    public final void setCached(String uri, boolean cached) {
        if (this.cache != null) {
            this.cache.setCached(uri, cached);
        }
    }

    /**
     * Kept on the service only. The map's own listener is set in onCreate and replaced on load.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    // Sets a cache item save progress
    @Override
    public final void setProgress(String uri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(uri, progress);
        }
    }

    // Sets cache item save progress state
    @Override
    public final void setProgressState(String uri, int progress, CacheState state) {
        if (this.cache != null) {
            this.cache.setProgressState(uri, progress, state);
        }
    }

    //************
    //*  Events
    //***********

    final void broadcastSaved(String fromUri) {

        // Create a new intent
        Intent intent = new Intent();

        // Set action and category
        intent.setAction("com.privano.ruquiabsawt.AudioCache.broadcast.SAVED");
        // Every event carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add Extras
        intent.putExtra("com.privano.ruquiabsawt.extra.FILENAME", fromUri);

        // Send broadcast
        this.sendBroadcast(intent);

    }

    final void broadcastLoaded(String fromUri) {

        // Create a new intent
        Intent intent = new Intent();

        // Set action and category
        intent.setAction("com.privano.ruquiabsawt.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add Extras
        intent.putExtra("com.privano.ruquiabsawt.extra.FILENAME", fromUri);

        // Send broadcast
        this.sendBroadcast(intent);

    }

    final void broadcastCancelled(String fromUri) {

        // Create a new intent
        Intent intent = new Intent();

        // Set action and category
        intent.setAction("com.privano.ruquiabsawt.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add Extras
        intent.putExtra("com.privano.ruquiabsawt.extra.FILENAME", fromUri);

        // Send broadcast
        this.sendBroadcast(intent);

    }

    /**
     * Same ERROR action as the file errors, but with an empty FILE extra. Listeners can tell a
     * general error from a file-specific one by that empty value.
     */
    final void broadcastError() {

        // Create a new intent
        Intent intent = new Intent();

        // Set action and category
        intent.setAction("com.privano.ruquiabsawt.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add Extras
        intent.putExtra("com.privano.ruquiabsawt.extra.FILE", "");

        // Send broadcast
        this.sendBroadcast(intent);

    }

    final void broadcastFileError(String fromUri) {

        // Create a new intent
        Intent intent = new Intent();

        // Set action and category
        intent.setAction("com.privano.ruquiabsawt.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add Extras
        intent.putExtra("com.privano.ruquiabsawt.extra.FILE", fromUri);

        // Send broadcast
        this.sendBroadcast(intent);

    }

    /**
     * The only ERROR variant that carries ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {

        // Create a new intent
        Intent intent = new Intent();

        // Set action and category
        intent.setAction("com.privano.ruquiabsawt.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add Extras
        intent.putExtra("com.privano.ruquiabsawt.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.privano.ruquiabsawt.extra.FILE", file);

        // Send broadcast
        this.sendBroadcast(intent);

    }

    /**
     * Uses FROM_URI and TO_PATH, unlike the status and error events, which use FILE.
     */
    final void broadcastDeleted(String fromUri, String filePath) {

        // Create a new intent
        Intent intent = new Intent();

        // Set action and category
        intent.setAction("com.privano.ruquiabsawt.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add Extras
        intent.putExtra("com.privano.ruquiabsawt.extra.FROM_URI", fromUri);
        intent.putExtra("com.privano.ruquiabsawt.extra.TO_PATH", filePath);

        // Send broadcast
        this.sendBroadcast(intent);

    }


    /**
     * The status is sent as the enum name, so receivers can rebuild it with CacheState.valueOf. A
     * null status throws here.
     */
    final void broadcastStatusChange(String fromUri, CacheState newStatus) {

        // Create a new intent
        Intent intent = new Intent();

        // Set action and category
        intent.setAction("com.privano.ruquiabsawt.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add Extras
        intent.putExtra("com.privano.ruquiabsawt.extra.STATUS", newStatus.name());
        intent.putExtra("com.privano.ruquiabsawt.extra.FILE", fromUri);

        // Send broadcast
        this.sendBroadcast(intent);

    }

    /**
     * Carries the same extras as ALREADY_IN_CACHE, so a listener can treat both as "ready at
     * TO_PATH" and honor AUTOPLAY.
     */
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {

        // Create a new intent
        Intent intent = new Intent();

        // Set action and category
        intent.setAction("com.privano.ruquiabsawt.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add Extras
        intent.putExtra("com.privano.ruquiabsawt.extra.FROM_URI", fromUri);
        intent.putExtra("com.privano.ruquiabsawt.extra.TO_PATH", toPath);
        intent.putExtra("com.privano.ruquiabsawt.extra.AUTOPLAY", autoplay);

        // Send broadcast
        this.sendBroadcast(intent);

    }

    final void broadcastDownloading(String fromUri, String toPath) {

        // Create a new intent
        Intent intent = new Intent();

        // Set action and category
        intent.setAction("com.privano.ruquiabsawt.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add Extras
        intent.putExtra("com.privano.ruquiabsawt.extra.FROM_URI", fromUri);
        intent.putExtra("com.privano.ruquiabsawt.extra.TO_PATH", toPath);

        // Send broadcast
        this.sendBroadcast(intent);

    }

    final void broadcastAlreadyInCache(String fromUri, String toPath, boolean autoplay) {

        // Create a new intent
        Intent intent = new Intent();

        // Set action and category
        intent.setAction("com.privano.ruquiabsawt.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add Extras
        intent.putExtra("com.privano.ruquiabsawt.extra.FROM_URI", fromUri);
        intent.putExtra("com.privano.ruquiabsawt.extra.TO_PATH", toPath);
        intent.putExtra("com.privano.ruquiabsawt.extra.AUTOPLAY", autoplay);

        // Send broadcast
        this.sendBroadcast(intent);

    }

    /**
     * Returns true when the file is already present or a download was queued. Returns false when
     * the cache is null, the URI is empty, or CacheSettings has storage disabled. Without
     * overwrite, an entry whose file has gone from disk falls through to a fresh download.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {

        // Check cache exists and that fromUri is valid
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {

            // New file details
            String toPath;

            // If we don't overwrite existing files
            if (!overwrite) {

                // Check if already in cache
                if (this.cache.isCached(fromUri)) {

                    // Get the file path so we can check if it exists physically
                    toPath = this.cache.getFilePath(fromUri);
                    // The cached flag alone is not relied on; the file must still exist on disk.
                    boolean exists = (new File(toPath)).exists();

                    // If exists, return true and broadcast already in cache
                    if (exists) {

                        // Set ready status
                        this.cache.setStatus(fromUri, CacheState.READY);

                        // Broadcast already in cache
                        this.broadcastAlreadyInCache(fromUri, toPath, autoplay);

                        // Return true
                        return true;
                    }
                }
            }

            // Check if storage access allowed by settings
            if (CacheSettings.isStorageEnabled()) {

                // Set status on file
                this.cache.setStatus(fromUri, CacheState.QUEUED);

                // Ensure that the directories exist before passing to service
                (new File(this.cache.getCachePath())).mkdirs();

                // Generate download path and set on item
                toPath = this.cache.generatePath(fromUri);
                // The path is stored on the item before the intent is built, because TO_PATH is
                // read back from the map.
                this.cache.setFilePath(fromUri, toPath);

                // Create new intent object
                Intent intent = new Intent(this, FileDownloader.class);

                // Add from URI
                intent.putExtra("com.privano.ruquiabsawt.extra.FROM_URI", fromUri);

                // Add to path
                intent.putExtra("com.privano.ruquiabsawt.extra.TO_PATH", this.cache.getFilePath(fromUri));

                // Add header mime type accept to audio
                intent.putExtra("com.privano.ruquiabsawt.extra.ACCEPT_HEADER", "audio/*");

                // Add autoplay
                intent.putExtra("com.privano.ruquiabsawt.extra.AUTOPLAY", autoplay);

                // Add don't overwrite
                intent.putExtra("com.privano.ruquiabsawt.extra.OVERWRITE", false);

                // Tells the downloader to refuse text/html responses, so an HTML page served in
                // place of audio is not kept as the file.
                ArrayList<String> unacceptable_mime_types = new ArrayList<String>();
                unacceptable_mime_types.add("text/html");

                // Add unacceptable mime type to intent
                intent.putStringArrayListExtra("com.privano.ruquiabsawt.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);

                // Start service
                this.startService(intent);

                // True here means queued, not finished. The result arrives through
                // FileDownloaderReceiver.
                return true;

            }


        }

        return false;

    }

    /**
     * Only a DOWNLOADING item gets a CANCEL intent; QUEUED and other states are left unchanged.
     * The item becomes CANCELLED only when the downloader reports it.
     */
    public final void cancelDownload(String fromUri) {

        if (this.cache != null && fromUri != null && fromUri.length() > 0) {

            // Get the current status flag
            CacheState status = this.cache.getStatus(fromUri);

            // Nothing to do for queued items
            if (status == CacheState.QUEUED) {

            // If already downloading, send cancel to downloader
            } else if (status == CacheState.DOWNLOADING) {

                // Create intent of cancel
                Intent intent = new Intent("com.privano.ruquiabsawt.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);

                // Add from URI
                intent.putExtra("com.privano.ruquiabsawt.extra.FROM_URI", fromUri);

                // Start service with action pass in
                this.startService(intent);

            }

        }

    }

    /**
     * Returns true as soon as storage is enabled and the entry is cached, before any deletion has
     * run. The file itself is deleted on FileDeleteTask and reported through DeleteCallback. A
     * file already gone is marked uncached and READY at once. An empty path returns true and
     * changes nothing.
     */
    public final boolean deleteCachedFile(String fromUri) {

        boolean success = false;

        // Check cache exists and that URI is valid
        if (this.cache != null && fromUri  != null && fromUri.length() > 0) {

            // Check if storage access allowed by settings and that file is in cache map
            if (CacheSettings.isStorageEnabled() && this.cache.isCached(fromUri)) {
                success = true;

                // Try to delete the actual file
                String filePath = this.cache.getFilePath(fromUri);

                // Check file path is valid
                if (filePath != null && filePath.length() > 0) {
                    // Make sure that file still exists on device
                    if ((new File(filePath)).exists()) {

                        // Run file delete task, passing callback to wait for result
                        new FileDeleteTask(new DeleteCallback(this, fromUri, filePath)).execute(filePath);

                    } else {

                        // Set cached false
                        this.setCached(fromUri, false);

                        // Set state back to READY
                        this.setStatus(fromUri, CacheState.READY);

                    }

                }

            }

        }

        return success;

    }
    
    // Registers a receiver that only takes broadcasts sent from within this app
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists only from API 33; earlier versions take no flag.
        if (Build.VERSION.SDK_INT >= 33) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this service.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * The map made in the constructor is kept. Only a null map or the shared EMPTY instance is
     * replaced, so the listener is never attached to EMPTY. Each receiver is created only while
     * null, so a repeated onCreate does not register it twice.
     */
    @Override
    public void onCreate() {

        // Instantiates cache map if not created already or if it is the empty map
        if (this.cache == null || cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }

        // Create listener for AudioCacheMap to attach to Service to bubble up events
        this.cache.setListener(new ServiceCacheListener(this));

        // Create the downloader broadcast receiver
        if (this.downloaderReceiver == null) {

            // Create DOWNLOADED filter
            IntentFilter filter = new IntentFilter("com.privano.ruquiabsawt.FileDownloader.broadcast.DOWNLOADED");

            // Add DOWNLOADING filter
            filter.addAction("com.privano.ruquiabsawt.FileDownloader.broadcast.DOWNLOADING");

            // Add CANCELLED filter
            filter.addAction("com.privano.ruquiabsawt.FileDownloader.broadcast.CANCELLED");

            // Add ERROR filter
            filter.addAction("com.privano.ruquiabsawt.FileDownloader.broadcast.ERROR");

            // Add category default
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create new receiver
            this.downloaderReceiver = new AudioCacheService_FileDownloaderReceiver(this);

            // Register receiver on FileDownloader broadcast
            if (this.downloaderReceiver != null) {
                this.registerAppReceiver(this.downloaderReceiver, filter);
            }

        }

        // Create the audio saver broadcast receiver
        if (this.saverReceiver == null) {

            // Create SAVED filter
            IntentFilter filter = new IntentFilter("com.privano.ruquiabsawt.AudioCacheSaver.broadcast.SAVED");

            // Add CANCELLED filter
            filter.addAction("com.privano.ruquiabsawt.AudioCacheSaver.broadcast.CANCELLED");

            // Add ERROR filter
            filter.addAction("com.privano.ruquiabsawt.AudioCacheSaver.broadcast.ERROR");

            // Add category default
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create new receiver
            this.saverReceiver = new AudioCacheService_AudioCacheSaverReceiver(this);

            // Register receiver on AudioCacheSaver broadcast
            if (this.saverReceiver != null) {
                this.registerAppReceiver(this.saverReceiver, filter);

                // Finish setting initial state
                this.saving = false;
                this.savingFile = "";
            }

        }

        // Create the audio loader broadcast receiver
        if (this.loaderReceiver == null) {

            // Create LOADED filter
            IntentFilter filter = new IntentFilter("com.privano.ruquiabsawt.AudioCacheLoader.broadcast.LOADED");

            // Add CANCELLED filter
            filter.addAction("com.privano.ruquiabsawt.AudioCacheLoader.broadcast.CANCELLED");

            // Add ERROR filter
            filter.addAction("com.privano.ruquiabsawt.AudioCacheLoader.broadcast.ERROR");

            // Add category default
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create new receiver
            this.loaderReceiver = new AudioCacheService_AudioCacheLoaderReceiver(this);

            // Register receiver on AudioCacheLoader broadcast
            if (this.loaderReceiver != null) {
                this.registerAppReceiver(this.loaderReceiver, filter);

                // Finish setting initial state
                this.loading = false;
                this.loadingFile = "";
            }

        }

    }

    /**
     * Receivers are removed first, then the loaded map is saved, then the map is detached and
     * dropped. savingFile is reset before the save, so the duplicate check cannot skip this final
     * save. Because the saver receiver is already unregistered, its result is not handled here.
     */
    @Override
    public void onDestroy() {

        // Remove downloader broadcast receiver
        if (this.downloaderReceiver != null) {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        // Remove saver broadcast receiver
        if (this.saverReceiver != null) {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;

            // Clean up cache fields
            this.saving = false;
            this.savingFile = "";
        }

        // Remove loader broadcast receiver
        if (this.loaderReceiver != null) {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;

            // Clean up cache fields
            this.loading = false;
            this.loadingFile = "";
        }

        // Save the cache
        this.saveCache(this.loadedFile);

        // Remove cache listener
        if (this.cache != null) {
            // Detached so the map no longer calls back into a destroyed service. The saver intent
            // already holds the map.
            this.cache.setListener(null);
        }

        // Destroy the cache map
        this.cache = null;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start intent carries one of the AudioCache actions. Unrecognized actions do
        // nothing.
        String action = intent.getAction();

        // Start Action
        if (action.equals("com.privano.ruquiabsawt.AudioCache.action.START")) {
            // Nothing to do, the service is started
        } else if (action.equals("com.privano.ruquiabsawt.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.privano.ruquiabsawt.extra.FILENAME");
            // The default cache file when the intent names none, shared by SAVE_CACHE and
            // LOAD_CACHE.
            if (fileName == null || fileName.length() == 0) fileName = "com.privano.ruquiabsawt_cache.dat";
            this.saveCache(fileName);

        } else if (action.equals("com.privano.ruquiabsawt.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.privano.ruquiabsawt.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) fileName = "com.privano.ruquiabsawt_cache.dat";
            this.loadCache(fileName);
        } else if (action.equals("com.privano.ruquiabsawt.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.privano.ruquiabsawt.AudioCache.action.DOWNLOAD")) {
            // Download Action
            String fromUri = intent.getStringExtra("com.privano.ruquiabsawt.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.privano.ruquiabsawt.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.privano.ruquiabsawt.extra.AUTOPLAY", false);
            this.download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.privano.ruquiabsawt.AudioCache.action.DELETE")) {
            // Delete Action
            String fromUri = intent.getStringExtra("com.privano.ruquiabsawt.extra.FROM_URI");
            this.deleteCachedFile(fromUri);
        }

        // The service is not restarted after being killed, and in-flight save, load or download
        // state is not recovered.
        return START_NOT_STICKY;
    }
}
