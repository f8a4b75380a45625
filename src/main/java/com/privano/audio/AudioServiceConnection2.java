/*
 * Binds Audio60998 to AudioService. On connect it stores the service, marks the activity
 * connected, refreshes the seek bar, starts the label animation when playback is paused and then
 * settles which playlist both sides use. On disconnect it only clears serviceConnected.
 */
package com.privano.audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection2 implements ServiceConnection {

    final Audio60998 activity;

    AudioServiceConnection2(Audio60998 audio) {
        activity = audio;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is cast to ServiceBinder, so this connection works only with a service whose
        // binder has that type.
        activity.audioService = (AudioService)((ServiceBinder)binder).getService();
        activity.serviceConnected = true;
        activity.updateSeekBar();
        if (activity.audioService.getState() == PlayerState.Paused)
            activity.labelAnimator.start();
        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            // A non-empty service playlist replaces the activity's own when it is the same playlist;
            // another one is left alone. A null or empty one is replaced by the activity's playlist.
            if (playlist != null && playlist.size() != 0) {
                if (activity.playlist.isSamePlaylist(playlist)) {
                    activity.playlist = playlist;
                    // After the service's playlist is adopted, the service is refreshed and given
                    // the activity's auto-resume setting, as in the other branch.
                    activity.audioService.refresh();
                    activity.audioService.setAutoResume(Audio60998.autoResume);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)activity.getListAdapter();
                    if (playlistAdapter != null)
                        playlistAdapter.setPlaylist(playlist);
                }
            } else {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoResume(Audio60998.autoResume);
            }
            // When firstLoad is set, the list view is updated only after the playlist choice
            // above.
            if (activity.firstLoad) {
                activity.updateListView(activity.getListView());
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.serviceConnected = false;
    }
}
