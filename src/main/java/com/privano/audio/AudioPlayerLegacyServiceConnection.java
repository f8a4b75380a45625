/*
 * Connects an Audio61001 screen to the playback service and reconciles the two playlists. On
 * connect it stores the service, marks it bound, refreshes the seek bar, and starts the label
 * animation if playback is paused. If the screen has a playlist, it hands that playlist to a
 * service that has none or an empty one. It adopts the service's instance instead when the two are
 * equal. Then, while initialSync is set, it refreshes the list. Disconnecting only clears
 * serviceBound.
 */
package com.privano.audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioPlayerLegacyServiceConnection implements ServiceConnection {
    final Audio61001 audio;

    AudioPlayerLegacyServiceConnection(final Audio61001 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        audio.audioService = (AudioService)((ServiceBinder)service).getService();
        audio.serviceBound = true;
        audio.updateSeekBar();
        if (audio.audioService.getState() == PlayerState.Paused) {
            audio.labelAnimator.start();
        }
        if (audio.playlist != null && audio.audioService != null) {
            final Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                // the service has no playlist yet: hand it ours
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refresh();
                audio.audioService.setAutoResume(Audio61001.autoResume);
            } else {
                // When the playlists differ, nothing is handed over or adopted, and the screen and
                // the service each keep their own playlist.
                if (audio.playlist.isEqualTo(servicePlaylist)) {
                    // adopt the service's playlist instance
                    audio.playlist = servicePlaylist;
                    audio.audioService.refresh();
                    audio.audioService.setAutoResume(Audio61001.autoResume);

                    // The adapter is pointed at the same instance the screen now holds, so the
                    // rows and the service read one playlist.
                    final PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            }
            // The list gets its first sync, which may start the first track, only once after the
            // screen starts.
            if (audio.initialSync) {
                audio.refreshList(audio.getListView());
            }
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
    	audio.serviceBound = false;
    }

}
