/*
 * Syncs cache records with the activity's playlist off the UI thread and asks the list adapter to
 * redraw when anything changed. If the audio service is bound, stale cached flags are reset,
 * records marked playing or streaming for items other than the current one are stopped, and queued
 * remote items are downloaded when auto-cache is on. The current item is marked streaming, playing
 * or paused. If the audio service is not bound, only the cached flags are checked. Cancellation is
 * checked on each loop pass, and a cancelled task does not redraw.
 */
package com.privano.audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateSyncTaskAlt extends AsyncTask {
    /**
     * The caller assigns this before execute, and doInBackground reads it without a null check.
     */
    Audio61001 audio;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        int i = 0;
        boolean changed = false;
        // If either the playlist or the cache service is missing, false is returned and the
        // adapter is not notified.
        if (this.audio.playlist != null && this.audio.cacheService != null) {
            boolean keepCompleted = CacheSettings.isOfflineMode();
            boolean autoCache = CacheSettings.isAutoCacheEnabled();
            if (this.audio.audioService != null) {
                boolean samePlaylist = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
                // currentItem only has an effect together with samePlaylist, which both later
                // checks also test.
                AudioItem currentItem = samePlaylist ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.audio.playlist.size();
                while (i < count && !isCancelled()) {
                    AudioItem item = this.audio.playlist.getItem(i);
                    if (item != null) {
                        String itemKey = item.getUri();
                        boolean match = AudioItem.isSame(item, currentItem);
                        if (this.audio.cacheService.contains(itemKey)) {
                            CacheItem knownCache = this.audio.cacheService.getItem(itemKey);
                            // A cached flag survives only in offline mode with the file still
                            // present. For example, with offline mode off every cached record here
                            // is reset.
                            if (knownCache.isCached() && !(keepCompleted && this.audio.cacheFileExists(itemKey))) {
                                this.audio.cacheService.setCached(itemKey, false);
                                changed = true;
                            }
                            CacheState state = knownCache.getState();
                            // When autoCache is on, queued items skip the stop check and go to
                            // the download branch instead.
                            if (!autoCache || state != CacheState.QUEUED) {
                                // The record is stopped unless it is the service's current item
                                // within this same playlist.
                                if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !match)) {
                                    this.audio.cacheService.setStatus(itemKey, CacheState.STOPPED);
                                    changed = true;
                                }
                            } else if (item.isDownloadable() && !item.getSource().isLocal()) {
                                this.audio.cacheService.download(item.getUri(), false, false);
                            }
                        }
                        // This runs whether or not the cache service already has a record for this
                        // key.
                        if (samePlaylist && match) {
                            if (this.audio.audioService.isPlaying()) {
                                // If the service is neither playing nor paused, the current item's
                                // status is left unchanged.
                                if (this.audio.audioService.isStreaming()) {
                                    this.audio.cacheService.setStatus(itemKey, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.audio.cacheService.setStatus(itemKey, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.audio.audioService.isPaused()) {
                                this.audio.cacheService.setStatus(itemKey, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                    i++;
                }
            } else {
                int size = this.audio.playlist.size();
                while (i < size && !isCancelled()) {
                    AudioItem item = this.audio.playlist.getItem(i);
                    if (item != null) {
                        String itemKey = item.getUri();
                        // This is the same stale-cache test as the bound branch, in the form
                        // not-offline or file-missing.
                        if (this.audio.cacheService.contains(itemKey) && this.audio.cacheService.getItem(itemKey).isCached() && (!keepCompleted || !this.audio.cacheFileExists(itemKey))) {
                            this.audio.cacheService.setCached(itemKey, false);
                            changed = true;
                        }
                    }
                    i++;
                }
            }
            return new Boolean(changed);
        } else {
            return new Boolean(false);
        }
    }

    @Override
    protected final void onPostExecute(Object value) {
        Boolean result = (Boolean) value;
        // A pass that changed nothing causes no redraw.
        if (!isCancelled() && result.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) this.audio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
