/*
 * Built by AudioCacheService for one delete with its URI and path, and called by FileDeleteTask on
 * the main thread once the deletion is done.
 */
package com.privano.audio;

/**
 * Takes a FileDeleteTask's result for one cached URI. Deleted: the item is no longer cached, goes
 * back to READY, and DELETED is broadcast. Not deleted: the item stays as it is and ERROR is
 * broadcast for the URI.
 */
final class DeleteCallback {

    private final AudioCacheService service;
    private final String fromUri;
    private final String filePath;

    DeleteCallback(AudioCacheService service, String fromUri, String filePath) {
        this.service = service;
        this.fromUri = fromUri;
        this.filePath = filePath;
    }

    void onDeleted(boolean deleted) {
        if (deleted) {
            // The cached flag is cleared before the status changes, so a listener told of READY
            // already sees the item as not cached.
            this.service.setCached(this.fromUri, false);
            this.service.setStatus(this.fromUri, CacheState.READY);
            this.service.broadcastDeleted(this.fromUri, this.filePath);
        } else {
            this.service.broadcastFileError(this.fromUri);
        }
    }
}
