/*
 * Applies Audio61001's playlist manager results. A loaded or expanded playlist replaces the
 * activity's playlist and takes the current repeat and order settings. It is then reconciled with
 * the audio service before the list and icons are refreshed. When the service holds a matching but
 * unequal playlist, the new playlist's index is moved to the track the service is playing and the
 * new playlist takes the service's player state before being handed over; a service holding a
 * different playlist keeps it. A failed load falls back to expansion, and both a finished
 * expansion and an expansion error hide the refreshing indicator.
 */
package com.privano.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds the activity it updates and reads or replaces activity.playlist and the service's playlist
 * directly.
 */
public class Audio61001_PlaylistManagerReceiver extends BroadcastReceiver {
   
	final Audio61001 activity;
	
    public Audio61001_PlaylistManagerReceiver(Audio61001 audio61001) {
		this.activity = audio61001;
	}

	@Override
    public void onReceive(Context context, Intent intent) {

    	String action = intent.getAction();
		if ("com.privano.ruquiabsawt.Audio61001.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			
			// Whether the service should be handed the loaded playlist: it has no
			// playlist yet or already plays the old one.

			boolean syncPlayer = (activity.audioService != null) &&
				((activity.audioService.getPlaylist() == null) ||
				activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			
			// syncPlayer is computed above, before activity.playlist is replaced, so it compares
			// the service with the previous playlist. Modes come from preferences and override
			// whatever the loaded playlist carried.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getPlaylistMode();
			// The playlist comes from the manager's static getter; when it is null nothing in this
			// block runs and the activity keeps its old playlist.
			Playlist loadedPlaylist = Audio61001_PlaylistManager.getCurrentPlaylist();
			
			if (loadedPlaylist != null) {
				// Because the field is replaced first, every later step, including the
				// reconciliation, works on the new playlist.
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);

				// If the service is playing a track from that playlist, make sure
				// that it's playing the same actual track.

				if ((activity.audioService != null) && (activity.playlist != null)) {
					// Stays true unless the service holds a different playlist; in that case the
					// service keeps its own.
					boolean updateService = true;
					// Read after activity.playlist was replaced, so unlike syncPlayer this
					// compares the service with the new playlist.
					Playlist servicePlaylist = activity.audioService.getPlaylist(); 
					if (servicePlaylist != null) {
						Playlist.syncState();
				
						// Check to see if the playlist(s) match and have the same current track,
						// which may be -1.
						
						if (!servicePlaylist.isEqualTo(activity.playlist)) {
							if (servicePlaylist.isSamePlaylist(activity.playlist)) {
								// If the service's index does not point at its current item, that
								// item is looked up in the new playlist, first as an item, then by
								// URI. An invalid result leaves the new playlist's index
								// unchanged.
								int serviceIndex = servicePlaylist.getCurrentIndex();
								// Example: the service's index is 3 but it now plays an item that
								// is not at 3; the index drops to -1, the item is found at 5 in
								// the new playlist, and the new playlist's index becomes 5. If
								// neither lookup finds it, the index stays -1.
								if ((serviceIndex == -1) || !AudioItem.isSame(
										servicePlaylist.getItem(serviceIndex),
										activity.audioService.getCurrentItem())) {
									serviceIndex = -1;
									AudioItem serviceItem = activity.audioService.getCurrentItem();
									if (serviceItem != null) {
										// The lookup by item runs before the lookup by URI, so a
										// match on the item itself is used whenever there is one.
										serviceIndex = activity.playlist.indexOf(serviceItem);
										if (serviceIndex == -1) {
											serviceIndex = activity.playlist.indexOf(serviceItem.getUri());
										}
									}
								}

								if (activity.playlist.isValidIndex(serviceIndex)) {
									activity.playlist.setCurrentIndex(serviceIndex);													
								}
							} else {
								updateService = false;
							}
						}
						
						// The new playlist takes the service's player state so the list shows the
						// right row as playing.
						if (updateService) {
							activity.playlist.setPlayerState(activity.audioService.getState());
						}
					}
					// Also runs when the service had no playlist, since updateService starts true
					// and only a different service playlist clears it.
					if (updateService) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
				}
				
				activity.refreshList(activity.getListView());
				activity.updateShuffleIcon(activity.getPlaylistMode());
				activity.updateRepeatIcon(activity.getRepeatMode());
				
				// A loaded playlist is saved straight back through the manager.
				activity.savePlaylist();

				// A service with no playlist, or with the previous one, is given the new playlist.
				if (syncPlayer) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				activity.updateSeekBar();
				
				// Restores the paused blinking that a fresh list would otherwise lack.
				if ((activity.audioService != null) && activity.isPlayingPlaylist() &&
						(activity.audioService.getState() == PlayerState.Paused)) {
					if (activity.labelAnimator != null) {
						activity.labelAnimator.start();
					}
				}
			}
		} else if ("com.privano.ruquiabsawt.Audio61001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist could be loaded, so expand it
			activity.expandPlaylist();
		} else if ("com.privano.ruquiabsawt.Audio61001.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			
			// Whether the service should be handed the expanded playlist: it has no
			// playlist yet or already plays the old one.

			boolean syncPlayer = (activity.audioService != null) &&
				((activity.audioService.getPlaylist() == null) ||
				activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

			// Captured before the swap and applied to the expanded playlist, overriding whatever
			// modes it carried.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getPlaylistMode();
			// Also taken from the manager's static getter; a null result skips every step up to
			// hiding the indicator.
			Playlist expandedPlaylist = Audio61001_PlaylistManager.getCurrentPlaylist();

			if (expandedPlaylist != null) {
				// Same steps as PLAYLIST_LOADED, except that the result is not saved here.
				activity.playlist = expandedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);

				// If the service is playing a track from that playlist, make sure
				// that it's playing the same actual track.

				if ((activity.audioService != null) && (activity.playlist != null)) {
					// Same reconciliation as for PLAYLIST_LOADED: a matching but unequal service
					// playlist moves the new playlist's index to the service's current track, and
					// a different one keeps the service from being updated.
					boolean updateService = true;
					Playlist servicePlaylist = activity.audioService.getPlaylist(); 
					if (servicePlaylist != null) {
						Playlist.syncState();
				
						// Check to see if the playlist(s) match and have the same current track,
						// which may be -1.
						
						if (!servicePlaylist.isEqualTo(activity.playlist)) {
							if (servicePlaylist.isSamePlaylist(activity.playlist)) {
								int serviceIndex = servicePlaylist.getCurrentIndex();
								if ((serviceIndex == -1) || !AudioItem.isSame(
										servicePlaylist.getItem(serviceIndex),
										activity.audioService.getCurrentItem())) {
									serviceIndex = -1;
									AudioItem serviceItem = activity.audioService.getCurrentItem();
									if (serviceItem != null) {
										serviceIndex = activity.playlist.indexOf(serviceItem);
										if (serviceIndex == -1) {
											serviceIndex = activity.playlist.indexOf(serviceItem.getUri());
										}
									}
								}

								if (activity.playlist.isValidIndex(serviceIndex)) {
									activity.playlist.setCurrentIndex(serviceIndex);													
								}
							} else {
								updateService = false;
							}
						}
						
						if (updateService) {
							activity.playlist.setPlayerState(activity.audioService.getState());
						}
					}
					if (updateService) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
				}
				
				activity.refreshList(activity.getListView());			
				activity.updateShuffleIcon(activity.getPlaylistMode());
				activity.updateRepeatIcon(activity.getRepeatMode());
				
				if (syncPlayer) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// The spinner is hidden even when no expanded playlist is available.
			activity.hideRefreshing();
		} else if ("com.privano.ruquiabsawt.Audio61001.PlaylistManager.broadcast.ERROR".equals(action)) {
			// Without a STATUS extra the refreshing indicator stays as it is.
			String status = intent.getStringExtra("com.privano.ruquiabsawt.PlaylistManager.extra.STATUS");
			if (status != null) {
				// Only ERROR_EXPANDING is acted on. STATUS must be a CacheError name or valueOf
				// throws.
				CacheError error = CacheError.valueOf(status);
				switch (error) {
					case ERROR_EXPANDING:
						activity.hideRefreshing();
						break;
				}
			}
			
		}
    }
}
