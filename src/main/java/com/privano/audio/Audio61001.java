/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, with
 * downloads and cached progress handled by an AudioCacheService. onCreate wires the player buttons
 * and either builds the playlist at once from resource arrays or asks the playlist manager service
 * to load it from a saved JSON file. onStart binds to the audio service and registers three
 * broadcast receivers, and onStop saves an expandable playlist, unbinds and unregisters them. The
 * fields that hold the services and the playlist are package-visible and are passed, along with
 * this activity, to the connection and receiver objects. Shuffle and repeat modes persist in the
 * shared preferences "com.privano.ruquiabsawt.AudioActivity", while the list scroll position
 * persists in the activity's own private preferences.
 */
package com.privano.audio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * This activity displays a list of audio tracks and provides support for audio playback.
 * It includes the following:
 * <ul>
 * <li>a ListView for the Activity's UI that includes the list of audio tracks.</li>
 * <li>the options menu, which lets the user set the playlist order and
 * repeat modes.</li>
 * <li>the audio player user controls</li>
 * </ul>
 *
 */
public class Audio61001 extends SherlockListActivity implements android.view.View.OnClickListener {
	
	/* Dialog ids */
	
	private static final int DIALOG_ABOUT = 0;
	/**
	 * onCreateDialog builds each dialog id once, and onPrepareDialog runs every time showDialog is
	 * called. For id 3, the progress dialog, that is the step that starts loading the information
	 * later shown in dialog 2.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/* Context menu groups */
	
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	/**
	 * Items in the long-press menu carry one of these group ids to name the action, and their item
	 * id carries the list row position. onContextItemSelected switches on the group and turns the
	 * item id back into a playlist index.
	 */
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;
	
	/* Playlist and service state */
	
	private ServiceConnection audioConnection = new AudioPlayerLegacyServiceConnection(this);
	private ServiceConnection cacheConnection = new AudioPlayerLegacyCacheConnection(this);
	
	/**
	 * May be null while the cache service is not connected. Each use in this class checks for
	 * null, and download and delete fall back to starting AudioCacheService with an Intent
	 * instead.
	 */
	AudioCacheService cacheService;
	AudioService audioService;
	
	boolean cacheReady;
	/**
	 * Set whenever bindService is called. onStart therefore does not bind a second time while a
	 * connection is pending, and onStop still unbinds if the connection has not reported back yet.
	 */
	private boolean bindRequested = false;
	/**
	 * Checked by playTrack to choose between binding now and updating the seek bar at once. onStop
	 * resets it together with bindRequested.
	 */
	boolean serviceBound = false;
	
	/**
	 * The activity's own playlist, which can be a different object from
	 * audioService.getPlaylist(). isSamePlaylist decides whether the service is currently playing
	 * this list, and several actions act on the service only when it is.
	 */
	Playlist playlist;
	
	/**
	 * Computed from the track type and file resource arrays, and kept in the saved instance state.
	 * When true, the playlist goes through the manager service: it is loaded in onCreate, saved in
	 * onStop and reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Set while the Activity is being recreated for a configuration change.
	 */
	private boolean retainingConfig;
	
	/**
	 * True until the list has been shown for the first time after a fresh start.
	 */
	boolean initialSync;
	
	/**
	 * Scroll state of the ListView. onRestoreInstanceState reads it, onResume applies it once and
	 * then sets it back to null so later resumes don't jump back to an old position.
	 */
	private Parcelable listState;

	/* Receivers */
	
	private Audio61001_AudioServiceReceiver audioServiceReceiver;
	private Audio61001_SetRingtoneReceiver ringtoneReceiver;
	private Audio61001_PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Use an animator to blink the label associated with the SeekBar
	 */
	LabelAnimator labelAnimator = new LabelAnimator(new BlinkTask3(this));
	
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	static boolean autoResume = true;
	
	/* Progress bar */
	
	SeekBar seekBar;
	private TextView trackTitleView;
	TextView timeCurrentView;
	private TextView timeTotalView;

	/**
	 * Posted on the seek bar one second after updateSeekBar finds the service playing, so the
	 * progress display is refreshed while a track runs.
	 */
	Runnable progressUpdater = new ProgressUpdater4(this);
	
	/* UI buttons */
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/* Song Info dialog */

	private View trackInfoView;
	/**
	 * Saved and restored across recreation. onPrepareDialog fills the track info dialog only when
	 * this is true, and onCreate passes a max age of 0 instead of a day to loadPlaylist when it or
	 * a pending track-info request is restored.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Metadata shown in the track info dialog. Each value goes into the saved instance state. A
	 * null or empty value hides that field's heading, divider line and text in onPrepareDialog,
	 * except the title, which falls back to a "no title" string.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, 
		trackInfoShoutcast, trackInfoDescription;

	/**
	 * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it only while
	 * the dialog is showing, and onCreate reads it back with a default of 0.
	 */
	int trackInfoScrollY;
	
	/**
	 * Item whose details are being fetched. It is set just before
	 * showDialog(DIALOG_GETTING_TRACK_INFO), onPrepareDialog reads it to start the loader, and it
	 * is saved as a Parcelable so the request survives recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The metadata loader that is running. onDestroy cancels it so it does not outlive the
	 * activity, and an asset that fails to open clears it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheStateSyncTask cacheStateTask;
	
	/**
	 * Mirrors the text last passed to setTrackTitle, even when the title view was missing, so that
	 * onCreate can put the same text back after recreation.
	 */
	String statusText;
	
	/* ActionBar */
	
	private boolean needRefreshAction;
	/**
	 * Non-null only after onCreateOptionsMenu runs with needRefreshAction true. showRefreshing and
	 * hideRefreshing swap its action view between the progress layout and nothing.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made while refreshMenuItem did not exist yet. onCreateOptionsMenu
	 * replays it, and it is saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshInProgress;
	
	/* Other  */

	private ImageView backgroundImage;
	
