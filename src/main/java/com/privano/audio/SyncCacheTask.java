/*
 * Runs in the background to reconcile an Audio61000 screen's playlist with its cache service and,
 * when bound, its playback service, then refreshes the list if anything changed. Each playlist
 * item found in the cache loses its cached flag unless offline mode is on and the screen's
 * isCached accepts it. Queued items are downloaded when auto cache is on. Stale playing or
 * streaming marks are reset to stopped, and the current item is marked playing, streaming or
 * paused. Cancelling stops the loop at the next item and skips the refresh.
 */
package com.privano.audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings the cache entries of the playlist in line with the settings and the
 * player's current state; the result tells whether anything changed.
 */
final class SyncCacheTask extends AsyncTask {
	@Override
    protected final Object doInBackground(final Object[] params) {
		boolean cacheChanged = false;
        if (audio.playlist != null && audio.audioCacheService != null) {
	        final boolean keepCache = CacheSettings.isOfflineMode();
	        final boolean downloadFiles = CacheSettings.isAutoCacheEnabled();
	        if (audio.audioService != null) {
	        	final boolean currentInPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
	        	// When the service holds another playlist, current is AudioItem.empty(); isCurrent
	        	// is only used below together with currentInPlaylist.
	        	final AudioItem current = currentInPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
	        	final int count = audio.playlist.size();
	        	// count is read once before the loop, and null items are skipped.
	        	for (int i = 0; i < count; i++) {
	        		if (isCancelled()) {
	        			break;
	        		}
	        		final AudioItem item = audio.playlist.getItem(i);
	        		if (item != null) {
	    				final String file = item.getUri();
	                    final boolean isCurrent = AudioItem.isSame(item, current);
	    				if (audio.audioCacheService.contains(file)) {
		    				final CacheItem fileInfo = audio.audioCacheService.getItem(file);
		    				if (fileInfo.isCached()) {
		    					// A downloaded entry is deleted unless keepCache is on and
		    					// isCached returns true for it.
		    					if (!(keepCache && audio.isCached(file))) {
		    						audio.audioCacheService.setCached(file, false);
		    						cacheChanged = true;
		    					}
		    				}
		    				final CacheState state = fileInfo.getState();
		    				// Only queued entries are downloaded, and only when the item is
		    				// downloadable and its source is not local.
		    				if (downloadFiles && state == CacheState.QUEUED) {
		    					if (item.isDownloadable() && !item.getSource().isLocal()) {
		    						audio.audioCacheService.download(item.getUri(), false, false);
		    					}
		    				} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
	                            if (!currentInPlaylist || !isCurrent ) {
	        		        		audio.audioCacheService.setStatus(file, CacheState.STOPPED);
	        		        		cacheChanged = true;
	                            }
		    				}
		    			}
	                    // Runs even for items not in the cache, with no contains check. Playing
	                    // wins over paused, and a stopped player leaves any earlier status as it
	                    // was. Example: with the service streaming item 2 of this playlist, item 2
	                    // becomes STREAMING, while an item 4 still marked PLAYING was set to
	                    // STOPPED above.
	                    if (currentInPlaylist && isCurrent) {
                            if (audio.audioService.isPlaying()) {
                            	if (audio.audioService.isStreaming()) {
    		        				audio.audioCacheService.setStatus(file, CacheState.STREAMING);
    		        				cacheChanged = true;
                            	} else {
    		        				audio.audioCacheService.setStatus(file, CacheState.PLAYING);
    		        				cacheChanged = true;
                            	}
    		        		} else if (audio.audioService.isPaused()) {
    		        			audio.audioCacheService.setStatus(file, CacheState.PAUSED);
    			        		cacheChanged = true;
    		        		}
	        			}
	        		}
	        	}
	        } else {
	        	// Without a playback service only the cached flags are reconciled; play states are
	        	// left as they are.
	        	final int count = audio.playlist.size();
	        	for (int i = 0; i < count; i++) {
	                if (isCancelled()) {
	                    break;
	                }
	                final AudioItem item = audio.playlist.getItem(i);
	                if (item != null) {
	                	final String file = item.getUri();
	                	if (audio.audioCacheService.contains(file)) {
		                	final CacheItem fileInfo = audio.audioCacheService.getItem(file);
		                	if (fileInfo.isCached()) {
		                		if (!(keepCache && audio.isCached(file))) {
		                			audio.audioCacheService.setCached(file, false);
		                			cacheChanged = true;
		                		}
		                	}
	                	}
	                }
	            }
	        }
        }

        // Boxed for the untyped AsyncTask; true means at least one setCached or setStatus call was
        // made.
        return new Boolean(cacheChanged);
    }

	@Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Object result) {
        final Boolean cacheChangedBoxed = (Boolean)result;
        // The result is unboxed here, and a cancelled task skips the refresh even if entries
        // changed.
        if (!isCancelled() && cacheChangedBoxed) {
	        final BaseAdapter listAdapter = (BaseAdapter)audio.getListAdapter();
	        if (listAdapter != null) {
	            listAdapter.notifyDataSetChanged();
	        }
        }
    }

    /**
     * Must be assigned before execute; doInBackground reads it on a worker thread and
     * onPostExecute on the main thread.
     */
    Audio61000 audio;
}
