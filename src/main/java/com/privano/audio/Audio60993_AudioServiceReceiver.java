/*
 * Keeps the Audio60993 screen in step with the audio service by turning the service's broadcasts
 * into UI updates. Each broadcast is first checked with isPlayingThisPlaylist and then dispatched
 * on its action. State changes drive the seek bar, elapsed-time text, play/pause buttons, blinking
 * time label and track title. Position changes move the seek bar and time text, and text or error
 * broadcasts replace the title. The receiver reads and writes the activity's package-visible
 * fields and views directly inside onReceive.
 */
package com.privano.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Registered in onStart for the service's five broadcasts. Every broadcast is ignored unless the
 * service is playing this activity's playlist.
 */
public class Audio60993_AudioServiceReceiver extends
		BroadcastReceiver {
	/**
	 * Final reference given at construction. Every branch reads and writes this activity's fields,
	 * such as seekBar, labelAnimator and statusText.
	 */
	final Audio60993 activity;

	public Audio60993_AudioServiceReceiver(Audio60993 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Checked on every broadcast before the action is examined, so updates for another
		// playlist never touch this screen.
		if (this.activity.isPlayingThisPlaylist()) {
			if ("com.privano.ruquiabsawt.broadcast.STATE_CHANGED"
					.equals(action)) {
				String state = intent.getStringExtra("com.privano.ruquiabsawt.extra.STATE");
				intent.getIntExtra("com.privano.ruquiabsawt.extra.PLAYER_TYPE", 0);
				
				// valueOf throws when the STATE extra is null or not a PlayerState name.
				PlayerState playerState = PlayerState.valueOf(state);
				
				switch (playerState) {
				case Stopped:
					// Only the Stopped branch looks up the seek bar when the field is null, and
					// later broadcasts then reuse the cached view.
					if (this.activity.seekBar == null) {
						this.activity.seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);
					}

					if (this.activity.seekBar != null) {
						this.activity.seekBar.setProgress(0);
					}

					// Stopped resets the elapsed time to 0:00 and passes false to
					// updatePlayPauseButtons, the same as Paused.
					this.activity.setCurrentTimeText("0:00");
					this.activity.updatePlayPauseButtons(false);

					if (this.activity.labelAnimator != null && this.activity.timeCurrentView != null) {
						this.activity.labelAnimator.stop();
						this.activity.timeCurrentView.setVisibility(View.VISIBLE);
					}

					// On stop, the title is cleared unless it already shows the "no track" text.
					if (this.activity.statusText != null
							&& !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
						this.activity.setTrackTitle("");
					}
					break;

				case Playing:
					// Playing leaves the title alone and lets updateSeekBar refresh the bar.
					this.activity.updateSeekBar();
					this.activity.updatePlayPauseButtons(true);

					if (this.activity.labelAnimator != null && this.activity.timeCurrentView != null) {
						this.activity.labelAnimator.stop();
						this.activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;

				// Paused keeps the current time but starts it blinking. Stopped, Playing and
				// Preparing stop the blinking and force the label visible.
				case Paused:
					this.activity.updatePlayPauseButtons(false);
					if (this.activity.labelAnimator != null) {
						this.activity.labelAnimator.start();
					}
					break;

				case Preparing:
					// The title comes from the service's now-playing text. With no bound service,
					// the old title stays.
					if (this.activity.audioService != null) {
						this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
					}
					
					this.activity.updatePlayPauseButtons(true);

					if (this.activity.labelAnimator != null && this.activity.timeCurrentView != null) {
						this.activity.labelAnimator.stop();
						this.activity.timeCurrentView.setVisibility(View.VISIBLE);
					}

					// Unlike Stopped, a null seekBar is not looked up here, so the reset is
					// skipped until the view has been cached.
					if (this.activity.seekBar != null) {
						this.activity.seekBar.setProgress(0);
					}

					this.activity.setCurrentTimeText("0:00");
					break;
				}

				// Every state change redraws the rows so the playing row's state is updated.
				BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.privano.ruquiabsawt.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Without a cached seekBar, neither the bar nor the time text changes. A missing
				// position extra reads as 0.
				if (this.activity.seekBar != null) {
					int seekPosition = intent.getIntExtra("com.privano.ruquiabsawt.extra.SEEK_POSITION", 0);

					this.activity.seekBar.setProgress(seekPosition);
					this.activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.privano.ruquiabsawt.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent.getStringExtra("com.privano.ruquiabsawt.extra.NOW_PLAYING_TEXT");
				
				// Empty text shows "no track". While stopped, new text clears the title instead,
				// unless it already reads "no track".
				if (text == null || text.length() == 0) {
					text = this.activity.getString(R.string.no_track);
				} else if (this.activity.audioService != null
						&& this.activity.audioService.getState() == PlayerState.Stopped
						&& this.activity.statusText != null
						&& !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
					text = "";
				}

				this.activity.setTrackTitle(text);
			} else if ("com.privano.ruquiabsawt.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.privano.ruquiabsawt.broadcast.ERROR"
					.equals(action)) {
				// A null message leaves the current title in place.
				String message = intent.getStringExtra("com.privano.ruquiabsawt.extra.ERROR_MESSAGE");
				if (message != null)
					this.activity.setTrackTitle(message);
			}
		}
	}
}
