/*
 * Turns the playlist manager's broadcasts into updates of the Audio60993 screen and the audio
 * service. LOADED and EXPANDED both take the manager's current playlist and reapply the activity's
 * repeat mode and play order. They then sync it to the service, redraw the list and mode icons,
 * and hand it to the service when the service was playing the old playlist. NOT_LOADED falls back
 * to expandPlaylist, whose EXPANDED broadcast then arrives here. An ERROR with status
 * ERROR_EXPANDING hides the refresh spinner. The playingThis test and the mode reads have to come
 * before activity.playlist is replaced.
 */
package com.privano.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for the playlist manager's broadcasts and installs each loaded or expanded
 * playlist into the activity.
 */
public class Audio60993_PlaylistManagerReceiver extends
		BroadcastReceiver {
	/**
	 * Final reference whose playlist field is replaced by the LOADED and EXPANDED branches.
	 */
	final Audio60993 activity;

	public Audio60993_PlaylistManagerReceiver(Audio60993 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.privano.ruquiabsawt.Audio60993.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			// Evaluated before the playlist is replaced, because it compares the service's
			// playlist with the old one. A service with no playlist counts as playing this one.
			boolean playingThis = this.activity.audioService != null
					&& (this.activity.audioService.getPlaylist() != null ? this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist) : true);

			// Both modes are read while the old playlist is still in place, before
			// activity.playlist is swapped.
			RepeatMode repeatMode = this.activity.getRepeatMode();
			PlayOrder playlistMode = this.activity.getPlaylistMode();
			Playlist newPlaylist = Audio60993_PlaylistManager.getCurrentPlaylist();

			// A null current playlist leaves the activity, the service and the UI untouched.
			if (newPlaylist != null) {
				this.activity.playlist = newPlaylist;

				// The stored modes are applied on top of the loaded playlist, so the user's choice
				// wins over the saved file.
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setPlayOrder(playlistMode);

				this.activity.syncServicePlaylist(this.activity.playlist);

				this.activity.updateListView(this.activity.getListView());

				this.activity.updatePlaylistModeIcon(this.activity.getPlaylistMode());

				this.activity.updateRepeatModeIcon(this.activity.getRepeatMode());
				// Saved again after loading. The expanded branch does not save, because the expand
				// request already asks for a save.
				this.activity.savePlaylist();

				// playingThis can be true only when a service is bound, so audioService is not
				// null here.
				if (playingThis) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.refresh();
				}

				// Once the service has the new playlist, the seek bar is refreshed. For a paused
				// service, the blinking time label is restarted.
				this.activity.updateSeekBar();

				if (this.activity.audioService != null && this.activity.isPlayingThisPlaylist()
						&& this.activity.audioService.getState() == PlayerState.Paused) {
					if (this.activity.labelAnimator != null) {
						this.activity.labelAnimator.start();
					}
				}
			}
		} else if ("com.privano.ruquiabsawt.Audio60993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// With no saved playlist usable, one is built and expanded from resources.
			this.activity.expandPlaylist();
		} else if ("com.privano.ruquiabsawt.Audio60993.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			// Same test as in the loaded branch, also taken before the swap.
			boolean playingThis = this.activity.audioService != null
					&& (this.activity.audioService.getPlaylist() != null ? this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist) : true);

			RepeatMode repeatMode = this.activity.getRepeatMode();
			PlayOrder playlistMode = this.activity.getPlaylistMode();
			Playlist newPlaylist = Audio60993_PlaylistManager.getCurrentPlaylist();

			if (newPlaylist != null) {
				this.activity.playlist = newPlaylist;

				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setPlayOrder(playlistMode);

				this.activity.syncServicePlaylist(this.activity.playlist);

				this.activity.updateListView(this.activity.getListView());

				this.activity.updatePlaylistModeIcon(this.activity.getPlaylistMode());

				this.activity.updateRepeatModeIcon(this.activity.getRepeatMode());

				// Unlike the loaded branch, this branch does not refresh the seek bar or the
				// blinking label.
				if (playingThis) {
					this.activity.audioService
							.setPlaylist(this.activity.playlist);
					this.activity.audioService.refresh();
				}
			}

			// The spinner is hidden even when the expanded playlist could not be fetched.
			this.activity.hideRefreshProgress();
		} else if ("com.privano.ruquiabsawt.Audio60993.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
		} else if ("com.privano.ruquiabsawt.Audio60993.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
			// The status extra carries a CacheError name. Without it, the broadcast is ignored.
			String errorStatus = intent.getStringExtra("com.privano.ruquiabsawt.PlaylistManager.extra.STATUS");
			if (errorStatus != null) {
				// valueOf throws on an unknown status name. Only ERROR_EXPANDING stops the
				// spinner.
				CacheError cacheError = CacheError.valueOf(errorStatus);

				// Other errors, such as ERROR_LOADING, leave the spinner as it is.
				switch (cacheError) {
				case ERROR_EXPANDING:
					this.activity.hideRefreshProgress();
					break;

				default:
					break;
				}
			}
		}
	}
}
