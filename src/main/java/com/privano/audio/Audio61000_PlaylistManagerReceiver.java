/*
 * Turns the playlist manager's broadcasts into changes on Audio61000. For PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED it takes the manager's current playlist and stamps it with the activity's
 * repeat and order settings. It then refreshes the list and indicators, and hands the playlist to
 * the audio service when the service held no playlist or the activity's previous one.
 * PLAYLIST_NOT_LOADED asks the activity to expand instead, and an ERROR carrying ERROR_EXPANDING
 * hides the progress indicator. Every step reads or replaces activity fields directly, so the
 * decision about the service must be made before activity.playlist is swapped.
 */
package com.privano.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlist manager results to the activity: load, expand and errors.
 */
public class Audio61000_PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * The activity whose playlist, service reference and views each broadcast updates; the
     * constructor sets it once.
     */
    final Audio61000 activity;

    public Audio61000_PlaylistManagerReceiver(Audio61000 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.privano.ruquiabsawt.Audio61000.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean usesServicePlaylist;
            // Decided before activity.playlist is replaced. It is true when the service is bound
            // and has no playlist or the same one as the activity, and then the new playlist is
            // pushed to the service below.
            if ((this.activity.audioService == null)
                    || ((this.activity.audioService.getPlaylist() != null)
                    && (!this.activity.audioService.getPlaylist()
                    .isSamePlaylist(this.activity.playlist)))) {
                usesServicePlaylist = false;
            } else {
                usesServicePlaylist = true;
            }
            // Settings are read from the activity and applied below, so the incoming playlist's
            // own repeat and order values are overwritten.
            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlayOrder playOrder = this.activity.getPlaylistMode();
            // The playlist comes from the manager's static getter, not from the intent; when it is
            // null nothing in this block runs and the activity keeps its old playlist.
            Playlist tempPlaylist = Audio61000_PlaylistManager
                    .getCurrentPlaylist();
            if (tempPlaylist != null) {
                this.activity.playlist = tempPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playOrder);
                this.activity.updateServicePlaylist(this.activity.playlist);
                this.activity.refreshList(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity
                        .getPlaylistMode());
                this.activity.updateRepeatIndicator(this.activity
                        .getRepeatMode());
                // Saves the playlist right after loading it.
                this.activity.savePlaylist();
                // Example: a bound service with no playlist made usesServicePlaylist true, so it
                // is now handed the new playlist and refreshed; a service holding some other
                // playlist is left alone.
                if (usesServicePlaylist) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }
                this.activity.updateSeekBar();
                // When the activity is playing this playlist and the service is paused, the label
                // animation is restarted so the paused blinking survives the list refresh.
                if ((this.activity.audioService != null)
                        && (this.activity.isPlaybackActive())
                        && (this.activity.audioService.getState() == PlayerState.Paused)) {
                    if (this.activity.labelAnimator != null)
                        this.activity.labelAnimator.start();
                }
            }
        } else if ("com.privano.ruquiabsawt.Audio61000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be loaded, so it is built by expansion instead.
            this.activity.expandPlaylist();
        } else if ("com.privano.ruquiabsawt.Audio61000.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same test as for PLAYLIST_LOADED, again taken before activity.playlist is replaced.
            boolean usesServicePlaylist;
            if ((this.activity.audioService == null)
                    || ((this.activity.audioService.getPlaylist() != null)
                    && (!this.activity.audioService.getPlaylist()
                    .isSamePlaylist(this.activity.playlist)))) {
                usesServicePlaylist = false;
            } else {
                usesServicePlaylist = true;
            }
            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlayOrder playOrder = this.activity.getPlaylistMode();
            Playlist tempPlaylist = Audio61000_PlaylistManager
                    .getCurrentPlaylist();
            // Unlike PLAYLIST_LOADED, this path neither saves the playlist nor touches the seek
            // bar or the label animation.
            if (tempPlaylist != null) {
                this.activity.playlist = tempPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playOrder);
                this.activity.updateServicePlaylist(this.activity.playlist);
                this.activity.refreshList(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity
                        .getPlaylistMode());
                this.activity.updateRepeatIndicator(this.activity
                        .getRepeatMode());
                if (usesServicePlaylist) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }
            }
            // Hidden even when no expanded playlist was available.
            this.activity.hideProgressIndicator();
        } else if ("com.privano.ruquiabsawt.Audio61000.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.privano.ruquiabsawt.Audio61000.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Without a STATUS extra the error is ignored and the indicator stays as it is.
            String statusText = intent
                    .getStringExtra("com.privano.ruquiabsawt.PlaylistManager.extra.STATUS");
            if (statusText != null) {
                // STATUS must name a CacheError constant; only ERROR_EXPANDING hides the spinner.
                CacheError status = CacheError.valueOf(statusText);
                switch (status) {
                    case ERROR_EXPANDING:
                        this.activity.hideProgressIndicator();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