	/**
	 * Read from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * -1 means not yet resolved. onCreate asks ActionBarHelper for the theme only in that case,
	 * and the result is used for the action bar and for the app title in share text.
	 */
	int themeId = -1;
	
	/**
	 * Kept and reused by showMessage, so a new message replaces the text of the toast already on
	 * screen instead of queueing another one.
	 */
	private Toast toast = null;
	
	/**
	 * These flags decide which long-press menu entries are offered. onContextItemSelected checks
	 * them again before running the matching action.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareInMenu = true;
	boolean blinkVisible = false;

	/**
	 * Added to a list row position to get the playlist index in onListItemClick,
	 * onCreateContextMenu and onContextItemSelected. At its default of 0, row 3 maps to playlist
	 * index 3.
	 */
	private int indexOffset;
	
	/**
	 * Used by onPrepareDialog to post error runnables, so they run after the prepare callback
	 * returns instead of inside it.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation recorded at the end of onCreate; -1 until then.
	 */
	private int rotation = -1;

	/**
	 * Build the "listening to" text describing the given item
	 */

	private String describeItem(AudioItem item) {
		// The description starts empty, so a null item, or an item with neither title nor URI,
		// gives the listening_to template filled with an empty string.
		String description = "";

		if (item != null) {
			description = item.getTitle();
			if ((description != null) && (description.length() > 0)) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();

				boolean hasArtist = 
					(artist != null) && (artist.length() > 0);
				boolean hasAlbum = 
					(album != null) && (album.length() > 0);
				boolean hasYear =
					(year != null) && (year.length() > 0);

				// Worked example: title "Intro", artist "X", no album and year "Y" give "Intro (X,
				// Y)". With only an album "Z" the result is "Intro (Z)". The parentheses are added
				// only when at least one of the three fields is non-empty.
				if (hasArtist ||hasAlbum || hasYear) {
					description += " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", " + album;
						}
						if (hasYear) {
							description += ", " + year; 
						}
					} else if (hasAlbum) {
						description += album; 	
						if (hasYear) {
							description += ", " + year; 
						}
					} else if (hasYear) {
						description += year; 
					}
					description += ")"; 
				}
				// The URI is appended after a space only in the titled branch. An untitled item
				// uses its URI alone, so "Intro (X)" with URI u becomes "Intro (X) u".
				if (item.hasUri()) {
					if (description.length() > 0) {
						description = description + " ";
					}
					description = description + item.getUri();
				}
			} else {
				String uri = item.getUri();
				if ((uri != null) && (uri.length() > 0)) {
					description = item.getUri();
				} else {
					description = "";
				}
			}
		}
		
		// The assembled text is passed as the format argument of the listening_to string resource,
		// never shown raw.
		return getString(R.string.listening_to, description);
	}
	
	/**
	 * Set the given track as the system ringtone, alarm tone,
	 * or notification tone
	 *
	 * @param position Index for the selected track.
	 * @param toneType Type to set (RingtoneManager.TYPE_RINGTONE,
	 * 	RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM)
	 */
	private void setRingtone(int position, int toneType) {
		// External storage must be mounted before anything else is checked. Every failure path
		// shows a long toast and returns without starting the service.
		String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem selected = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					selected = playlist.getItem(position);
				}
				if (selected != null) {
					// A live stream can't become a tone. ringtoneTypeName puts the requested kind,
					// such as ringtone or alarm sound, into the message.
					if (selected.getSource().isLive()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, ringtoneTypeName(toneType)),
							Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && (toneType == RingtoneManager.TYPE_RINGTONE)) {
						// Only the ringtone type is refused on a device without a phone radio, as
						// reported by hasPhone. Notification and alarm sounds still go ahead.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else {
						// The work runs in SetRingtoneService. Its RINGTONE_SET and ERROR
						// broadcasts come back to the ringtoneReceiver registered in onStart.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.privano.ruquiabsawt.SetRingtoneService.AUDIO_ITEM", selected);
						intent.putExtra("com.privano.ruquiabsawt.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.privano.ruquiabsawt.SetRingtoneService.RINGTONE_TYPE", toneType);
						startService(intent);				
					}								
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();				
			}
       } else {
    	   Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(toneType)),
	    		   Toast.LENGTH_LONG).show();
       }
	}
	
	/**
	 * Load the playlist. May result in beginning the expansion as well.
	 */
	
	private void loadPlaylist(long maxAge) {
		// Asks the manager service to read the saved JSON playlist. maxAge in milliseconds is
		// passed through for the manager to judge whether the saved copy is recent enough. The
		// outcome arrives as a playlist broadcast to playlistReceiver.
		Intent intent = new Intent("com.privano.ruquiabsawt.Audio61001.PlaylistManager.action.LOAD", null,
			this, Audio61001_PlaylistManager.class);
		intent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME", "Audio61001_playlist.json");
		intent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Refresh the display of the audio track list.
	 *
	 * @param listView The ListView that contains the list of audio tracks
	 */
	
	void refreshList(ListView listView) {

		if (listView != null) {
			// The adapter is created only on the first call. Later calls hand the current playlist
			// to the same adapter, so the ListView keeps its adapter and only its data changes.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio61001));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// Restores the row index and pixel offset that savePosition wrote, so a refresh or
			// re-expansion keeps the user's place. Without saved values the list goes to row 0 at
			// offset 0.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				// Restore the position within the list from saved state
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// Runs only after a fresh start, since initialSync is true only when onCreate got no
			// saved state. Track 0 starts if the service is idle, or if it is stopped on another
			// playlist. The flag is cleared only when both playlist and service were present, so a
			// call made before binding leaves it for a later refresh.
			if (initialSync && (playlist != null) && (audioService != null)) {
				// On a fresh start, start the first track if the player asks for it.

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() ||
						(audioService.isStopped() && !samePlaylist)) {
					playTrack(0);
				}
				initialSync = false;
			}
		}
		
	}
	
	/**
	 * Update the shuffle indicator button in the playlist to show which
	 * state is selected.
	 *
	 * @param playOrder the new playlist mode
	 */
	void updateShuffleIcon(PlayOrder playOrder) {
		// Any PlayOrder other than SHUFFLE, including values not listed, shows the shuffle-off
		// icon.
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (playOrder) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffle.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					shuffle.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}			
		}
	}
	
	/**
	 * Set the playlist mode, either sequential or shuffle
	 */
	
	private void setPlaylistMode(PlayOrder playOrder, String message) {
		// The mode goes to both the activity's playlist and the service's playlist, because they
		// can be separate objects that each keep their own order.
		if (playlist != null) {
			playlist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}			
		}

		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.setPlayOrder(playOrder);
				if (playOrder == PlayOrder.SHUFFLE) {
					// The service's playlist is shuffled only when there is no activity playlist
					// or hasSameOrder reports that the two orders differ.
					if ((playlist == null) || (!servicePlaylist.
							hasSameOrder(playlist))) {
						servicePlaylist.shuffle();
					}
				}
			}
		}
		
		updateShuffleIcon(playOrder);
		
		// Preserve the mode in shared preferences
		
		SharedPreferences preferences = 
			getSharedPreferences("com.privano.ruquiabsawt.AudioActivity", Context.MODE_PRIVATE);
		// The enum name is stored so getPlaylistMode can turn it back with PlayOrder.valueOf.
		// commit writes synchronously before the message is shown.
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();				
			}
		}
		
		// The options menu passes null here, so a choice from the menu changes the mode without a
		// toast. The indicator buttons pass a text that is shown.
		if ((message != null) && (message.length() > 0)) {
			showMessage(message);
		}
	}
	
	/**
	 * Update the repeat indicator button in the playlist to show the
	 * repeat mode.
	 *
	 * @param repeatMode the new repeat mode
	 */
	void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (repeatMode) {
				case OFF:
					repeat.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeat.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}			
		}
	}

	/**
	 * Set the repeat mode and remember it
	 */
	
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// Unlike the shuffle mode, the repeat mode is set on the service as a whole and on the
		// activity's playlist, not on the service's playlist object.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		// Update the icon
		updateRepeatIcon(repeatMode);
		
		// Preserve the mode in shared preferences
		
		SharedPreferences preferences = 
			getSharedPreferences("com.privano.ruquiabsawt.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();				
			}
		}
		
		if ((message != null) && (message.length() > 0)) {
			showMessage(message);
		}
	}
	
	/**
	 * Show an informational message
	 */
	
	private void showMessage(String message) {
		if ((message != null) && (message.length() > 0)) {
			// The toast is created lazily once with empty text and reused. setText then show on
			// the same instance updates a toast that is still visible.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}			
		}
	}
	
	/**
	 * Update the visibility of the play and pause buttons
	 *
	 * @param active Whether the player is active and playing this playlist
	 */
	
	void updatePlayPauseButtons(boolean active) {
		// The pause button shows only when the caller says the player is active and the service
		// also holds this playlist. Otherwise play shows and pause is hidden. The button lookups
		// are cached in fields.
		boolean playing = active && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
		
	/**
	 * Play the track at the specified index.
	 * 
	 * @param position The index of the track to play.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			// The playlist's current index is set first, so the playlist handed to the service
			// already points at the chosen track.
			playlist.setCurrentIndex(position);
		}
		
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			
			// Create the Intent with the audio track info
			Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			// The action string comes from the service instance itself, and the index travels as
			// an extra that the service reads when it handles the start command.
			intent.putExtra("com.privano.ruquiabsawt.extra.TRACK_INDEX", position);
			startService(intent);
			
			// Clearing the cached title view makes the next updateSeekBar call copy the service's
			// now-playing text into the title, because it sets the title only when this reference
			// is null.
			trackTitleView = null;
			
			// When the service is not bound yet, binding now defers the seek bar update until the
			// connection reports back. When it is bound, the bar is refreshed at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}			
		}
	}
	
	/**
	 * Set the total playback time
	 * 
	 * @param str The String representation of the audio media total time.
	 */
	private void setTotalTime(String str) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(str);	
		}			
	}

	/**
	 * Get the display name for a ringtone type
	 *
	 * @param toneType RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM
	 */
	private String ringtoneTypeName(int toneType) {
		String name;
		// Only the three RingtoneManager types are accepted, and any other value throws
		// IllegalArgumentException. Every caller in this class passes one of the three constants.
		switch (toneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + toneType);
		}
		return name;
	}

	/**
	 * Set the current playback time
	 * 
	 * @param str The String representation of the audio media elapsed time.
	 */
	void setElapsedTime(String str) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(str);	
		}
	}

	/**
	 * Set the title for the current track
	 * 
	 * @param str the String representation of the resource title.
	 */
	final void setTrackTitle(String str) {
		// statusText is stored even when the view can't be found, so it still reaches the saved
		// instance state.
		statusText = str;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(str);	
		}						
	}

	/**
	 * Expand the playlist
	 */
	final void expandPlaylist() {
		// Builds a playlist with folder, modes and owner but no tracks, and publishes it through
		// the manager's static setCurrentPlaylist before starting the service. The manager then
		// reads the tracks from the resource ids given as extras and saves the JSON file
		// afterwards.
		Intent intent = new Intent("com.privano.ruquiabsawt.Audio61001.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio61001_PlaylistManager.class);

		PlaylistExpander expander = new PlaylistExpander(this);
		Playlist newPlaylist = expander
			.setFolder("Audio61001/playlist_461435_503402_61001")
			.setExpandMode(ExpandMode.AUTOMATIC)
			.setPlayOrder(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();
		
		// When build returns null, a toast is shown and the list is redrawn from the existing
		// playlist. No spinner is started in that case.
		if (newPlaylist != null) {
			Audio61001_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILES_RES_ID", R.array.Audio61001_track_files);
			intent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio61001_track_titles);
			intent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio61001_track_descriptions);
			intent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio61001_track_types);
			intent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME", "Audio61001_playlist.json");
			intent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner stays until hideRefreshing runs. If the menu does not exist yet,
			// showRefreshing only records the request.
			showRefreshing();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Get the playback repeat state from the saved prefs, playlist,
	 * or service.
	 *
	 * @return the current repeat mode
	 */
	
	final RepeatMode getRepeatMode() {
		// The saved preference wins, and OFF is used when the key is absent. The playlist, service
		// and OFF fallbacks below apply only when no preferences object is returned.
		RepeatMode repeatMode = null;

		SharedPreferences preferences = 
			getSharedPreferences("com.privano.ruquiabsawt.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			repeatMode = RepeatMode.valueOf(
				preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));			
		}
		
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}

	/**
	 * Get the playlist state from the saved prefs, playlist, or service,
	 * defaulting to SEQUENTIAL
	 *
	 * @return the current playlist mode
	 */
	
	final PlayOrder getPlaylistMode() {
		// Same order of precedence as getRepeatMode: the stored name first, with SEQUENTIAL when
		// the key is absent, and the other sources only when no preferences object is returned.
		PlayOrder playOrder = null;

		SharedPreferences preferences = 
			getSharedPreferences("com.privano.ruquiabsawt.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			playOrder = PlayOrder.valueOf(
				preferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.getPlayOrder();
			} else if (audioService != null) {
				playOrder = audioService.getPlayOrder();
			} else {
				playOrder = PlayOrder.SEQUENTIAL;
			}
		}
		
		return playOrder;
	}
	
	/**
	 * Save the current position in the scrolling list.
	 */
	private void savePosition() {
		// The first visible row and the pixel offset of its top edge are saved. For example, row
		// 12 scrolled 30 px up saves index 12 and top -30, and setSelectionFromTop(12, -30) in
		// refreshList puts it back exactly. An empty list saves top 0.
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null ? 0 : v.getTop());
				
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit(); 
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				
				// Save the playerState and currentTrack for any reference.
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}

	/**
	 * True if the player has this playlist loaded
	 *
	 * @return whether the player is playing this playlist
	 */
	final boolean isPlayingPlaylist() {
		// Both references must be present, and the service's playlist must match this one by
		// isSamePlaylist.
		return (audioService != null) && (playlist != null) && 
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * True if the cache service has a downloaded file for the given URI.
	 */
	final boolean cacheFileExists(String uri) {
		// Short-circuits on a missing service or an empty URI, so getFilePath is called only with
		// a non-empty URI.
		return (cacheService != null) && (uri != null) && (uri.length() > 0) &&
			new File(cacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Does the device support a compatible phone?
	 */
	
	private boolean hasPhone() {
		TelephonyManager manager = (TelephonyManager) 
			getSystemService(Context.TELEPHONY_SERVICE);		
		// A missing TelephonyManager counts as having a phone, so only a device that reports
		// PHONE_TYPE_NONE loses the ringtone option.
		return (manager == null) ||
			(manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);  
	}
	
	/**
	 * Create an Intent for sharing the current track, if possible. Return a generic
	 * intent if nothing is playing.
	 *
	 * @return an Intent for sharing the current track
	 */
	private Intent createShareIntent() {
		String description = "";
		// The text is chosen in this order: the service's now-playing text plus the current item's
		// URI, then the activity playlist's current item via describeItem, and finally the app
		// title. A now-playing text equal to the no_track string is treated as empty.
		if ((audioService != null) && (audioService.hasTrack())) {
			String nowPlayingText = audioService.getNowPlayingText();
			if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
				if (!nowPlayingText.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, 
						nowPlayingText);
				}					
			}

			AudioItem selectedItem = audioService.getCurrentItem();
			if (selectedItem != null) {
				if (selectedItem.hasUri()) {
					if (description.length() > 0) {
						description = description + " ";
					}
					description = description + selectedItem.getUri();
				}
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			description = describeItem(playlist.getCurrentItem());
		}
		
		// The app title is used whenever every source above gave an empty text, so the shared text
		// is never empty.
		if (description.length() == 0) {
			description = getString(R.string.listening_to,  
				ActionBarHelper.getAppTitle(this, themeId));
		}

		// Create an intent for sharing the data with another application.

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, description);		
		
		return sendIntent;
	}

	/**
	 * Show the refresh progress indicator
	 */
	
	private void showRefreshing() {
		// While the menu item does not exist, only the flag is set. onCreateOptionsMenu sees it
		// and calls back here once the item is available.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Hide the refresh progress indicator
	 */
	
	final void hideRefreshing() {
		// The flag is cleared even when there is no menu item, so a later menu rebuild does not
		// restart the spinner.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}
	
	/**
	 * Start the progress update if the audio player is active, else make
	 * sure its stopped.
	 */
	
	final void updateSeekBar() {
		// The seek bar is looked up again on every call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only when the service is playing this playlist. When it plays
			// something else, the bar is disabled and the buttons are left as they are.
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					// Duration and position come from the service in the same unit, so the bar's
					// maximum and progress line up. TimeFormatter turns them into the text labels.
					seekBar.setMax(duration);	
					
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					// A position of -1 is treated as unknown: the bar goes to 0 and the label to
					// "0:00". A duration of -1 is treated the same way for the total-time label
					// below.
					if (position != -1) {
						seekBar.setProgress(position);
						setElapsedTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setElapsedTime("0:00");						
					}

					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");							
					}

					if (audioService.isPlaying()) {
						// A single update is posted one second later, and only while the service
						// is actually playing. A paused track keeps a still bar.
						seekBar.postDelayed(progressUpdater, 1000);						
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call and is given this activity, so seeking
				// acts on the current service.
				seekBar.setOnSeekBarChangeListener(
					new SeekBarProgressListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Start the background process that saves the playlist to speed up future requests
	 */
	
	final void savePlaylist() {
		// setCurrentPlaylist hands the playlist to the manager through a static field. It must run
		// before startService so the manager sees this playlist when it handles SAVE.
		Intent intent = new Intent("com.privano.ruquiabsawt.Audio61001.PlaylistManager.action.SAVE", null, this,
			Audio61001_PlaylistManager.class);
		intent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME", "Audio61001_playlist.json");

		Audio61001_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		
		if (view != null) {
			int id = view.getId();
			// Each tap starts the service with an action string taken from the service instance.
			// Play first gives the service this playlist, resumes from its current index (0
			// without a playlist) and sends player type 0.
			if (id == R.id.play) {				
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, 
						audioService.getClass());
					intent.putExtra("com.privano.ruquiabsawt.extra.TRACK_INDEX", 
						playlist != null ? playlist.getCurrentIndex() : 0);					
					intent.putExtra("com.privano.ruquiabsawt.extra.PLAYER_TYPE", 0);					
					startService(intent);

					Analytics.trackEvent("Audio", "Play", "Audio61001");

				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, 
							audioService.getClass()));					
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, 
						audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, the service moves to the previous track.
				// Otherwise only the activity playlist's cursor moves and the list is redrawn,
				// without starting playback.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, 
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();						
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, 
							audioService.getClass()));
				} else if (playlist != null) {
					// AdvanceReason.MANUAL marks this as a user step, not an automatic advance at
					// the end of a track.
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();						
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggle between sequential and shuffle. 
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycle through the repeat modes for off, single item, and all
				// items.
				RepeatMode repeatMode = getRepeatMode();
				// Each tap moves one step round the cycle: OFF to one track, one track to all
				// tracks, all tracks back to OFF.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, 
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, 
							getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean result = true;
		
		// The item id holds the row position that onCreateContextMenu stored, and indexOffset
		// turns it into a playlist index. An id of -1, and any unknown group, go to the
		// superclass.
		int id = menuItem.getItemId();
		if (id != -1) {
			id += indexOffset;
			switch (menuItem.getGroupId()) {
				case CONTEXT_MENU_GROUP_RINGTONE:
					// The allow flags are checked again here, so an entry still on screen after a
					// flag changed does nothing.
					if (ringtoneAllowed) {
						// Set Ringtone in a background process
						setRingtone(id, RingtoneManager.TYPE_RINGTONE);
					}
					break;
					
				case CONTEXT_MENU_GROUP_NOTIFICATION:
					if (notificationAllowed) {
						// Set Notification Sound in a background process
						setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
					
				case CONTEXT_MENU_GROUP_ALARM:
					if (alarmAllowed) {
						// Set Alarm Sound in a background process
						setRingtone(id, RingtoneManager.TYPE_ALARM);
					}
					break;
					
				case CONTEXT_MENU_GROUP_SHARE:
					if (shareAllowed) {
						// Share the item
						Intent shareIntent = null;
						// Builds the same text as createShareIntent's playlist branch, but for the
						// long-pressed item instead of the current one. Missing playlist or item
						// shows an error toast and nothing is shared.
						if (playlist != null) {
							AudioItem item = playlist.getItem(id);
							if (item != null) {
								String description = describeItem(item);
							
								if (description.length() == 0) {
									description = getString(R.string.listening_to, 
											ActionBarHelper.getAppTitle(this, themeId));
								}
								
								// Create an intent for sharing the data with another application.

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, description);		
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				case CONTEXT_MENU_GROUP_PLAY:
					// Play the track at the selected position				
					playTrack(id);
					Analytics.trackEvent("Audio", "Play", "Audio61001");
					break;

				case CONTEXT_MENU_GROUP_PLAY_NOW:
					// Play the track at the selected position				
					playTrack(id);
					Analytics.trackEvent("Audio", "Play", "Audio61001");
					break;

				case CONTEXT_MENU_GROUP_PAUSE:
					// Pause the selected track if it's the current track.
					boolean pause = false;
					
					// Acts only when the service is playing this playlist and the long-pressed row
					// is its current index. Any other row is ignored without a message.
					if ((audioService != null) && (playlist != null)) {
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (samePlaylist) {
							pause = playlist.isCurrentIndex(id);
						}
						if (pause) {
							audioService.refresh();
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, 
								audioService.getClass()));
						}
					}
					break;

				case CONTEXT_MENU_GROUP_STOP:
					// Stop the selected track if it's the current track.
					boolean stop = false;
					
					if ((audioService != null) && (playlist != null)) {
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (samePlaylist) {
							stop = playlist.isCurrentIndex(id);
						}
						if (stop) {
							audioService.refresh();
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, 
								audioService.getClass()));				
						}
					}
					break;

				case CONTEXT_MENU_GROUP_RESET_POSITION:
					// Reset position within a track to be at the beginning
					boolean reset = false;
					
					// When the chosen row is the service's current track, the service seeks to 0
					// and its cached progress is cleared. Otherwise only the cached progress is
					// cleared, provided the cache service is bound. The list is redrawn whenever
					// either path changed something.
					if ((audioService != null) && (playlist != null)) {
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (samePlaylist) {
							reset = playlist.isCurrentIndex(id);
						}
						
						if (reset) {
							audioService.refresh();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUriAt(id), 0);
							}
						}

						// Even if the item isn't changed in the service Playlist, it will also
						// be in the activity Playlist and that should be updated as well.
						if (!reset) {
							if (cacheService != null) {
								reset = true;
								cacheService.setProgress(playlist.getUriAt(id), 0);
							}
						}

						// Update the list
						if (reset) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case CONTEXT_MENU_GROUP_TRACK_INFO:
					// Show track info
					if (playlist != null) {
						// Storing the item and then calling showDialog makes onPrepareDialog start
						// the matching loader for it.
						AudioItem item = playlist.getItem(id);
						if (item != null) {
							item.getSource().isLive();
							pendingItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
					// Download and play the track at the selected position				
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null) {
							// Only downloadable, non-live items are fetched. When the cache
							// service is not bound, the DOWNLOAD Intent carries AUTOPLAY true to
							// match the direct call's last argument.
							if (item.isDownloadable()) {
								if (!item.getSource().isLive()) {
									if (cacheService != null) {
										cacheService.download(item.getUri(), false, true);
									} else {
										Intent intent = new Intent(
											"com.privano.ruquiabsawt.AudioCache.action.DOWNLOAD", null, 
											getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.privano.ruquiabsawt.extra.FROM_URI", item.getUri());
										intent.putExtra("com.privano.ruquiabsawt.extra.AUTOPLAY", true);
										startService(intent);
									}
									
									Analytics.trackEvent("Audio", "Play", "Audio61001");
								}
							}
						}
					}
					break;

				case CONTEXT_MENU_GROUP_DOWNLOAD:
					// Download the track at the selected position, but don't play it
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null) {
							if (item.isDownloadable()) {
								if (!item.getSource().isLive()) {
									if (cacheService != null) {
										cacheService.download(item.getUri(), false, false);
									} else {
										Intent intent = new Intent(
											"com.privano.ruquiabsawt.AudioCache.action.DOWNLOAD", null, 
											getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.privano.ruquiabsawt.extra.FROM_URI", item.getUri());
										intent.putExtra("com.privano.ruquiabsawt.extra.AUTOPLAY", false);
										startService(intent);										
									}
								}
							}
						}
					}
					break;

				case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
					// Cancel downloading the track at the selected position				
					if (playlist != null) {
						// Cancelling needs a bound cache service. Unlike download and delete,
						// there is no Intent fallback here.
						if (cacheService != null) {
							AudioItem item = playlist.getItem(id);
							if (item != null) {
									cacheService.cancelDownload(item.getUri());
							}
						}
					}
					break;

				case CONTEXT_MENU_GROUP_DELETE:
					// Delete the cached file
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null) {
							if (cacheService != null) {
								// Deletes through the bound service when it is available,
								// otherwise through a DELETE Intent to AudioCacheService.
								cacheService.deleteCachedFile(item.getUri());
							} else {
								Intent intent = new Intent("com.privano.ruquiabsawt.AudioCache.action.DELETE", null, 
									 getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.privano.ruquiabsawt.extra.FROM_URI", item.getUri());
								startService(intent);
							}
						}
					}
					break;

				default:
					result = super.onContextItemSelected(menuItem);
					break;
			}
		} else {
			result = super.onContextItemSelected(menuItem);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The player controls come from a ViewStub. When inflating gives no view, the stub is
		// hidden so no empty space is left.
		setContentView(R.layout.audio_list);
		
		// Inflate the layout stub for the music controls.
		ViewStub music_controls = (ViewStub) findViewById(
			R.id.music_controls);
		if (music_controls != null) {
			music_controls.setLayoutResource(
				R.layout.music_controls);						
			music_controls.setInflatedId(View.NO_ID);
			View controls = music_controls.inflate();
			if (controls != null) {
				TextView trackTitle = (TextView) 
					controls.findViewById(R.id.track_title);
				if (trackTitle != null) {
					// A parse failure is swallowed, so the title keeps its default colour.
					try {
						trackTitle.setTextColor(
							Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
					}							
				}
			} else {
				music_controls.setVisibility(View.GONE);
			}						
		}

		// All six player controls share this activity as their click listener, and onClick
		// dispatches on the view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);						
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);						
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);			
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);			
		}
		View shuffleButton = findViewById(R.id.indicator_shuffle_box);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);			
		}
		View repeatButton = findViewById(R.id.indicator_repeat_box);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);			
		}

		Analytics.init(this);
		
		// Set Action Bar properties
		
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, 
					homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		
		// Add a context menu
		
		registerForContextMenu(listView);
		
		// Get the visual resources
        
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.setImage(backgroundImage, getResources(), R.drawable.audio61001_background_image);			
		}
			
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}

		/* 
		 * Initialize playing state
		 */
		
		boolean restoringTrackInfo = false;
		// Fields come back from the bundle when the activity is recreated. restoringTrackInfo
		// marks that a track-info request or dialog was active, which affects the playlist load
		// below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = (pendingItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// True only on a fresh start, so refreshList may start track 0 just once per fresh start.
		initialSync = (savedInstanceState == null);

		// When the manager is not already loading or expanding, the playlist is loaded through the
		// manager if expandable, or built directly from resources and shown at once.
		if (!Audio61001_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
				R.array.Audio61001_track_types, R.array.Audio61001_track_files);
		
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// Accept a cached playlist up to a day old, unless track info
				// is being shown or restored.

				long maxAge;
				if (!showingTrackInfo && !restoringTrackInfo) {
					// 86,400,000 ms is one day, which matches the maximum age onRestart uses.
					maxAge = 86400000L; 
				} else {
					maxAge = 0;					
				}
				
				loadPlaylist(maxAge);	
			} else {
				// The playlist isn't expandable, so build it directly
				// from the resources.
				
				PlaylistExpander expander = new PlaylistExpander(this);
				playlist = expander
					.setFolder("Audio61001/playlist_461435_503402_61001")
					.setTracks(this, R.array.Audio61001_track_files,
						R.array.Audio61001_track_titles,
						R.array.Audio61001_track_descriptions,
						R.array.Audio61001_track_types)
					.setExpandMode(ExpandMode.AUTOMATIC)
					.setPlayOrder(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setOwner(getClass().getName())
					.build();

				refreshList(listView);
			}
		} else {
			// The Activity has been destroyed and recreated while the Playlist Manager
			// was loading or expanding the playlist
			
			if (savedInstanceState == null) {
				// On recreation with saved state, playlistExpandable and needRefreshAction were
				// already restored. On a fresh start they must be computed here, without starting
				// another load.
				playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio61001_track_types, R.array.Audio61001_track_files);
				needRefreshAction = playlistExpandable;				
			}
			
			// When an expansion is still running, the spinner is shown again.
			if (Audio61001_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}

		// Ensure that the hardware buttons affect the correct audio stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LifecycleTracker.onCreate(this);
		
		AdsHelper2.setup(this);
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
	        rotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The menu is built only when the offset row is a valid playlist index. Items store
		// info.position, not the offset index, so onContextItemSelected adds the offset back
		// exactly once.
		int id = info.position + indexOffset;
		if ((playlist != null) && playlist.isValidIndex(id)) {
			AudioItem item = playlist.getItem(id);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);												
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);						
			}
			// The ringtone entry is offered only when ringtones are allowed and the device has a
			// phone. The other entries depend only on their own flags.
			if (ringtoneAllowed && hasPhone()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CONTEXT_MENU_GROUP_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}			
			if (shareAllowed) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		
			case DIALOG_ABOUT:
				dialog = AboutDialogs.createAboutDialog(this);
				break;
				
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).
					inflate(R.layout.audio_track_info, null);
				
				// Both the OK button and cancelling run a reset handler given this activity.
				dialog = new AlertDialog.Builder(this)
				    .setTitle(R.string.track_info_dialog_title)
				    .setView(trackInfoView)
				    .setPositiveButton(android.R.string.ok,
				    	new ResetDialogOnClick2(this))
					.setOnCancelListener(new ResetDialogOnCancel2(this))
				    .create();
				break;
				
			case DIALOG_GETTING_TRACK_INFO:
				
				// An indeterminate progress dialog. Cancelling it runs CancelCacheTaskOnCancel
				// with this activity.
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(
					getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(
					new CancelCacheTaskOnCancel(this));
				break;
					
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);

	    // The share provider receives an intent built at the moment the menu is created, so its
	    // text reflects the track playing at that time.
	    if (shareInMenu) {
	    	MenuItem shareItem = menu.findItem(R.id.share);
	    	if (shareItem != null) {
			    // Get the provider and set the share history file and intent.
			    ShareActionProvider actionShareProvider = 
			    	(ShareActionProvider) shareItem.getActionProvider();
			    if (actionShareProvider != null) {
				    actionShareProvider.setShareHistoryFileName(
				    	"share_history.xml");
				    actionShareProvider.setShareIntent(createShareIntent());			    	
			    }
	    	}
	    } else {
	    	menu.removeItem(R.id.share);
	    }
	    
	    ActionBarHelper.addMenuItems(inflater, menu);
	    
	    // The refresh item is kept only when needRefreshAction is set. A spinner recorded earlier
	    // in refreshInProgress is replayed now that the item exists.
	    if (needRefreshAction) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
		    if (refreshInProgress) {
		    	showRefreshing();
		    }
	    } else {
	    	refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);	    	
	    }

	    
	    return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Perform any final cleanup and release references
	 */
	
	@Override
	protected void onDestroy() {
		// The running info task is cancelled and references to the service and pending item are
		// released. The background image's drawables are detached from the view.
		LifecycleTracker.onDestroy(this);
		
		super.onDestroy();

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		
		if (backgroundImage != null) {
	        backgroundImage.setImageDrawable(null);
	        backgroundImage.setBackgroundDrawable(null);
	        backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Play the track at the selected position	
		
		int index = position + indexOffset;
		
		// A negative index after the offset is skipped. The superclass is still called in every
		// case.
		if (index >= 0) {
			playTrack(index);
			Analytics.trackEvent("Audio", "Play", "Audio61001");
		}
		
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		
			case R.id.stop:
				// Stop the current track if the service is active.
				
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), 
						null, this, audioService.getClass()));
				}

				result = true;
				break;
				
			case R.id.refresh:
				// Save the current position within the list before
				// expanding the playlist again.

				savePosition();
				expandPlaylist();
				
				Analytics.trackEvent("Audio", "Refresh", "Audio61001");
				Analytics.trackEvent("Audio", "Refresh", null);

				result = true;
				break;
				
			case R.id.share:
				startActivity(createShareIntent());
				result = true;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(PlayOrder.SHUFFLE, null);
				// Returning false after setting the mode passes the item on to ActionBarHelper and
				// then to the superclass.
				result = false;
				break;
				
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlayOrder.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.repeat_mode_off:
				// The repeat choices report handled only when a playlist exists. Without one the
				// mode is not changed, and the item goes to ActionBarHelper and the superclass.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);				
					result = true;
				} else {
					result = false;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);				
					result = true;
				} else {
					result = false;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);				
					result = true;
				} else {
					result = false;
				}
				break;
				
			case R.id.goto_current_track:
				// This entry always shows the no_current_track toast and does not move the list.
				Toast.makeText(this, R.string.no_current_track, 
						   Toast.LENGTH_LONG).show();									
				
				result = true;
				break;

			default:
	            result = false;
		}

		// Anything not handled here is offered first to ActionBarHelper and then to the
		// superclass.
		if (!result) {
			result = ActionBarHelper.handleMenuItem(this, item);
		}
		
		if (!result) {
			result = super.onOptionsItemSelected(item);			
		}
		
		return result;
	}

	/**
	 * Store the current state before pausing
	 */
	
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		
		// Store current position
		
		savePosition();
		
		// Saving the scroll position here covers every way of leaving the activity.
		// retainingConfig is reset, and onRetainNonConfigurationInstance sets it again when a
		// recreation follows.
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// The title is always shown, with a fallback string when it is empty. Artist, album, year,
		// shoutcast and description each show or hide their heading, line and text together
		// according to whether the value is empty.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}					
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}					
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}					
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}					
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}					
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}					
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}					
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}					
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						ScrollView scrollView = (ScrollView) 
							trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted rather than run at once, so it runs after the dialog's
							// pending layout.
							scrollView.post(new ScrollViewScrollRunnable(this, scrollView));	
						}
					}					
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}					
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			
			// The loader depends on the item: a live source uses RemoteInfoTask on the URI, a
			// non-asset file uses StreamInfoTask, and an asset uses MetadataLoader on an
			// AssetFileDescriptor. The task is kept in infoTask so onDestroy can cancel it.
			AudioItem item = pendingItem;
			
			if (item != null) {
				boolean isLive = item.getSource().isLive();
					
				if (isLive) {
					pendingItem = item;
					MetadataCallback2 callback = new MetadataCallback2(this, item);
					RemoteInfoTask task = new RemoteInfoTask(callback);
					infoTask = task;
					task.execute(item.getUri());
				} else {
					pendingItem = item;
					TrackInfoCallback5 callback = new TrackInfoCallback5(this, item);						
					if (!item.isAsset()) {
						StreamInfoTask task = new StreamInfoTask(callback);
						infoTask = task;
						task.execute(item.getUri());
					} else {
						MetadataLoader task = new MetadataLoader(callback);										
						infoTask = task;
						try {
							String filename = item.getUri();
							// An asset name is prefixed with the playlist folder when the folder
							// is non-empty. For example, folder
							// "Audio61001/playlist_461435_503402_61001" and URI "a.mp3" open
							// "Audio61001/playlist_461435_503402_61001/a.mp3".
							String folder = playlist != null ? playlist.getFolder() : null;
							if ((folder != null) && (!"".equals(folder))) {
								filename = folder + "/" + filename; 
							} 

							AssetFileDescriptor fd = 
								this.getAssets().openFd(filename);
							task.execute(fd);
						} catch (IOException e) {
							// When the asset can't be opened, the task and pending item are
							// cleared and the error report is posted on the handler instead of
							// being shown inside this callback.
							e.printStackTrace();  
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorTask4(this, item));
							}
						}
					}
				}					
			} else {
				// Without a pending item, an error toast is posted and the failure is recorded in
				// analytics.
				if (handler != null) {
					handler.post(new ShowInfoErrorToast2(this));
				}
			
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == DIALOG_ABOUT) {
			AboutDialogs.refreshAnalyticsNotice(dialog);
		}		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = true;

		// The checked radio item in each submenu is taken from the stored modes, so the menu
		// matches the indicator icons each time it is opened.
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
			if (shuffleModeSubMenu != null) {
				PlayOrder playOrder = getPlaylistMode();
				int id;
				
				if (playOrder == PlayOrder.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				MenuItem modeMenu = shuffleModeSubMenu.findItem(id);
				if (modeMenu != null) {
					modeMenu.setChecked(true);
				}
			}			
		}

		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
			if (repeatModeSubMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int id;
				
				// Any RepeatMode value not listed checks the off item.
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}

				MenuItem modeMenu = repeatModeSubMenu.findItem(id);
				if (modeMenu != null) {
					modeMenu.setChecked(true);
				}
			}			
		}
		
		result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * Reload or re-expand an expandable playlist when the Activity restarts.
	 */
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only an expandable playlist is refreshed. An EXPANDED status re-expands, SAVED reloads
		// with a one-day max age, and any other status leaves the playlist as it is.
		if (playlistExpandable) {
			LifecycleTracker.onRestart();

			CacheError error = Audio61001_PlaylistManager.readStatus(this);
			if (error == CacheError.EXPANDED) {
				expandPlaylist();
			} else if (error == CacheError.SAVED) {
				loadPlaylist(86400000L);				
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	    // Restore list state.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The saved list state is applied once and then dropped, so later resumes keep the live
		// scroll position.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
		    listState = null;
		}
		
		LifecycleTracker.onResume(this);
	}
	
	/**
	 * Remember that the Activity is being recreated for a configuration change.
	 */

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the flag.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

	/**
	 * Save the Activity's state so it's available when restored.
	 */
    
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The list state is also kept in the field so onResume can apply it.
		super.onSaveInstanceState(savedInstanceState);

	    // Remember list state.
	    listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is captured only while the dialog is showing. Otherwise the
				// bundle has no "TrackInfoScrollY" key and onCreate reads 0.
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}			
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		// The pending spinner flag is saved so that a recreated menu can start the spinner again.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);		
		savedInstanceState.putString("StatusText", statusText);
			
	}

	/**
	 * Bind to the audio service and register receivers for handling
	 * when the services update their state.
	 */
	
	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleTracker.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Binds only when neither bound nor already requested. The connection object receives the
		// service once it is connected.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			
			Intent intent = new Intent("com.privano.ruquiabsawt.audio.action.START", null,
					 this, AudioService.class); 
			intent.putExtra("com.privano.ruquiabsawt.extra.PLAYER_TYPE", 0); 
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null. onStop unregisters it and sets
		// the field back to null, so every register is paired with exactly one unregister.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.privano.ruquiabsawt.broadcast.STATE_CHANGED");
			filter.addAction("com.privano.ruquiabsawt.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.privano.ruquiabsawt.broadcast.POSITION_CHANGED");
			filter.addAction("com.privano.ruquiabsawt.broadcast.TRACK_CHANGED");
			filter.addAction("com.privano.ruquiabsawt.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio61001_AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.privano.ruquiabsawt.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.privano.ruquiabsawt.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio61001_SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.privano.ruquiabsawt.Audio61001.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.privano.ruquiabsawt.Audio61001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.privano.ruquiabsawt.Audio61001.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.privano.ruquiabsawt.Audio61001.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.privano.ruquiabsawt.Audio61001.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio61001_PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the seek bar, labels and play/pause buttons up to date with whatever the service
		// reports on returning to the screen.
		updateSeekBar();
		Analytics.trackScreen(this, "Audio");
	}

	/**
	 * Save the playlist if needed, unbind and unregister receivers.
	 */
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding it.
		if (playlistExpandable && !Audio61001_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();			
		}
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// Unbinds whether the connection completed or is only requested, then clears both flags so
		// the next onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cached views are dropped so they are looked up again after the next start, and any
		// spinner is hidden before the session ends.
		trackTitleView = null;
		seekBar = null;
		hideRefreshing();
		LifecycleTracker.onStop(this);
		Analytics.endSession(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
}
