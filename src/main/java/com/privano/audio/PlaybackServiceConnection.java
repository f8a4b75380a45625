package com.privano.audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On bind, stores the playback service and makes the service and the activity share one playlist.
 */
final class PlaybackServiceConnection implements ServiceConnection {
    final Audio60994 activity;

    PlaybackServiceConnection(Audio60994 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        this.activity.audioService = (AudioService)((ServiceBinder)binder).getService();
        this.activity.serviceBound = true;
        this.activity.updateSeekBar();
        Audio60994.access$3900();
        // access$6400 runs here only when the service is paused.
        if (this.activity.audioService.getState() == PlayerState.Paused) {
            Audio60994.access$6400(activity);
        }
        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();
            // A service with no playlist, or an empty one, is given this activity's playlist.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refresh();
                AudioService service2 = this.activity.audioService;
                Audio60994 _tmp = this.activity;
                service2.configure(Audio60994.access$4600());
            } else if (this.activity.playlist.matches(servicePlaylist)) {
                // A matching service playlist replaces the activity's own, so both sides and the
                // adapter use the same instance.
                this.activity.playlist = servicePlaylist;
                this.activity.audioService.refresh();
                AudioService service2 = this.activity.audioService;
                Audio60994 _tmp2 = this.activity;
                service2.configure(Audio60994.access$4600());
                Audio60994 _tmp3 = this.activity;
                Audio60994.access$4600();
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            // A service playlist that does not match is left alone; the activity keeps its own.
            Audio60994 _tmp4 = this.activity;
            Audio60994.access$4600();
            // access$7200 and access$7300 run on bind only while initialSync is set.
            if (this.activity.initialSync) {
                Audio60994.access$7200(activity);
                Audio60994.access$7300(activity);
            }
        }
        // Runs whether or not a playlist is set.
        Audio60994.access$6700(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only serviceBound is cleared; the audioService reference stays set.
        this.activity.serviceBound = false;
    }
}
