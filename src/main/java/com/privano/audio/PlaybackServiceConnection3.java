package com.privano.audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection3
  implements ServiceConnection
{
  final Audio60997 activity;

  PlaybackServiceConnection3(Audio60997 activity)
  {
    this.activity = activity;
  }

  /**
   * Once bound, this syncs the playlist between the activity and the service; a non-empty service
   * playlist wins when it is the same playlist.
   */
  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    activity.audioService = ((AudioService)((ServiceBinder)binder).getService());
    activity.serviceBound = true;
    activity.updateSeekBar();
    if (activity.audioService.getState() == PlayerState.Paused)
      activity.labelAnimator.start();
    if ((activity.playlist != null) && (activity.audioService != null))
    {
      Playlist servicePlaylist = activity.audioService.getPlaylist();
      if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
      {
        // When it is the same playlist, the service's replaces the activity's and the adapter is
        // pointed at it, so both share one instance; another playlist is left alone.
        if (activity.playlist.isSamePlaylist(servicePlaylist))
        {
          activity.playlist = servicePlaylist;
          activity.audioService.refresh();
          activity.audioService.setAutoResume(Audio60997.autoResume);
          PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
          if (adapter != null)
            adapter.setPlaylist(servicePlaylist);
        }
      }
      else
      {
        // An empty or missing service playlist takes the activity's playlist instead.
        activity.audioService.setPlaylist(activity.playlist);
        activity.audioService.refresh();
        activity.audioService.setAutoResume(Audio60997.autoResume);
      }
      // initialLoad runs only when there was a playlist to sync.
      if (activity.initialLoad)
      {
        activity.updateList(activity.getListView());
      }
    }
  }

  public final void onServiceDisconnected(ComponentName name)
  {
    activity.serviceBound = false;
  }
}
