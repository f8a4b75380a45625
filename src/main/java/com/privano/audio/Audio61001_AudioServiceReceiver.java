/*
 * Mirrors the audio service's broadcasts onto Audio61001's controls. Player state drives the
 * play/pause buttons, the seek bar, the elapsed-time label and its blinking. Position updates move
 * the seek bar and the time, and now-playing and error texts become the track title. After any
 * state change every list row is redrawn, so the playing row's look follows the state. The
 * receiver reads and writes activity fields directly, including seekBar, which it may look up
 * itself.
 */
package com.privano.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Respond to broadcasts from the audio player Service
 *
 */
public class Audio61001_AudioServiceReceiver extends BroadcastReceiver {
   
	/**
	 * The constructor sets this once; its fields such as seekBar, labelAnimator and statusText are
	 * read and sometimes assigned here.
	 */
	final Audio61001 activity;

    public Audio61001_AudioServiceReceiver(Audio61001 audio61001) {
		this.activity = audio61001;
	}

	@Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
		// Every broadcast is ignored unless the service holds this activity's playlist, so another
		// playlist's playback leaves this screen alone.
		if (activity.isPlayingPlaylist()) {
			if ("com.privano.ruquiabsawt.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.privano.ruquiabsawt.extra.STATE");
				intent.getIntExtra("com.privano.ruquiabsawt.extra.PLAYER_TYPE", 0);
				// The STATE extra must be present and be a PlayerState name; anything else makes
				// valueOf throw.
				switch (PlayerState.valueOf(state)) {
					// A new track is starting: the title comes from the service when bound, the
					// buttons show playing, and the seek bar and time restart at 0:00.
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());				
						}
						activity.updatePlayPauseButtons(true);
						if ((activity.labelAnimator != null) && (activity.timeCurrentView != null)) {
							activity.labelAnimator.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);							
						}
						activity.setElapsedTime("0:00");
						break;
						
					// Unlike Preparing, the seek bar is resynced through the activity instead of
					// reset, so resuming keeps the position.
					case Playing:
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						if ((activity.labelAnimator != null) && (activity.timeCurrentView != null)) {
							activity.labelAnimator.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
							
					// Paused makes the elapsed-time label blink. Preparing, Playing and Stopped
					// stop the blinking and show the label.
					case Paused:
						activity.updatePlayPauseButtons(false);							
						if (activity.labelAnimator != null) {
							activity.labelAnimator.start();
						}
						break;
							
					case Stopped:
						// The bar may not be cached yet when Stopped arrives, so it is looked up
						// by id; if the layout has none, only the time label is reset.
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);							
						}
						activity.setElapsedTime("0:00");
						activity.updatePlayPauseButtons(false);
						if ((activity.labelAnimator != null) && (activity.timeCurrentView != null)) {
							activity.labelAnimator.stop();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						
						// On stop the title is blanked unless it already shows the no_track text.
						if ((activity.statusText != null) && 
								!activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
				}
				
				// Redraws every row after any state change.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();					
				}				
			} else if ("com.privano.ruquiabsawt.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// A missing SEEK_POSITION counts as 0; the same value drives the bar and,
					// through TimeFormatter, the time label.
					int newPosition = intent.getIntExtra("com.privano.ruquiabsawt.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(newPosition);
					activity.setElapsedTime(TimeFormatter.format(newPosition));																											
				}
			} else if ("com.privano.ruquiabsawt.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.privano.ruquiabsawt.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the player is stopped, a real title is
				// blanked so it matches the Stopped handling above.
				if ((text == null) || (text.length() == 0)) {
					text = activity.getString(R.string.no_track);
				} else {
					// Keep the display cleared while the player is stopped
					if ((activity.audioService != null) && (activity.audioService.getState() == PlayerState.Stopped) &&
							(activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						text = "";
					}
				}
				activity.setTrackTitle(text);
			} else if ("com.privano.ruquiabsawt.broadcast.ERROR".equals(action)) {
				// A missing message leaves the current title in place.
				String message = intent.getStringExtra("com.privano.ruquiabsawt.extra.ERROR_MESSAGE");
				if (message != null) {
					activity.setTrackTitle(message);
				}				
			}
		}
    }
}
