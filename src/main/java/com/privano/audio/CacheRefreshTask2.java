/*
 * Runs in the background to bring each playlist item's cache entry in line with the cache settings
 * and the player, then tells the list adapter to redraw if anything changed. The activity field is
 * assigned after construction and must be set before execute, because doInBackground reads it.
 * With a bound audio service, stale cached flags are cleared, queued items may be downloaded,
 * stale playing or streaming states become STOPPED and the current item takes the player's state.
 * Without one, only cached flags are cleared.
 */
package com.privano.audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask2 extends AsyncTask {

    Audio60998 activity;

    CacheRefreshTask2() {
    }

    // Brings the cache states in line with the playlist and the player; returns whether anything changed.
    @Override
    protected Object doInBackground(Object[] params) {
        boolean changed;
        // With no playlist or no cache service nothing is touched and false is returned.
        if (activity.playlist != null && activity.audioCacheService != null) {
            boolean keepCache = CacheSettings.isOfflineMode();
            boolean autoDownload = CacheSettings.isAutoCacheEnabled();
            if (activity.audioService != null) {
                boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service holds another playlist, AudioItem.empty() is compared instead,
                // and isCurrent only counts together with samePlaylist below.
                AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                changed = false;
                // isCancelled is checked before each item, so a cancel stops the loop between
                // items.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String uri = audioItem.getUri();
                        boolean isCurrent = AudioItem.isSame(audioItem, currentItem);
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A cached flag survives only when offline mode is on and the activity
                            // also reports the URI as cached; with offline mode off, every cached
                            // entry is set to uncached.
                            if (cacheItem.isCached() && !(keepCache && activity.isCached(uri))) {
                                activity.audioCacheService.setCached(uri, false);
                                changed = true;
                            }
                            CacheState cacheState = cacheItem.getState();
                            // A queued item is downloaded only when auto-cache is on, the item is
                            // downloadable and its source is not local.
                            if (autoDownload && cacheState == CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.getSource().isLocal())
                                    activity.audioCacheService.download(audioItem.getUri(), false, false);
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's state is written whether or not it had a cache entry,
                        // and changed is set each time, so a playing list redraws on every run.
                        if (samePlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                int count = activity.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String uri = audioItem.getUri();
                        if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).isCached() && !(keepCache && activity.isCached(uri))) {
                            activity.audioCacheService.setCached(uri, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            changed = false;
        }
        return new Boolean(changed);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
        // Runs on the main thread; a task cancelled after doInBackground finished skips the
        // redraw.
        boolean changed = ((Boolean)result).booleanValue();
        if (!isCancelled() && changed) {
            BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
            if (listAdapter != null)
                listAdapter.notifyDataSetChanged();
        }
    }
}
