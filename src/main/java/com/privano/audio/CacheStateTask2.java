/*
 * Runs on a background thread to bring the cache service's entries in line with the activity's
 * playlist and player, and reports whether any entry changed. For each playlist item,
 * doInBackground clears cached marks that offline mode no longer allows and starts downloads for
 * queued remote items when auto-cache is on. It also stops entries marked playing or streaming
 * that are not current, and sets the current item's status from the audio service. Without an
 * audio service only the cached marks are reconciled. onPostExecute then refreshes the list
 * adapter when the result is true.
 */
package com.privano.audio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateTask2 extends AsyncTask
{
  Audio60997 activity;

  /**
   * Returns a Boolean that is true if any cached mark or status was written. With no playlist or
   * no cache service it returns false and writes nothing.
   */
  protected final Object doInBackground(Object[] params)
  {
    boolean changed;
    if ((activity.playlist != null) && (activity.cacheService != null))
    {
      // Both settings are read once per run, so a change made during the loop takes effect on the
      // next run.
      boolean offlineMode = CacheSettings.isOfflineMode();
      boolean autoCache = CacheSettings.isAutoCacheEnabled();
      if (activity.audioService != null)
      {
        boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
        // Every use of isCurrent below is paired with samePlaylist, so while the service plays
        // another playlist no item is treated as current.
        AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
        int count = activity.playlist.size();
        changed = false;
        // isCancelled is checked before each item, so a cancel stops the loop between items, and
        // changed covers only the writes already made.
        for (int i = 0; (i < count) && (!isCancelled()); i++)
        {
          AudioItem item = activity.playlist.getItem(i);
          if (item != null)
          {
            String id = item.getUri();
            boolean isCurrent = AudioItem.isSame(item, currentItem);
            if (activity.cacheService.contains(id))
            {
              CacheItem cacheItem = activity.cacheService.getItem(id);
              // An entry keeps its cached mark only while offline mode is on and isCached
              // accepts the id.
              if ((cacheItem.isCached()) && (!(offlineMode && activity.isCached(id))))
              {
                activity.cacheService.setCached(id, false);
                changed = true;
              }
              CacheState state = cacheItem.getState();
              if ((autoCache) && (state == CacheState.QUEUED))
              {
                // Starting a download does not set changed, so a download alone never refreshes
                // the list.
                if ((item.isDownloadable()) && (!item.getSource().isLocal()))
                  activity.cacheService.download(item.getUri(), false, false);
              }
              else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
              {
                activity.cacheService.setStatus(id, CacheState.STOPPED);
                changed = true;
              }
            }
            // This runs after the stop check, so the current entry ends as STREAMING, PLAYING or
            // PAUSED. If the player is neither playing nor paused, the entry's status is left as
            // the cache had it.
            if ((samePlaylist) && (isCurrent))
            {
              if (activity.audioService.isPlaying())
              {
                if (activity.audioService.isStreaming())
                {
                  activity.cacheService.setStatus(id, CacheState.STREAMING);
                  changed = true;
                }
                else
                {
                  activity.cacheService.setStatus(id, CacheState.PLAYING);
                  changed = true;
                }
              }
              else if (activity.audioService.isPaused())
              {
                activity.cacheService.setStatus(id, CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        int count = activity.playlist.size();
        changed = false;
        for (int i = 0; (i < count) && (!isCancelled()); i++)
        {
          AudioItem item = activity.playlist.getItem(i);
          if (item != null)
          {
            String id = item.getUri();
            if ((activity.cacheService.contains(id)) && (activity.cacheService.getItem(id).isCached()) && (!(offlineMode && activity.isCached(id))))
            {
              activity.cacheService.setCached(id, false);
              changed = true;
            }
          }
        }
      }
    }
    else
    {
      if (activity.playlist != null)
      {
        AudioCacheService service = activity.cacheService;
      }
      changed = false;
    }
    return new Boolean(changed);
  }

  protected final void onCancelled()
  {
  }

  protected final void onPostExecute(Object resultObject)
  {
    Boolean result = (Boolean)resultObject;
    // The redraw happens only when some entry was written, so a run that changed nothing costs no
    // list refresh.
    if ((!isCancelled()) && (result))
    {
      BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
      if (listAdapter != null)
        listAdapter.notifyDataSetChanged();
    }
  }
}
