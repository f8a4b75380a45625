/*
 * Binds the activity to the playback service. On connect it stores the service, updates the seek
 * bar, starts the label animation when paused, and reconciles the activity's playlist with the
 * service's. On disconnect it only clears serviceBound.
 */
package com.privano.audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
    final Audio60995 activity;

    PlaybackServiceConnection(Audio60995 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        this.activity.audioService = (AudioService)((ServiceBinder)binder).getService();
        this.activity.serviceBound = true;
        // Called after audioService is set, so the seek-bar update can read the service.
        this.activity.updateSeekBar();
        // The ticker starts here only when the service is paused.
        if (this.activity.audioService.getState() == PlayerState.Paused) {
            activity.labelAnimator.start();
        }
        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();
            // A missing or empty service playlist is replaced with the activity's own, and the
            // service is refreshed with the activity's autoResume setting.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refresh();
                this.activity.audioService.setAutoResume(Audio60995.autoResume);
            } else if (this.activity.playlist.isSamePlaylist(servicePlaylist)) {
                // On a match the activity adopts the service's Playlist object, so both sides
                // share one instance, and the list adapter is pointed at it too.
                this.activity.playlist = servicePlaylist;
                this.activity.audioService.refresh();
                this.activity.audioService.setAutoResume(Audio60995.autoResume);
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            // A service playlist that does not match is left alone; the activity keeps its own.
            // The first list sync runs on bind only while initialSync is set.
            if (this.activity.initialSync) {
                activity.refreshList(activity.getListView());
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // audioService keeps its last reference after a disconnect; only serviceBound is cleared.
        this.activity.serviceBound = false;
    }
}
