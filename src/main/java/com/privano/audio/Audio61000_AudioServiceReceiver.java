/*
 * Turns player broadcasts into Audio61000 view updates, and acts only when isPlaybackActive
 * returns true. A state change switches the play/pause buttons, resets or refreshes the seek bar
 * and current time, and starts or stops the label animator, then redraws the list rows. Position,
 * now-playing text and error broadcasts update the seek bar, the time label or the track title
 * directly. Fields of the activity such as seekBar, statusText and labelAnimator are read and
 * changed in place, and any of them may be null.
 */
package com.privano.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Applies AudioService broadcasts to the activity's controls. It is registered in onStart and
 * unregistered in onStop.
 */
public class Audio61000_AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Set once in the constructor; the receiver reaches the activity's views and service through
     * it.
     */
    final Audio61000 activity;

    public Audio61000_AudioServiceReceiver(Audio61000 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Every broadcast is ignored unless the service holds this activity's playlist.
        if (this.activity.isPlaybackActive()) {
            if ("com.privano.ruquiabsawt.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.privano.ruquiabsawt.extra.STATE");
                intent.getIntExtra("com.privano.ruquiabsawt.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlayerState constant; valueOf throws for
                // null or unknown names.
                PlayerState playerState = PlayerState.valueOf(stateName);
                switch (playerState) {
                    case Preparing:
                        // This broadcast carries no title, so the title is taken from the service
                        // when it is bound.
                        if (this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        // Preparing shows the same buttons as Playing, and resets the progress and
                        // the time to zero.
                        this.activity.updatePlayPauseButtons(true);
                        if ((this.activity.labelAnimator != null) && (this.activity.timeCurrentView != null)) {
                            this.activity.labelAnimator.stop();
                            this.activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Stopped is the only state that looks the seek bar up again when the
                        // field is null, so the bar can still be reset to zero.
                        if (this.activity.seekBar == null) {
                            this.activity.seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTime("0:00");

                        this.activity.updatePlayPauseButtons(false);
                        if ((this.activity.labelAnimator != null) && (this.activity.timeCurrentView != null)) {
                            this.activity.labelAnimator.stop();
                            this.activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The "no track" text is kept when stopping; any other title is cleared.
                        if (this.activity.statusText != null) {
                            if (!this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                                this.activity.setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        // Playing calls updateSeekBar instead of resetting the progress, so the
                        // bar follows the service rather than going to zero.
                        this.activity.updateSeekBar();
                        this.activity.updatePlayPauseButtons(true);
                        if ((this.activity.labelAnimator != null) && (this.activity.timeCurrentView != null)) {
                            this.activity.labelAnimator.stop();
                            this.activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        this.activity.updatePlayPauseButtons(false);
                        // Paused starts the label animator; the other handled states stop it
                        // and show the current time again.
                        if (this.activity.labelAnimator != null)
                            this.activity.labelAnimator.start();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so they reflect the new state.
                BaseAdapter baseAdapter = (BaseAdapter) this.activity.getListAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            } else if ("com.privano.ruquiabsawt.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar the position is dropped, and the time label is not updated
                // either.
                if (this.activity.seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // updateSeekBar sets from getDuration.
                    int pos = intent.getIntExtra("com.privano.ruquiabsawt.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(pos);

                    // TimeFormatter turns the raw position into label text, while the reset paths
                    // write "0:00" directly.
                    this.activity.setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.privano.ruquiabsawt.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.privano.ruquiabsawt.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes "no track". While the service is stopped, any
                // other text is blanked unless "no track" is already shown.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = this.activity.getString(R.string.no_track);
                } else if ((this.activity.audioService != null)
                        && (this.activity.audioService.getState() == PlayerState.Stopped)
                        && (this.activity.statusText != null)
                        && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                this.activity.setTrackTitle(nowPlayingText);
            } else if ("com.privano.ruquiabsawt.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.privano.ruquiabsawt.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.privano.ruquiabsawt.extra.ERROR_MESSAGE");
                // A missing message leaves the title unchanged; otherwise the error text replaces
                // the title until another broadcast sets it.
                if (msg != null) {
                    this.activity.setTrackTitle(msg);
                }
            }
        }
    }
}
