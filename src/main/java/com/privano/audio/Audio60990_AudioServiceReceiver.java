/*
 * Turns the player service's broadcasts into updates on the Audio60990 screen. STATE_CHANGED
 * drives the play/pause buttons, seek bar, time label and label animator, POSITION_CHANGED moves
 * the seek bar and time text, and NOW_PLAYING_TEXT_CHANGED and ERROR set the track title. The
 * receiver writes straight into the activity's package-visible fields and helpers, which can be
 * null while views are not bound, so each access is checked first. After every state change the
 * list adapter is redrawn.
 */
package com.privano.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Applies player broadcasts to the activity's UI. Everything is ignored unless the service is
 * playing this activity's playlist.
 */
public class Audio60990_AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Final and set once in the constructor; the receiver keeps the activity for as long as it is
     * registered.
     */
    final Audio60990 activity;

    public Audio60990_AudioServiceReceiver(Audio60990 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (activity.isPlayingPlaylist()) {
            if ("com.privano.ruquiabsawt.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.privano.ruquiabsawt.extra.STATE");
                intent.getIntExtra("com.privano.ruquiabsawt.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a null or unknown state string, so the STATE extra must
                // be a PlayerState name.
                PlayerState state = PlayerState.valueOf(stateStr);
                switch (state) {
                    // Preparing takes the title from the service, sets the buttons as Playing
                    // does, shows the time label steadily and resets the position to 0 and 0:00
                    // before any POSITION_CHANGED arrives.
                    case Preparing: {
                        if (activity.audioService != null) {
                            activity.setTrackTitle(
                                    activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        if (activity.labelAnimator != null) {
                            if (activity.currentTimeView != null) {
                                // Stopping the animator and then forcing VISIBLE leaves the time
                                // label shown, whatever state the animator last left it in.
                                activity.labelAnimator.stop();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;
                    }
                    // The seek bar is looked up again here because onStop may have cleared it. The
                    // title is cleared unless it already shows the no_track text.
                    case Stopped: {
                        if (activity.seekBar == null) {
                            activity.seekBar =
                                    (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        activity.updatePlayPauseButtons(false);
                        if (activity.labelAnimator != null) {
                            if (activity.currentTimeView != null) {
                                activity.labelAnimator.stop();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (activity.statusText != null) {
                            if (!activity.statusText
                                    .equals(activity.getString(R.string.no_track))) {
                                activity.setTrackTitle("");
                            }
                        }
                        break;
                    }
                    case Playing: {
                        // Playing resyncs the seek bar through updateSeekBar, puts the buttons in
                        // their playing form and shows the time label steadily.
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        if (activity.labelAnimator != null) {
                            if (activity.currentTimeView != null) {
                                activity.labelAnimator.stop();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    case Paused: {
                        activity.updatePlayPauseButtons(false);
                        if (activity.labelAnimator != null) {
                            // Paused starts the label animator and leaves currentTimeView's
                            // visibility to it; Preparing, Stopped and Playing each stop it again.
                            activity.labelAnimator.start();
                        }
                        break;
                    }
                    // Any other PlayerState changes nothing apart from the adapter redraw below.
                    default:
                        break;
                }
                // Redrawn after every state change, so the row indicators follow the player.
                BaseAdapter audioListAdapter =
                        (BaseAdapter) activity.getListAdapter();
                // getListAdapter is cast to BaseAdapter, so the list's adapter must be a
                // BaseAdapter subclass or the cast throws ClassCastException.
                if (audioListAdapter != null) {
                    audioListAdapter.notifyDataSetChanged();
                }
            } else if ("com.privano.ruquiabsawt.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored while no seek bar is cached.
                if (activity.seekBar != null) {
                    // The same SEEK_POSITION value becomes both the seek bar progress and the time
                    // passed to TimeFormatter, so the seek bar's max must use that unit; a missing
                    // extra shows 0.
                    int seekPosition =
                            intent.getIntExtra("com.privano.ruquiabsawt.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.privano.ruquiabsawt.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlaying =
                        intent.getStringExtra("com.privano.ruquiabsawt.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the player is stopped, the title is blanked
                // instead, unless it already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = activity.getString(R.string.no_track);
                } else if (activity.audioService != null
                        && activity.audioService.getState() == PlayerState.Stopped) {
                    if (activity.statusText != null) {
                        if (!activity.statusText
                                .equals(activity.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                // Example: an empty text becomes no_track; "Track 3" while stopped, with a title
                // other than no_track, becomes ""; "Track 3" in any other case is shown as it is.
                activity.setTrackTitle(nowPlaying);
            } else if (!"com.privano.ruquiabsawt.broadcast.TRACK_CHANGED".equals(action)
                    && "com.privano.ruquiabsawt.broadcast.ERROR".equals(action)) {
                // ERROR puts the service's message in the title; without ERROR_MESSAGE the title
                // stays as it was. TRACK_CHANGED matches no branch and has no effect.
                String trackErrorMsg =
                        intent.getStringExtra("com.privano.ruquiabsawt.extra.ERROR_MESSAGE");
                if (trackErrorMsg != null) {
                    activity.setTrackTitle(trackErrorMsg);
                }
            }
        }
    }
}
