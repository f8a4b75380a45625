/*
 * Reacts to playlist-manager broadcasts for an Audio60997 activity. A load or an expansion takes
 * the manager's current playlist and gives it the activity's repeat mode and play order. It then
 * redraws the list and indicators and hands the playlist to the audio service when that service
 * had none or held the old one. A failed load asks the activity to rebuild the playlist from
 * resources, and an expansion error clears the progress indicator. Every branch reads and writes
 * the activity's fields in place.
 */
package com.privano.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Both LOADED and EXPANDED install the manager's playlist. Repeat and shuffle modes always come
 * from preferences, not from the file.
 */
public class Audio60997_PlaylistManagerReceiver extends BroadcastReceiver {

	/**
	 * Set once in the constructor; every branch reaches the activity's playlist, audioService,
	 * views and labelAnimator through it.
	 */
	final Audio60997 activity;

	public Audio60997_PlaylistManagerReceiver(Audio60997 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.privano.ruquiabsawt.Audio60997.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Decided before the swap, against the old activity playlist; also true when the
			// service has no playlist.
			boolean resetPlayback = false;
			// With no bound service, resetPlayback stays false and only the activity's own
			// playlist and views change.
			if (activity.audioService != null) {
				resetPlayback = (activity.audioService.getPlaylist() == null ||
						activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			}
			// Read before activity.playlist is replaced, so the new playlist keeps the modes the
			// activity already had.
			final RepeatMode savedRepeatMode = activity.getRepeatMode();
			final PlayOrder savedPlaylistMode = activity.getPlaylistMode();
			final Playlist newPlaylist = Audio60997_PlaylistManager.getCurrentPlaylist();
			// A null current playlist leaves the activity as it was, including the seek bar and
			// the animator.
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(savedRepeatMode);
				activity.playlist.setPlayOrder(savedPlaylistMode);
				activity.syncPlaylist(activity.playlist);
				activity.updateList(activity.getListView());
				// The list and indicators are refreshed only after the new playlist and its modes
				// are in place, so they show the new state.
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				// Only a load is saved again here; expansion was requested with
				// SAVE_AFTER_EXPANDING.
				activity.requestPlaylistSave();
				if (resetPlayback) {
					// resetPlayback can be true only with a non-null audioService.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.updateSeekBar();
				// audioService is checked first so getState is never called on a null service; a
				// paused playlist restarts the label animator.
				if (activity.audioService != null && activity.isPlayingPlaylist() &&
						activity.audioService.getState() == PlayerState.Paused &&
						activity.labelAnimator != null) {
					activity.labelAnimator.start();
				}
			}
		} else if ("com.privano.ruquiabsawt.Audio60997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No usable saved copy, so the playlist is rebuilt from resources.
			activity.expandPlaylist();
		} else if ("com.privano.ruquiabsawt.Audio60997.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Same check as the load branch, made against the playlist the activity held before
			// the swap.
			boolean resetPlayback = false;
			if (activity.audioService != null) {
				resetPlayback = (activity.audioService.getPlaylist() == null ||
						activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			}
			final RepeatMode savedRepeatMode = activity.getRepeatMode();
			final PlayOrder savedPlaylistMode = activity.getPlaylistMode();
			final Playlist newPlaylist = Audio60997_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(savedRepeatMode);
				activity.playlist.setPlayOrder(savedPlaylistMode);
				activity.syncPlaylist(activity.playlist);
				activity.updateList(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				// Unlike a load, an expansion neither requests a save nor updates the seek bar or
				// the animator.
				if (resetPlayback) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// Hidden even when the manager returned no playlist.
			activity.hideProgressIndicator();
		} else if (!"com.privano.ruquiabsawt.Audio60997.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.privano.ruquiabsawt.Audio60997.PlaylistManager.broadcast.ERROR".equals(action)) {
			// Only ERROR_EXPANDING hides the indicator; a missing or unknown status is ignored.
			String status = intent.getStringExtra("com.privano.ruquiabsawt.PlaylistManager.extra.STATUS");
			if (status != null) {
				final CacheError loadStatus;
				try {
					// valueOf throws IllegalArgumentException for a name outside CacheError, and
					// the receiver then returns without acting.
					loadStatus = CacheError.valueOf(status);
				} catch (IllegalArgumentException e) {
					return;
				}
				switch (loadStatus) {
				case ERROR_EXPANDING:
					activity.hideProgressIndicator();
					break;
				default:
					break;
				}
			}
		}
	}
}
