/*
 * Once the audio service connects, stores it, updates the seek bar and starts the label animator
 * if playback is paused, then reconciles playlists. An empty service playlist receives the
 * activity's playlist, while one in the same order replaces the activity's copy and the adapter's.
 * On disconnect, only serviceBound is cleared.
 */
package com.privano.audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection3 implements ServiceConnection {
    final Audio61001 audio;

    PlayerServiceConnection3(Audio61001 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        this.audio.audioService = (AudioService) ((ServiceBinder) binder).getService();
        this.audio.serviceBound = true;
        this.audio.updateSeekBar();
        if (this.audio.audioService.getState() == PlayerState.Paused) {
            this.audio.labelAnimator.start();
        }
        if (!(this.audio.playlist == null || this.audio.audioService == null)) {
            Playlist servicePlaylist = this.audio.audioService.getPlaylist();
            // A null or empty service playlist counts as having none. For example, size 0 hands
            // the activity's playlist to the service.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.refresh();
                this.audio.audioService.setAutoResume(Audio61001.autoResume);
            } else if (this.audio.playlist.hasSameOrder(servicePlaylist)) {
                this.audio.playlist = servicePlaylist;
                this.audio.audioService.refresh();
                this.audio.audioService.setAutoResume(Audio61001.autoResume);
                PlaylistAdapter adapter = (PlaylistAdapter) this.audio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            // The list refresh runs after either branch, and also when neither branch applied.
            if (this.audio.initialSync) {
                this.audio.refreshList(this.audio.getListView());
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        this.audio.serviceBound = false;
    }
}
