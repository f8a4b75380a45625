/*
 * Brings each playlist item's cache entry in line with the cache settings and the player state on
 * a background thread. Afterwards it refreshes the list on the UI thread, but only if anything
 * changed. doInBackground reads the playlist and both services from the shared ctx activity, which
 * must be assigned before execute. It clears cached flags, re-queues queued downloads, and stops
 * stale PLAYING/STREAMING entries, so that only the player's current item shows a live state. The
 * Boolean it returns tells onPostExecute whether to call notifyDataSetChanged.
 */
package com.privano.audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * AsyncTask for refreshing cache and playback indicators in the audio list.
 */
final class CacheRefreshTask extends AsyncTask {
    /**
     * Activity that supplies the playlist and both services; the creator assigns it before
     * starting the task.
     */
    Audio60990 ctx;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Without a playlist or a cache service nothing is touched and the task reports no change.
        if (ctx.playlist != null && ctx.audioCacheService != null) {
            boolean deleteOnComplete = CacheSettings.isOfflineMode();
            boolean requeueDownloads = CacheSettings.isAutoCacheEnabled();
            if (ctx.audioService != null) {
                // Player state is applied only when the service holds this same playlist;
                // otherwise currentItem is the empty item, which no list item matches.
                boolean playlistMatches = ctx.playlist.isSamePlaylist(ctx.audioService.getPlaylist());
                AudioItem currentItem = playlistMatches
                        ? ctx.audioService.getCurrentItem()
                        : AudioItem.empty();
                boolean playlistModified = false;
                int count = ctx.playlist.size();
                // Cancellation is checked on each iteration, so a cancelled refresh stops between
                // items.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = ctx.playlist.getItem(i);
                    if (item != null) {
                        String filePath = item.getUri();
                        boolean isCurrentItem = AudioItem.isSame(item, currentItem);
                        if (ctx.audioCacheService.contains(filePath)) {
                            CacheItem cacheItem = ctx.audioCacheService.getItem(filePath);
                            // Clear the cached flag unless the file is still in use
                            if (cacheItem.isCached() && (!deleteOnComplete || !ctx.isDownloaded(filePath))) {
                                // With deleteOnComplete off, the flag is cleared even for a file
                                // in use; isDownloaded is consulted only when it is on.
                                ctx.audioCacheService.setCached(filePath, false);
                                playlistModified = true;
                            }
                            // The state comes from cacheItem, which was fetched before setCached,
                            // so the branches below see the state as it was when this item was
                            // reached.
                            CacheState cacheState = cacheItem.getState();
                            // Re-queue pending downloads when requeueDownloads is enabled
                            if (requeueDownloads && cacheState == CacheState.QUEUED) {
                                // Local or non-downloadable items stay queued, and no download
                                // request is made for them.
                                if (item.isDownloadable() && !item.getSource().isLocal()) {
                                    ctx.audioCacheService.download(item.getUri(), false, false);
                                }
                            }
                            // Indicate stopped state if not current item
                            else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                // Example: if the player moved from item 2 to item 3, item 2 still
                                // marked PLAYING becomes STOPPED here, and item 3 gets its live
                                // state in the block below.
                                if (!playlistMatches || !isCurrentItem) {
                                    ctx.audioCacheService.setStatus(filePath, CacheState.STOPPED);
                                    playlistModified = true;
                                }
                            }
                        }
                        // This runs after the stale-state reset, so the current item ends with
                        // STREAMING or PLAYING while playing, or PAUSED when paused; a stopped
                        // player leaves its status unchanged.
                        if (playlistMatches && isCurrentItem) {
                            if (ctx.audioService.isPlaying()) {
                                if (ctx.audioService.isStreaming()) {
                                    ctx.audioCacheService.setStatus(filePath, CacheState.STREAMING);
                                    playlistModified = true;
                                } else {
                                    ctx.audioCacheService.setStatus(filePath, CacheState.PLAYING);
                                    playlistModified = true;
                                }
                            } else if (ctx.audioService.isPaused()) {
                                ctx.audioCacheService.setStatus(filePath, CacheState.PAUSED);
                                playlistModified = true;
                            }
                        }
                    }
                }
                // The result is boxed because the raw AsyncTask passes it to onPostExecute as an
                // Object, where it is unboxed again.
                return new Boolean(playlistModified);
            }
            // No audioService
            boolean playlistModified = false;
            // Without a player service no item can be current, so this loop only clears cached
            // flags and leaves playback states as they are.
            int count = ctx.playlist.size();
            for (int i = 0; i < count && !isCancelled(); ++i) {
                AudioItem item = ctx.playlist.getItem(i);
                if (item != null) {
                    String filePath = item.getUri();
                    // Clear the cached flag unless the file is still in use
                    if (ctx.audioCacheService.contains(filePath)
                            && ctx.audioCacheService.getItem(filePath).isCached()
                            && (!deleteOnComplete || !ctx.isDownloaded(filePath))) {
                        ctx.audioCacheService.setCached(filePath, false);
                        playlistModified = true;
                    }
                }
            }
            return new Boolean(playlistModified);
        }
        return new Boolean(false);
    }

    @Override
    protected final void onPostExecute(Object param) {
        // A cancelled task skips the refresh even if it already changed some cache entries.
        if (!isCancelled()) {
            boolean modified = ((Boolean) param).booleanValue();
            if (modified) {
                // Cache indicators changed, refresh view so new status takes effect
                BaseAdapter adapter = (BaseAdapter) ctx.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
