/*
 * Maps FileDownloader broadcasts onto the AudioCacheService's current map, keyed by FROM_URI. Each
 * accepted event sets the item's status through the map, which tells the map's listener, and most
 * events are then passed on as service broadcasts. The map is read from service.cache on every
 * event, so events always go to whichever map is installed now.
 */
package com.privano.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Broadcast receiver to deal with progress and ending of file download service
public class AudioCacheService_FileDownloaderReceiver extends BroadcastReceiver {
    public AudioCacheService_FileDownloaderReceiver(final AudioCacheService service) {
        super();
        this.service = service;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Events for URIs not in the current map are dropped, for example after switching cache
        // files while a download was running.
        final String action = intent.getAction();
        if ("com.privano.ruquiabsawt.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            final String fromUri = intent.getStringExtra("com.privano.ruquiabsawt.extra.FROM_URI");
            // The length check rejects an empty URI before the map is searched.
            if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
                // TO_PATH is passed through unchanged and is null if the sender left it out.
                final String toPath = intent.getStringExtra("com.privano.ruquiabsawt.extra.TO_PATH");
                this.service.cache.setStatus(fromUri, CacheState.DOWNLOADING);
                this.service.broadcastDownloading(fromUri, toPath);
            }
        }
        // This test is a separate if rather than else-if; an action matches only one name, so at
        // most one branch runs either way.
        if ("com.privano.ruquiabsawt.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            final String fromUri = intent.getStringExtra("com.privano.ruquiabsawt.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
                final String toPath = intent.getStringExtra("com.privano.ruquiabsawt.extra.TO_PATH");
                // Sets the cached flag that download() checks to skip fetching this URI again.
                this.service.cache.setCached(fromUri, true);
                // The cached flag is set before the status, so a listener told of DOWNLOADED
                // already sees the item as cached.
                this.service.cache.setStatus(fromUri, CacheState.DOWNLOADED);
                // AUTOPLAY defaults to false when the downloader did not send it.
                this.service.broadcastDownloaded(fromUri, toPath, intent.getBooleanExtra("com.privano.ruquiabsawt.extra.AUTOPLAY", false));
            }
        }
        else if ("com.privano.ruquiabsawt.FileDownloader.broadcast.CANCELLED".equals(action)) {
            final String fromUri = intent.getStringExtra("com.privano.ruquiabsawt.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
                // A cancelled download only updates the item's status.
                this.service.cache.setStatus(fromUri, CacheState.CANCELLED);
            }
        }
        else if ("com.privano.ruquiabsawt.FileDownloader.broadcast.ERROR".equals(action)) {
            final String fromUri = intent.getStringExtra("com.privano.ruquiabsawt.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
                // The ERROR status is set before any broadcast. Without an error message, a
                // general error with an empty FILE extra is sent.
                this.service.cache.setStatus(fromUri, CacheState.ERROR);
                final String errorMessage = intent.getStringExtra("com.privano.ruquiabsawt.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    // The downloader's message, such as an HTTP code or exception text, becomes
                    // the file error message.
                    this.service.broadcastFileError(errorMessage);
                }
                else {
                    this.service.broadcastError();
                }
            }
        }
    }
    
    /**
     * The service whose cache and broadcasts this receiver drives.
     */
    final AudioCacheService service;
}
