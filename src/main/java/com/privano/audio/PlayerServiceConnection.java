/*
 * On connect, stores the player service, updates the seek bar, and starts the label animation if
 * playback is paused. It then reconciles playlists. A service already holding this playlist gives
 * its instance to the activity and adapter. A service with no playlist receives the activity's. A
 * service holding a different non-empty playlist is left alone. Disconnection only clears
 * serviceBound.
 */
package com.privano.audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection for AudioService (main audio player service).
 */
final class PlayerServiceConnection implements ServiceConnection {
    final Audio60993 audio;

    PlayerServiceConnection(Audio60993 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        audio.audioService = (AudioService) ((ServiceBinder) binder).getService();
        audio.serviceBound = true;

        audio.updateSeekBar();

        if (audio.audioService.getState() == PlayerState.Paused) {
            audio.labelAnimator.start();
        }

        if (audio.playlist != null && audio.audioService != null) {
            Playlist serviceList = audio.audioService.getPlaylist();
            if (serviceList != null && serviceList.size() != 0) {
                if (audio.playlist.isSamePlaylist(serviceList)) {
                    // From here on the activity, the adapter and the service work on one playlist
                    // object.
                    audio.playlist = serviceList;
                    audio.audioService.refresh();
                    audio.audioService.setAutoResume(Audio60993.autoResume);
                    PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
            } else {
                // Reached when the service's playlist is null or empty.
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refresh();
                audio.audioService.setAutoResume(Audio60993.autoResume);
            }

            // The list view is refreshed only when the activity asked for an initial refresh and a
            // playlist exists.
            if (audio.needsInitialRefresh) {
                audio.updateListView(audio.getListView());
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // audioService still holds its reference; serviceBound is the flag that reports the loss.
        audio.serviceBound = false;
    }
}
