/*
 * Mirrors the audio service's broadcasts onto the Audio60997 screen. After the isPlayingPlaylist
 * check, each action updates the activity's own fields and views. State changes drive the seek
 * bar, elapsed time, play buttons, blinking time label and title. Position changes move the seek
 * bar, and text or error broadcasts set the title. A missing or unknown state name returns early,
 * so no exception escapes onReceive and the list is not redrawn.
 */
package com.privano.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Every broadcast is ignored unless the service is playing this activity's playlist.
 */
public class Audio60997_AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * Final activity reference. The receiver reads and writes its seekBar, timeCurrent,
	 * labelAnimator and statusText fields directly.
	 */
	final Audio60997 activity;

	public Audio60997_AudioServiceReceiver(Audio60997 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Tested before the action, so broadcasts for another playlist change nothing on this
		// screen.
		if (activity.isPlayingPlaylist()) {
			if ("com.privano.ruquiabsawt.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.privano.ruquiabsawt.extra.STATE");
				final int playerType = intent.getIntExtra(
						"com.privano.ruquiabsawt.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name is ignored.
				if (stateName == null) {
					return;
				}
				final PlayerState state;
				try {
					state = PlayerState.valueOf(stateName);
				} catch (IllegalArgumentException e) {
					return;
				}
				switch (state) {
				case Preparing:
					// With no bound service, the title is left as it was.
					if (activity.audioService != null) {
						String trackTitle = activity.audioService.getNowPlayingText();
						activity.setTrackTitle(trackTitle);
					}
					activity.updatePlayButtons(true);
					if (activity.labelAnimator != null && activity.timeCurrent != null) {
						activity.labelAnimator.stop();
						activity.timeCurrent.setVisibility(View.VISIBLE);
					}
					// Only Stopped looks up a null seekBar. Here a missing view just skips the
					// reset.
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setTimeCurrent("0:00");
					break;
				case Playing:
					activity.updateSeekBar();
					activity.updatePlayButtons(true);
					if (activity.labelAnimator != null && activity.timeCurrent != null) {
						activity.labelAnimator.stop();
						activity.timeCurrent.setVisibility(View.VISIBLE);
					}
					break;
				case Stopped:
					// The seek bar is looked up lazily and cached in the activity field for later
					// broadcasts.
					if (activity.seekBar == null) {
						activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setTimeCurrent("0:00");
					activity.updatePlayButtons(false);
					if (activity.labelAnimator != null && activity.timeCurrent != null) {
						activity.labelAnimator.stop();
						activity.timeCurrent.setVisibility(View.VISIBLE);
					}
					// On stop the title is cleared, unless it already shows the no_track
					// placeholder.
					if (activity.statusText != null && !activity.statusText.equals(
							activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				case Paused:
					activity.updatePlayButtons(false);
					// Paused leaves the elapsed time and the seek bar at their last values.
					if (activity.labelAnimator != null) {
						activity.labelAnimator.start();
					}
					break;
				default:
					break;
				}
				// Rows are redrawn after every recognised state so their play indicators update.
				final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.privano.ruquiabsawt.broadcast.POSITION_CHANGED".equals(action)) {
				// Without a cached seek bar, position broadcasts change neither the bar nor the
				// time text. A missing extra counts as 0.
				if (activity.seekBar != null) {
					final int seekPosition = intent.getIntExtra(
							"com.privano.ruquiabsawt.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setTimeCurrent(TimeFormatter.format(seekPosition));
				}
			} else if ("com.privano.ruquiabsawt.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				final String text = intent.getStringExtra(
						"com.privano.ruquiabsawt.extra.NOW_PLAYING_TEXT");
				String nowPlaying = null;
				// Empty text shows the no_track placeholder. While stopped, real text is blanked
				// unless the current title is that placeholder.
				if (text == null || text.length() == 0) {
					nowPlaying = activity.getString(R.string.no_track);
				} else {
					nowPlaying = text;
					if (activity.audioService != null &&
							activity.audioService.getState() == PlayerState.Stopped &&
							activity.statusText != null && !activity.statusText.equals(
									activity.getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				// Example: an empty extra while stopped still shows no_track, because the blanking
				// test sits only in the non-empty branch.
				activity.setTrackTitle(nowPlaying);
			} else if (!"com.privano.ruquiabsawt.broadcast.TRACK_CHANGED".equals(action)
					&& "com.privano.ruquiabsawt.broadcast.ERROR".equals(action)) {
				final String text = intent.getStringExtra(
						"com.privano.ruquiabsawt.extra.ERROR_MESSAGE");
				// A null message keeps the current title.
				if (text != null) {
					activity.setTrackTitle(text);
				}
			}
		}
	}

}
