/*
 * Applies the AudioCacheLoader's LOADED, CANCELLED and ERROR broadcasts to the owning
 * AudioCacheService by writing its fields directly. The service's loadingFile names the request in
 * flight, and each outcome ends that request by clearing loading and loadingFile. A LOADED result
 * also sets loadedFile, installs the new map, and drops pendingFile when it names the same file.
 */
package com.privano.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Broadcast receiver to deal with results of the cache loader service
public class AudioCacheService_AudioCacheLoaderReceiver extends BroadcastReceiver {
    public AudioCacheService_AudioCacheLoaderReceiver(final AudioCacheService service) {
        super();
        this.service = service;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Only the result for the file currently loading is applied. A late result from an earlier
        // request is ignored.
        final String action = intent.getAction();
        if ("com.privano.ruquiabsawt.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            final String fileName = intent.getStringExtra("com.privano.ruquiabsawt.extra.FILENAME");
            // The null check comes first, so a result with no FILENAME extra never matches and is
            // dropped.
            if (fileName != null && fileName.equals(this.service.loadingFile)) {
                this.service.loadedFile = fileName;
                // The loaded map replaces the current one wholesale, including any unsaved
                // changes.
                this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.privano.ruquiabsawt.extra.AUDIO_CACHE");
                // Clearing it here keeps the saver receiver from starting a second load of a file
                // that is already in place.
                if (fileName.equals(this.service.pendingFile)) {
                    this.service.pendingFile = "";
                }
                // The new map gets a CacheLoadedCallback as its listener.
                this.service.cache.setListener(new CacheLoadedCallback(this));
                this.service.broadcastLoaded(fileName);
                // Cleared after the broadcast, so listeners receive LOADED while loadingFile still
                // names the file.
                this.service.loading = false;
                this.service.loadingFile = "";
            }
        }
        else if ("com.privano.ruquiabsawt.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            final String fileName = intent.getStringExtra("com.privano.ruquiabsawt.extra.FILENAME");
            if (fileName != null && fileName.equals(this.service.loadingFile)) {
                this.service.broadcastCancelled(fileName);
                this.service.loading = false;
                this.service.loadingFile = "";
            }
        }
        else if ("com.privano.ruquiabsawt.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            final String fileName = intent.getStringExtra("com.privano.ruquiabsawt.extra.FILENAME");
            if (fileName != null && fileName.equals(this.service.loadingFile)) {
                // Unlike the cancel, the error broadcast is given no file name.
                this.service.broadcastError();
                this.service.loading = false;
                this.service.loadingFile = "";
            }
        }
    }
    
    /**
     * Package-private so that CacheLoadedCallback can reach the service through this receiver.
     */
    final AudioCacheService service;
}
