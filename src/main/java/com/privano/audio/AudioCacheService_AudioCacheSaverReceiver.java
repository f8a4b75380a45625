/*
 * Handles the AudioCacheSaver's answers for the owning AudioCacheService, whose savingFile names
 * the save in flight. Each accepted answer is rebroadcast and clears saving and savingFile. It
 * then starts the load of pendingFile, the file that a switch was holding back until the save
 * finished.
 */
package com.privano.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Broadcast receiver to deal with results of the cache saver service
public class AudioCacheService_AudioCacheSaverReceiver extends BroadcastReceiver {
    public AudioCacheService_AudioCacheSaverReceiver(final AudioCacheService service) {
        super();
        this.service = service;
    }
    
    /**
     * SAVED, CANCELLED and ERROR all free the save slot and let a pending switch proceed. A failed
     * save therefore still loads the next file, and its map replaces the unsaved one.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.privano.ruquiabsawt.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            final String fileName = intent.getStringExtra("com.privano.ruquiabsawt.extra.FILENAME");
            // A result for any name other than savingFile is ignored.
            if (fileName != null && fileName.equals(this.service.savingFile)) {
                // Listeners are told SAVED while savingFile still names the file; the fields are
                // cleared only afterwards.
                this.service.broadcastSaved(fileName);
                // The save slot is freed before the pending load begins, so the service is no
                // longer marked as saving while it loads.
                this.service.saving = false;
                this.service.savingFile = "";
                // A null and an empty pendingFile both mean no switch is waiting.
                if (this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
                    this.service.loadCache(this.service.pendingFile);
                    // loadCache clears a matching pendingFile itself. This also clears it when
                    // loadCache skipped because that file was already loading.
                    this.service.pendingFile = "";
                }
            }
        }
        else if ("com.privano.ruquiabsawt.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            final String fileName = intent.getStringExtra("com.privano.ruquiabsawt.extra.FILENAME");
            if (fileName != null && fileName.equals(this.service.savingFile)) {
                // Same steps as SAVED, with the cancel rebroadcast in place of SAVED.
                this.service.broadcastCancelled(fileName);
                this.service.saving = false;
                this.service.savingFile = "";
                if (this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
                    this.service.loadCache(this.service.pendingFile);
                    this.service.pendingFile = "";
                }
            }
        }
        else if ("com.privano.ruquiabsawt.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            final String fileName = intent.getStringExtra("com.privano.ruquiabsawt.extra.FILENAME");
            if (fileName != null && fileName.equals(this.service.savingFile)) {
                // broadcastError takes no name, so listeners learn of the failure but not which
                // file it was.
                this.service.broadcastError();
                this.service.saving = false;
                this.service.savingFile = "";
                if (this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
                    this.service.loadCache(this.service.pendingFile);
                    this.service.pendingFile = "";
                }
            }
        }
    }
    
    /**
     * The service whose fields this receiver reads and resets; it is set once in the constructor.
     */
    final AudioCacheService service;
}
