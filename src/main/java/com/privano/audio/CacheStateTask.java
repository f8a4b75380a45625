/*
 * Brings each playlist item's entry in the audio cache service in line with the playback service
 * off the UI thread, then refreshes the list if anything was written. doInBackground clears cached
 * flags, requests downloads for queued items when auto-cache is on, and resets stale PLAYING or
 * STREAMING entries to STOPPED. The song currently loaded gets STREAMING, PLAYING or PAUSED from
 * the player state. onPostExecute calls notifyDataSetChanged only for a true result on an
 * uncancelled task.
 */
package com.privano.audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateTask extends AsyncTask {
    
    /**
     * Must be assigned before the task executes; both callbacks dereference it without a null
     * check.
     */
    Audio60990 activity;
    
    /**
     * @see android.os.AsyncTask#doInBackground(Object[])
     */
    @Override
    protected Boolean doInBackground(Object... arg0) {
        boolean changed = false;

        if (activity.playlist != null && activity.audioCacheService != null) {
            final boolean erasableCache = CacheSettings.isOfflineMode(); 
            final boolean autoCache = CacheSettings.isAutoCacheEnabled();
            String songId;
            AudioItem item;
            if (activity.audioService != null) {
                // Only when the service holds this same playlist can an item count as the song
                // currently loaded.
                boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(
                        activity.audioService.getPlaylist());
                // For another playlist, AudioItem.empty() is used as current, and the
                // isCurrentPlaylist checks below keep every item from being treated as current.
                AudioItem current = isCurrentPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                
                final int size = activity.playlist.size();
                for (int i = 0; i < size; i++) {
                    // Checked once per item, so writes made before cancellation stay applied while
                    // the list refresh is skipped.
                    if (this.isCancelled()) break;
                    item = activity.playlist.getItem(i);
                    if (item != null) {
                        songId = item.getUri();
                        final boolean currentCachedSong = AudioItem.isSame(item, current);
                        if (activity.audioCacheService.contains(songId)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(songId);
                            if (cacheItem.isCached()) {
                                // A cached entry keeps its flag only when offline mode is on and
                                // the activity reports the song downloaded. Example: with offline
                                // mode off, every cached flag found is cleared and changed becomes
                                // true.
                                if (!(erasableCache && activity.isDownloaded(songId))) {
                                    activity.audioCacheService.setCached(songId, false);
                                    changed = true;
                                }
                            }
                            CacheState cs = cacheItem.getState();
                            // A QUEUED entry requests a download only when auto-cache is on and
                            // the item is downloadable and not local.
                            if (autoCache && cs == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.getSource().isLocal()) {
                                    activity.audioCacheService.download(item.getUri(), false, false);
                                }
                            } else if ((cs == CacheState.PLAYING || cs == CacheState.STREAMING) && !(isCurrentPlaylist && currentCachedSong)) {
                                activity.audioCacheService.setStatus(songId, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Runs whether or not the song has a cache entry, and the status is
                        // written on every run even if unchanged, so a playing or paused current
                        // song always triggers a list refresh.
                        if (isCurrentPlaylist && currentCachedSong) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(songId, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.audioCacheService.setStatus(songId, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(songId, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a playback service, only cached flags are reconciled; no statuses change
                // and no downloads start.
                int playlistSize = activity.playlist.size();
                for (int i = 0; i < playlistSize; i++) {
                    if (this.isCancelled()) break;
                    item = activity.playlist.getItem(i);
                    if (item != null) {
                        songId = item.getUri();
                        if (activity.audioCacheService.contains(songId)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(songId);
                            if (cacheItem.isCached()) {
                                if (!(erasableCache && activity.isDownloaded(songId))) {
                                    activity.audioCacheService.setCached(songId, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            if (activity.playlist != null) {
                final AudioCacheService acs = activity.audioCacheService;
            }
        }
        
        return new Boolean(changed);

    }

    @Override
    protected void onCancelled() {

    }
    
    /**
     * Update the attached views
     * @see android.os.AsyncTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(Object result) {
        if (!this.isCancelled()) {
            if (((Boolean) result).booleanValue()) {
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    // Refresh the list adapter
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
