/*
 * Runs the same background cache reconciliation for an Audio60995 activity, using its cacheService
 * and isCached. doInBackground walks the playlist and compares each cache entry with the audio
 * service's current playlist, current track and play state. It returns a Boolean that
 * onPostExecute uses on the UI thread to decide whether to call notifyDataSetChanged. The activity
 * field must be set by the caller before execute.
 */
package com.privano.audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

final class CacheSyncTask2 extends AsyncTask {
    /**
     * Owned by the caller; the background pass reads and writes the activity's playlist,
     * cacheService and audioService through it.
     */
    Audio60995 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        // Remains false when the early-out branch is taken, so no list refresh follows.
        boolean changed = false;
        // A null playlist or cache service ends the pass without any cache calls.
        if (activity.playlist == null || activity.cacheService == null) {
            if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }
        } else if (activity.audioService != null) {
            boolean offlineMode = CacheSettings.isOfflineMode();
            boolean autoCache = CacheSettings.isAutoCacheEnabled();
            // Whether the service is playing this playlist decides if any track may keep or
            // receive a playing, streaming or paused state.
            boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            // The empty item stands in when the service plays a different playlist; isCurrentTrack
            // is then only used alongside a false isCurrentPlaylist.
            AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

            int sz = activity.playlist.size();
            boolean stateChanged = false;
            // The loop checks cancellation before each track, so cancelling mid-pass leaves later
            // tracks untouched.
            for (int i = 0; (i < sz) && !isCancelled(); i++) {
                AudioItem item = activity.playlist.getItem(i);
                if (item != null) {
                    String trackId = item.getUri();
                    boolean isCurrentTrack = AudioItem.isSame(item, currentItem);
                    // Tracks missing from the cache service still fall through to the playback
                    // mark below.
                    if (!activity.cacheService.contains(trackId)) {
                        // nothing
                    } else {
                        CacheItem cacheItem = activity.cacheService.getItem(trackId);
                        // Clears the cached flag unless offline mode is on and the file is cached
                        // for this track.
                        if (cacheItem.isCached() && !(offlineMode && activity.isCached(trackId))) {
                            activity.cacheService.setCached(trackId, false);
                            stateChanged = true;
                        }

                        CacheState state = cacheItem.getState();

                        // Example: autoCache off and a track in STREAMING that is not the
                        // service's current track gives STOPPED. With autoCache on and state
                        // QUEUED, the else branch may queue a download instead.
                        if (!autoCache || state != CacheState.QUEUED) {
                            if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
                                if (!isCurrentPlaylist || !isCurrentTrack) {
                                    activity.cacheService.setStatus(trackId, CacheState.STOPPED);
                                    stateChanged = true;
                                }
                            }
                        }
                        else
                        if (item.isDownloadable() && !item.getSource().isLocal())   {
                            // The download is queued for remote downloadable items only, and it
                            // does not set stateChanged by itself.
                            activity.cacheService.download(item.getUri(), false, false);
                        }
                    }

                    // Mark the playback state of the current track
                    if (isCurrentPlaylist && isCurrentTrack) {
                        // The current track is marked STREAMING or PLAYING while playing and
                        // PAUSED while paused; a stopped service leaves its state unchanged.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(trackId, CacheState.STREAMING);
                                stateChanged = true;
                            } else {
                                activity.cacheService.setStatus(trackId, CacheState.PLAYING);
                                stateChanged = true;
                            }
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(trackId, CacheState.PAUSED);
                            stateChanged = true;
                        }
                    }

                }
            }
            changed = stateChanged;
        } else {
            // BEGIN DUPLICATED CODE FOR NULL AUDIO SERVICE----------------------
            boolean offlineMode = CacheSettings.isOfflineMode();
            boolean changed2 = false;
            // Without an audio service only cached flags are cleared; play states and downloads
            // are left alone.
            int sz = activity.playlist.size();

            for (int i = 0; (i < sz) && !isCancelled(); ++i) {
                AudioItem item = activity.playlist.getItem(i);
                if (item != null) {
                    String trackId = item.getUri();

                    if (!activity.cacheService.contains(trackId)) {
                        // nothing
                    } else {
                        CacheItem cacheItem = activity.cacheService.getItem(trackId);
                        if (cacheItem.isCached()) {
                            if (!(offlineMode && activity.isCached(trackId))) {
                                activity.cacheService.setCached(trackId, false);
                                changed2 = true;
                            }
                        }
                    }
                }
            }

            changed = changed2;
            // END DUPLICATED CODE FOR NULL AUDIO SERVICE----------------------
        }

        // Returned as an Object because the task is a raw AsyncTask; onPostExecute casts it back
        // to Boolean.
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {

    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // Refreshes only when the pass was not cancelled and changed at least one entry.
        if (!isCancelled() && changed) {
            ListAdapter adapter = activity.getListAdapter();
            // A non-BaseAdapter adapter would fail this cast; a null adapter passes as null and is
            // skipped.
            BaseAdapter baseAdapter = (BaseAdapter) adapter;
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }

        }
    }
}
