package com.privano.audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to the audio playback service
 */
final class AudioServiceConnectionV2 implements ServiceConnection {
    
    final Audio60990 activity;
    
    AudioServiceConnectionV2(Audio60990 activity) {
        this.activity = activity;
    }
    
    /**
     * Runs on bind. Stores the service, then reconciles the activity's playlist with the one the
     * service already holds.
     */
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder, or the cast throws ClassCastException.
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        
        // Check if the player is paused
        if (activity.audioService.getState() == PlayerState.Paused) activity.labelAnimator.start();
        
        // Maybe playlist got unsync'd from the service
        if (activity.playlist != null && activity.audioService != null) {
            Playlist existingPlaylist = activity.audioService.getPlaylist();
            // A non-empty service playlist that is the same playlist replaces the activity's copy;
            // another one is left alone. An empty or missing one is replaced by the activity's playlist.
            if (existingPlaylist != null && existingPlaylist.size() != 0) {
                if (activity.playlist.isSamePlaylist(existingPlaylist)) {
                    activity.playlist = existingPlaylist;
                    activity.audioService.refresh();
                    activity.audioService.setAutoResume(Audio60990.autoResume);
                    
                    // The adapter is repointed as well, so the list shows the service's playlist.
                    final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(existingPlaylist);
                    }
                }
            } else {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoResume(Audio60990.autoResume);
            }
            
            // The playlist sync starts only here, once the service is bound and a playlist exists.
            if (activity.needsPlaylistSync) {
                activity.refreshList(activity.getListView());
            }
        }

    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared. audioService keeps its last reference.
        activity.serviceBound = false;
    }
    
}
