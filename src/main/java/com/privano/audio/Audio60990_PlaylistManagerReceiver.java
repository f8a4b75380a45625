/*
 * Handles the playlist manager's broadcasts on behalf of Audio60990 and installs the resulting
 * playlist in the activity and, where it belongs with the service's list, in the player service.
 * On PLAYLIST_LOADED and PLAYLIST_EXPANDED it takes the manager's static playlist and applies the
 * persisted repeat and shuffle modes. It then reconciles the list with the one the service holds
 * and refreshes the list view and indicators. PLAYLIST_NOT_LOADED falls back to expanding from
 * resources, which later brings PLAYLIST_EXPANDED, and an ERROR with ERROR_EXPANDING stops the
 * refresh spinner.
 */
package com.privano.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Installs playlists produced by the playlist manager and reconciles them with the service's
 * playlist.
 */
public class Audio60990_PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Set once in the constructor; every branch reads and writes the activity's package-visible
     * fields directly.
     */
    final Audio60990 activity;

    public Audio60990_PlaylistManagerReceiver(Audio60990 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.privano.ruquiabsawt.Audio60990.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
            // Computed before activity.playlist is replaced, because it compares the service's
            // list with the old local list. It is true when the service has no list or holds the
            // same one.
            boolean syncPlayer =
                    activity.audioService != null ?
                            activity.audioService.getPlaylist() == null
                                || activity.audioService.getPlaylist()
                                        .isSamePlaylist(activity.playlist)
                            : false;
            // The persisted modes override whatever the loaded file carried.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder shuffleMode = activity.getShuffleMode();
            // The playlist comes from the manager's static field, not from the intent, so it is
            // whatever was stored last when the broadcast is handled.
            Playlist newList =
                    Audio60990_PlaylistManager.getCurrentPlaylist();
            // A null static playlist makes the broadcast do nothing.
            if (newList != null) {
                activity.playlist = newList;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(shuffleMode);
                if (activity.audioService != null) {
                    if (activity.playlist != null) {
                        // Starts true so that a service with no list at all is still given the new
                        // one below.
                        boolean applyToService = true;
                        Playlist serviceList =
                                activity.audioService.getPlaylist();
                        // An equal service list only passes on its player state. A list with the
                        // same identity but different contents has its current track mapped into
                        // the new list. An unrelated list is left untouched.
                        if (serviceList != null) {
                            // Called as a static method, so it is not tied to serviceList or to
                            // the new list.
                            Playlist.syncState();
                            if (!serviceList.isEqualTo(activity.playlist)) {
                                if (serviceList
                                        .isSamePlaylist(activity.playlist)) {
                                    // Example: the service index is -1 while it plays item X,
                                    // which sits at position 2 of the new list; indexOf(X) gives
                                    // 2, which is valid, so the current index becomes 2. If X is
                                    // found neither as an item nor by URI, the index stays -1 and
                                    // the current index is left as it was.
                                    int serviceIndex =
                                            serviceList.getCurrentIndex();
                                    // The service's index is trusted only when it points at the
                                    // item the service is actually playing. Otherwise that item is
                                    // looked up in the new list, first as an item and then by
                                    // location. An index that is still invalid leaves the current
                                    // index unchanged.
                                    if (serviceIndex == -1
                                            || !AudioItem
                                                    .isSame(serviceList
                                                                    .getItem(serviceIndex),
                                                            activity.audioService
                                                                    .getCurrentItem()))
                                    {
                                        AudioItem audioItem =
                                                activity.audioService
                                                        .getCurrentItem();
                                        if (audioItem != null) {
                                            serviceIndex =
                                                    activity.playlist
                                                            .indexOf(audioItem);
                                            if (serviceIndex == -1) {
                                                serviceIndex =
                                                        activity.playlist
                                                                .indexOf(audioItem.getUri());
                                            }
                                        } else {
                                            serviceIndex = -1;
                                        }
                                    }
                                    if (activity.playlist.isValidIndex(serviceIndex)) {
                                        activity.playlist
                                                .setCurrentIndex(serviceIndex);
                                    }
                                } else {
                                    // the service holds an unrelated playlist; leave it untouched
                                    applyToService = false;
                                }
                            }
                            if (applyToService) {
                                // The new list takes the service's current PlayerState, so both
                                // report the same state.
                                activity.playlist.setPlayerState(activity.audioService.getState());
                            }
                        }
                        // Runs even when serviceList was null, so a service without a list
                        // receives the new one here.
                        if (applyToService) {
                            activity.audioService.setPlaylist(activity.playlist);
                            activity.audioService.refresh();
                        }
                    }
                }
                // The indicators read the modes back through the activity's getters, the same
                // values applied to the list above.
                activity.refreshList(activity.getListView());
                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // The reconciled list is written back to the JSON file.
                activity.savePlaylist();
                // A true syncPlayer hands the list to the service again. This also happens when
                // applyToService was false because the service list matched the old local list but
                // not the new one.
                if (syncPlayer) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.updateSeekBar();
                if (activity.audioService != null) {
                    if (activity.isPlayingPlaylist()) {
                        PlayerState playerState =
                                activity.audioService.getState();
                        // After a reload while paused, the label animator is started again, as
                        // the Paused broadcast would.
                        if (playerState == PlayerState.Paused) {
                            if (activity.labelAnimator != null) {
                                activity.labelAnimator.start();
                            }
                        }
                    }
                }
            }
        } else if ("com.privano.ruquiabsawt.Audio60990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // If no saved playlist could be loaded, the playlist is built from the resource arrays
            // instead.
            activity.expandPlaylist();
        } else if ("com.privano.ruquiabsawt.Audio60990.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            // Same reconciliation as PLAYLIST_LOADED, without the save or the seek-bar refresh.
            boolean syncPlayer =
                    activity.audioService != null ?
                            activity.audioService
                                    .getPlaylist() == null
                                || activity.audioService.getPlaylist()
                                        .isSamePlaylist(activity.playlist)
                            : false;
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder shuffleMode = activity.getShuffleMode();
            // After expansion this is the expanded list the manager stored just before
            // broadcasting.
            Playlist newList = Audio60990_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
                activity.playlist = newList;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(shuffleMode);
                if (activity.audioService != null) {
                    if (activity.playlist != null) {
                        boolean applyToService = true;
                        Playlist serviceList =
                                activity.audioService.getPlaylist();
                        if (serviceList != null) {
                            Playlist.syncState();
                            if (!serviceList.isEqualTo(activity.playlist)) {
                                if (serviceList.isSamePlaylist(activity.playlist)) {
                                    int serviceIndex =
                                            serviceList.getCurrentIndex();
                                    if (serviceIndex == -1
                                            || !AudioItem
                                                    .isSame(serviceList
                                                                    .getItem(serviceIndex),
                                                            activity.audioService
                                                                    .getCurrentItem()))
                                    {
                                        AudioItem audioItem =
                                                activity.audioService
                                                        .getCurrentItem();
                                        if (audioItem != null) {
                                            serviceIndex =
                                                    activity.playlist
                                                            .indexOf(audioItem);
                                            if (serviceIndex == -1) {
                                                serviceIndex =
                                                        activity.playlist
                                                                .indexOf(audioItem.getUri());
                                            }
                                        } else {
                                            serviceIndex = -1;
                                        }
                                    }
                                    if (activity.playlist.isValidIndex(serviceIndex)) {
                                        activity.playlist
                                                .setCurrentIndex(serviceIndex);
                                    }
                                } else {
                                    // the service holds an unrelated playlist; leave it untouched
                                    applyToService = false;
                                }
                            }
                            if (applyToService) {
                                activity.playlist.setPlayerState(activity.audioService.getState());
                            }
                        }
                        if (applyToService) {
                            activity.audioService.setPlaylist(activity.playlist);
                            activity.audioService.refresh();
                        }
                    }
                }
                activity.refreshList(activity.getListView());
                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // Nothing is saved here, unlike the LOADED branch; when SAVE_AFTER_EXPANDING was
                // set, the manager has already written the file itself.
                if (syncPlayer) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // Runs whether or not a playlist arrived, so the spinner always stops.
            activity.hideRefreshProgress();
        } else if (!"com.privano.ruquiabsawt.Audio60990.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)
                && "com.privano.ruquiabsawt.Audio60990.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
            // A broadcast without STATUS is ignored, as is PLAYLIST_SAVED, which no branch
            // handles.
            String statusStr =
                    intent.getStringExtra("com.privano.ruquiabsawt.PlaylistManager.extra.STATUS");
            if (statusStr != null) {
                // CacheError.valueOf throws on a status string that is not a constant name. Only
                // ERROR_EXPANDING is handled, and it stops the refresh spinner.
                CacheError status = CacheError.valueOf(statusStr);
                // Other failures, such as ERROR_LOADING or CANCELLED_EXPANDING, fall to default
                // and leave the screen as it is.
                switch (status) {
                    case ERROR_EXPANDING: {
                        activity.hideRefreshProgress();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
}
