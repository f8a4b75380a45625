/*
 * Shows a fixed set of tracks as a list and controls playback of them through a bound playback
 * service, with play, pause, stop, previous and next buttons, a seek bar and a title line. Shuffle
 * and repeat modes are stored in shared preferences, and every change is applied to both the local
 * playlist and the playlist the service holds. The playlist is built directly from resource
 * arrays, or, when it is expandable, loaded, expanded and saved by a separate playlist manager
 * service that hands playlists over through a static slot and answers with broadcasts. onStart
 * binds the service and registers the broadcast receivers, and onStop unbinds, unregisters and may
 * save the playlist. Between those calls the receivers keep the seek bar, buttons, title and list
 * in step with the service. Long-pressing a row opens a context menu for setting sounds, sharing,
 * track info dialogs and cache actions.
 */
package com.privano.audio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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

public class Audio60998 extends SherlockListActivity implements View.OnClickListener {
	static boolean autoResume = true;
	/**
	 * Shared by every instance; onCreate asks it whether the action bar should show the home-as-up
	 * affordance.
	 */
	static private HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	/**
	 * Registered in onStart only while null, and unregistered and cleared in onStop, so a
	 * start/stop pair never registers it twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled with interruption and cleared in onStop.
	 */
	private CacheRefreshTask2 cacheStateTask;
	/**
	 * Replaced each time dialog 2 is created; onPrepareDialog fills its children and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text, saved only while the dialog is showing and restored in
	 * onCreate with a default of 0.
	 */
	int trackInfoScrollY;
	/**
	 * The track info strings below are saved and restored across recreation, and onPrepareDialog
	 * shows each one's heading, line and text only when it is non-empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set by context menu group 6, read when dialog 3 is
	 * prepared, saved under "GettingTrackInfo", and cleared on a load failure or in onDestroy.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Loader started for dialog 3; onDestroy cancels it so it does not outlive the activity.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True when the playlist goes through the playlist manager; onRestart then reloads or
	 * re-expands it, and onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only after a create with no saved state; updateListView uses it to start track 0 once
	 * and then clears it.
	 */
	boolean firstLoad;
	private boolean retainingConfig;
	/**
	 * List view state saved in onSaveInstanceState, picked up in onRestoreInstanceState and
	 * applied once in onResume.
	 */
	private Parcelable listState;
	/**
	 * Refresh action item; null before the options menu exists or when the refresh item was
	 * removed from it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A spinner request made before the menu existed; onCreateOptionsMenu honours it and the flag
	 * survives recreation.
	 */
	private boolean progressWanted;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Added to list positions to turn them into playlist indexes in onListItemClick and in both
	 * context menu methods.
	 */
	private int listOffset;
	Playlist playlist;
	AudioCache pendingTask;
	/**
	 * The seek bar and text views below are looked up lazily with findViewById; onStop clears the
	 * seek bar and title references so the next lookup finds the current views.
	 */
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing so it can be saved and
	 * shown again after recreation.
	 */
	String statusText;
	/**
	 * Playback service reference, used throughout with null checks and cleared in onDestroy.
	 */
	AudioService audioService;
	private AudioServiceReceiver playbackReceiver;
	boolean cacheReady;
	/**
	 * When null, cache downloads and deletes are sent to AudioCacheService as command intents
	 * instead of direct calls.
	 */
	AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * -1 means not resolved yet; onCreate fills it only in that case.
	 */
	int themeId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so quick mode toggles replace the shown text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;
	/**
	 * Together with bindRequested, makes onStart bind only once and makes onStop unbind only when
	 * a bind is live or pending.
	 */
	boolean serviceConnected = false;
	private boolean bindRequested = false;
	/**
	 * The four flags below gate the ringtone, notification, alarm and share context menu entries,
	 * both when the menu is built and when an entry is chosen.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	boolean blinkVisible = false;
	/**
	 * Created on the main thread, so runnables posted to it (track info error toasts) run on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;
	private ServiceConnection audioConnection = new AudioServiceConnection2(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection7(this);
	/**
	 * Blinks the current time label while playback is paused; started and stopped by
	 * startProgressBlink and stopProgressBlink.
	 */
	LabelAnimator labelAnimator = new LabelAnimator(new BlinkTask(this));
	Runnable seekRunnable = new ProgressUpdater2(this);

	/**
	 * Builds "title (album, artist, year) uri" and wraps it in the listening_to string. With title
	 * "Song", album "A", no artist, year "1999" and uri "u" the description is "Song (A, 1999) u".
	 * With an empty title only the URI is used, and a null item gives an empty description that is
	 * still passed to the string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String description = "";
		if (item != null) {
			description = item.getTitle();
			if (description != null && description.length() > 0) {
				String albumTitle = item.getAlbum();
				String albumArtist = item.getArtist();
				String albumYear = item.getYear();
				boolean haveAlbumInfo =
					(albumTitle != null && albumTitle.length() > 0);
				boolean haveArtist =
					(albumArtist != null && albumArtist.length() > 0);
				boolean haveYear = (albumYear != null && albumYear.length() > 0);
				// The parenthesised part is added only when at least one of album, artist or year
				// is non-empty; when album is missing, artist leads and year follows.
				if (haveAlbumInfo || haveArtist || haveYear) {
					description += " (";
					if (haveAlbumInfo) {
						description += albumTitle;
						if (haveArtist) {
							description += ", " + albumArtist;
						}
						if (haveYear) {
							description += ", " + albumYear;
						}
					}
					else if (haveArtist) {
						description += albumArtist;
						if (haveYear) {
							description += ", " + albumYear;
						}
					}
					else if (haveYear) {
						description += albumYear;
					}
					description += ")";
				}
				// The description already holds the title here, so the separating space is always
				// added before the URI.
				if (item.hasUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.getUri();
				}
			}
			else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					description = item.getUri();
				}
				else {
					description = "";
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio60998 activity;
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no handling here.
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, index valid, item not live, and
	 * for ringtones a phone radio. Only then does it start SetRingtoneService with the item, the
	 * playlist folder and the sound type. Each failed check shows its own toast. which must be one
	 * of the three RingtoneManager types because getSoundTypeName throws for any other value.
	 */
	private void setItemAsSound(int index, int which) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem playlistItem = null;

				if (playlist.isValidIndex(index)) {
					playlistItem = playlist.getItem(index);
				}
				if (playlistItem != null) {

					// Live streams cannot be set as a sound.
					if (playlistItem.getSource().isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(which)), Toast.LENGTH_LONG).show();
					} else {
						// Ringtones are refused on devices without phone service; notification and
						// alarm sounds are still allowed.
						if (!hasPhoneService() && which == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.privano.ruquiabsawt.SetRingtoneService.AUDIO_ITEM", (Parcelable) playlistItem);
							intent.putExtra("com.privano.ruquiabsawt.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.privano.ruquiabsawt.SetRingtoneService.RINGTONE_TYPE", which);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(which)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Asks the playlist manager to load the saved JSON playlist with the given age limit. The
	 * reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the receiver
	 * answers NOT_LOADED by expanding the playlist from resources.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent loadPlaylistIntent = new Intent("com.privano.ruquiabsawt.Audio60998.PlaylistManager.action.LOAD", null, this, Audio60998_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME", "Audio60998_playlist.json");
		loadPlaylistIntent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadPlaylistIntent);
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * back to the saved row. On the first load it may also start playback.
	 */
	void updateListView(ListView listView) {
		if (listView != null) {

			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio60998);
				setListAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// getPreferences is this activity's own private file, separate from the shared
			// "AudioActivity" file that holds the play modes.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				int offset = preferences.getInt("listTop", 0);
				// Restores the row index and pixel offset written by saveListPosition; both
				// default to 0, which puts the list at the top.
				getListView().setSelectionFromTop(index, offset);
			}

			// Auto-play happens only when the service is idle, or stopped while holding some other
			// playlist; a service already busy with anything is left alone.
			if (firstLoad && playlist != null && audioService != null) {
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isIdle() || (audioService.isStopped() && isPlayingPlaylist == false)) {
					playTrack(0);
				}

				// Cleared only inside this branch, so a first call made while the service is
				// unbound or the playlist is missing can still auto-play on a later call.
				firstLoad = false;
			}
		}
	}
	/**
	 * Only SHUFFLE shows the "on" icon; SEQUENTIAL and any other order show "off".
	 */
	private void updateShuffleIndicator(PlayOrder value) {
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle
			);
		if (shuffleView != null) {
			switch (value) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off
						));
				break;
				case SHUFFLE:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on
						));
				break;
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off
						));
				break;
			}
		}
	}
	/**
	 * Applies the order to the local playlist and reshuffles it, then applies it to the service's
	 * playlist. The service copy is shuffled only when hasSameOrder does not report it matching
	 * the local one. The mode is persisted and the indicator updated even when neither playlist
	 * exists.
	 */
	private void setPlaylistMode(PlayOrder mode, String toastText) {
		if (playlist != null) {
			playlist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				boolean same = false;
				if (playlist != null) {
					same = servicePlaylist.hasSameOrder(playlist);
				}
				if (same == false) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		// Stored as the enum constant name because getPlaylistMode reads it back with
		// PlayOrder.valueOf, which accepts only exact constant names.
		SharedPreferences preferences = getSharedPreferences("com.privano.ruquiabsawt.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Menu paths pass null so that no toast is shown; the indicator click path passes a
		// message.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	/**
	 * Maps each repeat mode to its icon; anything unrecognised falls back to the "off" icon.
	 */
	private void updateRepeatIndicator(RepeatMode value) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat
			);
		if (repeatView != null) {
			switch (value) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off
						));
				break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one
						));
				break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all
						));
				break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off
						));
				break;
			}
		}
	}
	/**
	 * Sets the service first and the local playlist second, then persists REPEAT_MODE under the
	 * same shared file as the play order.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);

		SharedPreferences preferences = getSharedPreferences("com.privano.ruquiabsawt.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	/**
	 * Empty or null text is ignored; otherwise the single reused Toast has its text replaced and
	 * is shown again.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	/**
	 * Pause shows only when the service is playing and holds this activity's playlist; in every
	 * other case play shows. When both buttons are found, exactly one of them is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the path the
	 * cache service maps that URI to.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	/**
	 * Moves the playlist cursor, hands the playlist to the service with auto-resume off, and
	 * starts the play action with TRACK_INDEX. It clears trackTitleView so the next updateSeekBar
	 * rewrites the title. When the service is not connected yet, it binds with the same intent and
	 * lets the connection update the views.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The adapter item is read only to make sure a row exists at this index before anything is
		// sent.
		AudioItem selectedItem = (AudioItem) getListAdapter().getItem(index);
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.privano.ruquiabsawt.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceConnected) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}
	// Points the service at the new playlist, keeping the track it is currently on.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Replaces the service's playlist with newPlaylist while keeping its position. If the
		// service holds a different playlist, it returns without touching it. Otherwise the
		// service's index is kept when it still points at the service's current item; if not, the
		// new playlist is searched by item and then by URI. For example, service index 3 no longer
		// matching and the item found at 5 gives 5, while a failed search leaves the cursor
		// unchanged.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.syncState();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int position = servicePlaylist.getCurrentIndex();
					if (position == -1 || !AudioItem.isSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							position = newPlaylist.indexOf(current);
							if (position == -1) {
								position = newPlaylist.indexOf(current.getUri());
							}
						}
						else {
							position = -1;
						}
					}
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				// The service's player state is copied onto the new playlist before the swap so
				// rows show the right play or pause state.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	/**
	 * Lazily finds the total time label and sets it, doing nothing when the layout lacks it.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	/**
	 * Turns a RingtoneManager type into its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int which) {
		String name;
		switch (which) {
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
				throw new IllegalArgumentException("Invalid type: " + which);
		}
		return name;
	}
	/**
	 * Lazily finds the current time label; POSITION_CHANGED broadcasts and the seek bar code write
	 * to it.
	 */
	void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	/**
	 * Stores the text before touching the view so it survives recreation even when the title view
	 * is missing.
	 */
	final void setTrackTitle(String text) {
		this.statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	/**
	 * Builds a fresh playlist with the stored modes, puts it in the manager's static slot and
	 * starts EXPAND with the four resource array ids. It asks the manager to save after expanding
	 * and shows the spinner. The answer comes back as PLAYLIST_EXPANDED or ERROR. When the builder
	 * returns null it shows a toast and redraws the list with the existing playlist.
	 */
	final void expandPlaylist() {
		Intent expandIntent = new Intent("com.privano.ruquiabsawt.Audio60998.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio60998_PlaylistManager.class);
		Playlist expandedPlaylist = (new PlaylistExpander(this)).setFolder("Audio60998/playlist_461435_503402_60998")
			.setExpandMode(ExpandMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName()).build();
		if (expandedPlaylist != null) {
			// The playlist reaches the manager through this static slot, not through the intent,
			// so it has to be set before startService.
			Audio60998_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			expandIntent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILES_RES_ID", R.array.Audio60998_track_files);
			expandIntent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio60998_track_titles);
			expandIntent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio60998_track_descriptions);
			expandIntent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio60998_track_types);
			expandIntent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME", "Audio60998_playlist.json");
			expandIntent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListView(getListView());
		}
	}
	/**
	 * Reads the stored REPEAT_MODE, defaulting to OFF; the playlist, service and OFF fallbacks
	 * apply only when no preferences object is returned, since valueOf never yields null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.privano.ruquiabsawt.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}
	/**
	 * The stored string must be a PlayOrder constant name. Enum.valueOf throws on anything else
	 * and never returns null, so the fallbacks below run only when no preferences object is
	 * available.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder mode = null;
		SharedPreferences preferences = getSharedPreferences("com.privano.ruquiabsawt.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			mode = PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlayOrder();
			}
			else if (audioService != null) {
				mode = audioService.getPlayOrder();
			}
			else {
				mode = PlayOrder.SEQUENTIAL;
			}
		}
		return mode;
	}
	/**
	 * Saves the first visible row and its top pixel offset (negative when the row is partly
	 * scrolled off, for example -30), plus the player state and current index when a playlist
	 * exists. updateListView feeds the first two to setSelectionFromTop.
	 */
	private void saveListPosition() {
		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		int top = firstChild == null ? 0 : firstChild.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	/**
	 * True only when both the service and the playlist exist and the service holds the same
	 * playlist.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * Stops the blink and forces the label visible, because the animation may have stopped while
	 * the label was hidden.
	 */
	private void stopProgressBlink() {
		if (labelAnimator != null && currentTimeView != null) {
			labelAnimator.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * A missing TelephonyManager counts as having phone service; only a device that reports
	 * PHONE_TYPE_NONE is treated as lacking it.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Share text comes from the service's now-playing text (unless it is the no_track text) plus
	 * the current URI. Without a service track it uses the local current item. If the result is
	 * empty it falls back to the app title. The text goes into a plain-text ACTION_SEND intent.
	 */
	private Intent buildShareIntent() {
		String shareText = "";
		if (audioService != null && audioService.hasTrack()) {
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.hasUri()) {
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += currentItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			shareText = buildNowPlayingText(playlist.getCurrentItem());
		}
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		return shareIntent;
	}
	/**
	 * Puts the spinner into the refresh item right away when the menu exists; otherwise it records
	 * the request for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressWanted = false;
		}
		else {
			// The menu isn't ready yet; start the progress once it is created.
			progressWanted = true;
		}
	}
	/**
	 * Zeroes the seek bar and shows "0:00"; used when playback stops.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	/**
	 * Clears the flag even when there is no menu item, so a menu created later does not show a
	 * stale spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressWanted = false;
	}
	/**
	 * Always looks the seek bar up again, and enables it only while the service holds this
	 * playlist. With a track it sets max to the duration, shows position and total, and treats -1
	 * as unknown, shown as "0:00". While playing it schedules seekRunnable after 1000 ms. It also
	 * installs a new seek listener and refreshes the play/pause buttons.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when its view reference was cleared, which
					// playTrack and onStop do on purpose.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekRunnable, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new ProgressSeekListener2(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}
	/**
	 * Puts the current playlist in the manager's static slot and starts SAVE for the same JSON
	 * file that loadPlaylist reads.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent("com.privano.ruquiabsawt.Audio60998.PlaylistManager.action.SAVE", null, this,
			Audio60998_PlaylistManager.class);
		saveIntent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME", "Audio60998_playlist.json");
		Audio60998_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	private void startProgressBlink() {
		if (labelAnimator != null) {
			labelAnimator.start();
		}
	}
	/**
	 * Indicators follow the persisted modes, not the playlist objects.
	 */
	private void updateIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}
	/**
	 * Play hands the service this playlist and starts at the current index (0 without a playlist)
	 * with PLAYER_TYPE 0. Pause and stop send the matching actions. Previous and next go to the
	 * service while it holds this playlist; otherwise they only move the local cursor and redraw
	 * the list, without starting playback.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {

					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					intent.putExtra("com.privano.ruquiabsawt.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.privano.ruquiabsawt.extra.PLAYER_TYPE", 0);
					startService(intent);
					Analytics.trackEvent("Audio", "Play", "Audio60998");
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				boolean isPlaying = isPlayingPlaylist();
				if (isPlaying) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				boolean isPlaying = isPlayingPlaylist();
				if (isPlaying) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle_box) {
				// Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other stored order becomes
				// SEQUENTIAL.
				PlayOrder oldMode = getPlaylistMode();
				if (oldMode == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat_box) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
				RepeatMode oldMode = getRepeatMode();
				switch (oldMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
					default:
				}
			}
		}
	}
	/**
	 * The item id is the raw adapter position and the group id selects the action; listOffset
	 * turns the id into a playlist index. Known groups count as handled even when their feature
	 * flag refuses the action, so they never reach the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			int selectedIndex = listOffset + itemId;
			switch (groupId) {
				case 1:
					// The flag is checked again here as well as when the menu is built.
					if (ringtoneAllowed) {
						setItemAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
					}
					handled = true;
				break;
				case 2:
					if (notificationAllowed) {
						setItemAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					handled = true;
				break;
				case 3:
					if (alarmAllowed) {
						setItemAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
					}
					handled = true;
				break;
				case 4:
					// Shares the chosen row rather than the playing track; an empty text falls
					// back to the app title.
					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem shareItem = playlist.getItem(selectedIndex);
							if (shareItem != null) {
								String shareText = buildNowPlayingText(shareItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					handled = true;
				break;
				case 6:
					if (playlist != null) {
						AudioItem infoItem = playlist.getItem(selectedIndex);
						if (infoItem != null) {
							infoItem.getSource().isLive();
							// Stores the item and then shows dialog 3; preparing that dialog
							// starts the info loader for this item.
							pendingTrackInfoItem = infoItem;
							showDialog(3);
						}
					}
					handled = true;
				break;
				case 11:
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(selectedIndex);
						if (currentItem != null) {
							// Downloads only downloadable, non-live items. A bound cache service
							// is called directly; otherwise a DOWNLOAD command intent carries the
							// URI and AUTOPLAY true. Group 12 below does the same with autoplay
							// off.
							if (currentItem.isDownloadable()) {
								if (!currentItem.getSource().isLive()) {
									if (audioCacheService != null) {
										audioCacheService.download(currentItem.getUri(), false, true);
									}
									else {
										Intent downloadCommandIntent = new Intent("com.privano.ruquiabsawt.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadCommandIntent.putExtra("com.privano.ruquiabsawt.extra.FROM_URI", currentItem.getUri());
										downloadCommandIntent.putExtra("com.privano.ruquiabsawt.extra.AUTOPLAY", true);
										startService(downloadCommandIntent);
									}
									Analytics.trackEvent("Audio", "Play", "Audio60998");
								}
							}
						}
					}
					handled = true;
				break;
				case 12:
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(selectedIndex);
						if (currentItem != null) {
							if (currentItem.isDownloadable()) {
								if (!currentItem.getSource().isLive()) {
									if (audioCacheService != null) {
										audioCacheService.download(currentItem.getUri(), false, false);
									}
									else {
										Intent downloadCommandIntent = new Intent("com.privano.ruquiabsawt.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadCommandIntent.putExtra("com.privano.ruquiabsawt.extra.FROM_URI", currentItem.getUri());
										downloadCommandIntent.putExtra("com.privano.ruquiabsawt.extra.AUTOPLAY", false);
										startService(downloadCommandIntent);
									}
								}
							}
						}
					}
					handled = true;
				break;
				case 13:
					if (playlist != null) {
						// Cancelling needs the bound cache service; with none bound this group
						// does nothing.
						if (audioCacheService != null) {
							AudioItem currentItem = playlist.getItem(selectedIndex);
							if (currentItem != null) {
								audioCacheService.cancelDownload(currentItem.getUri());
							}
						}
					}
					handled = true;
				break;
				// Groups 14 and 15 both play the chosen row.
				case 14:
					playTrack(selectedIndex);
					Analytics.trackEvent("Audio", "Play", "Audio60998");
					handled = true;
				break;
				case 15:
					playTrack(selectedIndex);
					Analytics.trackEvent("Audio", "Play", "Audio60998");
					handled = true;
				break;
				case 16:
					// Pause (16) and stop (17) act only when the chosen row is the current track
					// of the playlist the service holds.
					if (audioService != null && playlist != null) {
						boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isPlaylistPosition = isPlayingPlaylist && playlist.isCurrentIndex(selectedIndex);
						if (isPlaylistPosition) {
							audioService.refresh();
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

							startService(intent);
						}
					}
					handled = true;
				break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isPlaylistPosition = isPlayingPlaylist && playlist.isCurrentIndex(selectedIndex);
						if (isPlaylistPosition) {
							audioService.refresh();
							audioService.setAutoResume(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

							startService(stopIntent);
						}
					}
					handled = true;
				break;
				case 18:
					// Rewind: for the current track it seeks the service to 0 and resets the
					// cached progress. For any other row it only resets the cached progress. The
					// list redraws only if something changed, and without a cache service a
					// non-current row is left as it was.
					if (audioService != null && playlist != null) {
						boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isPlaylistPosition = isPlayingPlaylist && playlist.isCurrentIndex(selectedIndex);
						boolean changed;
						if (isPlaylistPosition) {
							audioService.refresh();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUriAt(selectedIndex), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUriAt(selectedIndex), 0);
							changed = true;
						}
						else {
							changed = false;
						}
						if (changed) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
				break;
				// Deletes the cached copy directly when the cache service is bound, otherwise
				// through a DELETE command intent.
				case 19:
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(selectedIndex);
						if (currentItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(currentItem.getUri());
							}
							else {
								Intent deleteCommandIntent = new Intent("com.privano.ruquiabsawt.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteCommandIntent.putExtra("com.privano.ruquiabsawt.extra.FROM_URI", currentItem.getUri());
								startService(deleteCommandIntent);
							}
						}
					}
					handled = true;
				break;
				default:
				break;
			}
		}
		// Unknown groups and id -1 go to the superclass.
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return (handled);
	}
	/**
	 * Sets up the layout, buttons, action bar and background. It restores track info and title
	 * state from the saved bundle, then obtains the playlist: through the manager when expandable,
	 * or built directly from resources otherwise.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the ids from their own layout and
			// findViewById below can reach them.
			musicControls.setInflatedId(-1);
			View musicControlsView = musicControls.inflate();
			if (musicControlsView == null) {
				musicControls.setVisibility(View.GONE);
			}
			else {
				TextView titleText = (TextView) musicControlsView.findViewById(R.id.track_title);
				if (titleText != null) {
					// parseColor throws IllegalArgumentException for a malformed string; catching
					// it leaves the layout's colour.
					try {
						titleText.setTextColor(Color.parseColor("#bebebe"));
					}
					catch (IllegalArgumentException e) {
					}
				}
			}
		}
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
		// The theme is resolved only when not set yet.
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);

		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		ListView listView = getListView();
		// Long-presses on list rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView
		);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.setImage(backgroundImage, getResources(), R.drawable.audio60998_background_image);
		}
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7f333333);
		}
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info is being restored when a fetch was pending or the dialog was open; this
			// also decides the playlist age limit below.
			restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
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
			progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Only a fresh create auto-plays, so rotation does not restart playback.
		firstLoad = savedInstanceState == null;
		// When the manager is already loading or expanding, no new request is sent; the running
		// job answers by broadcast. A fresh create recomputes the expandable flag, while a
		// recreated activity keeps the restored one.
		if (Audio60998_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio60998_track_types, R.array.Audio60998_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist up to one day old is reused unless track info is being restored.
				loadPlaylist(showingTrackInfo == false && restoringTrackInfo == false ? 86400000L
					: 0L);
			}
			else {
				// A non-expandable playlist is built at once from the four resource arrays with
				// the stored modes and shown immediately.
				playlist = (new PlaylistExpander(this)).setFolder("Audio60998/playlist_461435_503402_60998").setTracks(this, R.array.Audio60998_track_files, R.array.Audio60998_track_titles
					, R.array.Audio60998_track_descriptions, R.array.Audio60998_track_types
					).setExpandMode(ExpandMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()
					).build();
				updateListView(listView);
			}
		}
		else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio60998_track_types,
					R.array.Audio60998_track_files);
			}
			if (Audio60998_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleTracker.onCreate(this);
		AdsHelper2.setup(this);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)
			).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterMenuInfo =
			(AdapterView.AdapterContextMenuInfo) menuInfo;
		// The context menu items carry the raw adapter position as their item id, not this offset
		// index. onContextItemSelected adds listOffset back, so both places must apply the same
		// offset.
		int selectedIndex = adapterMenuInfo.position + listOffset;
		if (playlist != null && playlist.isValidIndex(selectedIndex)) {
			AudioItem currentItem = playlist.getItem(selectedIndex);
			if (currentItem != null) {
				menu.setHeaderTitle(currentItem.getTitle());
				menu.add(6, adapterMenuInfo.position
					, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, adapterMenuInfo.position, 0
					, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, adapterMenuInfo.position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, adapterMenuInfo.position, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, adapterMenuInfo.position, 0,
					R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * Builds the about dialog (0), the track info dialog (2) and the indeterminate "getting info"
	 * progress dialog (3). These are managed dialogs, so each is created once and onPrepareDialog
	 * refreshes it on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 0:
				dialog = AboutDialogs.createAboutDialog(this);
			break;
			case 2:
				// A new info view replaces the old one whenever dialog 2 is created, so
				// onPrepareDialog always fills the view inside the live dialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title
					).setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new TrackInfoClickListener(this)
					).setOnCancelListener(new TrackInfoCancelListener2(this)
					).create();
			break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new CancelTrackInfoListener2(this));
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	/**
	 * The share provider gets an intent built at menu creation time, with history kept in
	 * "share_history.xml". The refresh item is kept only when needRefreshAction is set, and a
	 * deferred spinner request is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean handled = false;
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = buildShareIntent();
					provider.setShareIntent(shareIntent);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.addMenuItems(menuInflater, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWanted) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		handled = super.onCreateOptionsMenu(menu);
		return (handled);
	}
	/**
	 * Cancels any info loader, drops the service reference and clears the background drawables so
	 * they are not held after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	/**
	 * Plays the tapped row, shifted by listOffset; a negative result is ignored.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int selectedPosition = listOffset + position;
		if (selectedPosition >= 0) {
			playTrack(selectedPosition);
			Analytics.trackEvent("Audio", "Play", "Audio60998");
		}
		super.onListItemClick(l, v, position, id);
	}
	/**
	 * Shuffle entries leave handled false, so they also go on to ActionBarHelper and the
	 * superclass. Repeat entries count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}
				handled = true;
			break;
			// The list position is saved first so the list can scroll back after the expanded
			// playlist replaces the adapter's data.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				Analytics.trackEvent("Audio", "Refresh", "Audio60998");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
			break;
			case R.id.share: {
				Intent intent = buildShareIntent();
				startActivity(intent);
				handled = true;
			}
			break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlayOrder.SHUFFLE, null);
			break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
			break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			break;
			case R.id.goto_current_track:
				if (playlist != null) {
					AudioService service = this.audioService;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			break;
			default:
			break;
		}
		if (!handled) {
			handled = ActionBarHelper.handleMenuItem(this, item);
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return (handled);
	}
	/**
	 * Saves the list position and playlist cursor each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * For dialog 2, each field shows its heading, divider and text only when non-empty; a missing
	 * title shows the "no title" text instead. For dialog 3 it starts the matching loader, and for
	 * dialog 0 it refreshes the analytics notice.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackInfoTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackInfoTitleText.setText(trackInfoTitle);
					}
					else {
						trackInfoTitleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView trackInfoArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text
					);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (trackInfoArtistHeading != null) {
						trackInfoArtistHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoArtistLine != null) {
						trackInfoArtistLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoArtistText != null) {
						trackInfoArtistText.setText(trackInfoArtist);
						trackInfoArtistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackInfoArtistHeading != null) {
						trackInfoArtistHeading.setVisibility(View.GONE);
					}
					if (trackInfoArtistLine != null) {
						trackInfoArtistLine.setVisibility(View.GONE);
					}
					if (trackInfoArtistText != null) {
						trackInfoArtistText.setVisibility(View.GONE);
					}
				}
				View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
				View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
				TextView trackInfoAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text
					);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (trackInfoAlbumHeading != null) {
						trackInfoAlbumHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoAlbumLine != null) {
						trackInfoAlbumLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoAlbumText != null) {
						trackInfoAlbumText.setText(trackInfoAlbum);
						trackInfoAlbumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackInfoAlbumHeading != null) {
						trackInfoAlbumHeading.setVisibility(View.GONE);
					}
					if (trackInfoAlbumLine != null) {
						trackInfoAlbumLine.setVisibility(View.GONE);
					}
					if (trackInfoAlbumText != null) {
						trackInfoAlbumText.setVisibility(View.GONE);
					}
				}
				View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
				View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
				TextView trackInfoYearText = (TextView) trackInfoView.findViewById(R.id.year_text
					);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (trackInfoYearHeading != null) {
						trackInfoYearHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoYearLine != null) {
						trackInfoYearLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoYearText != null) {
						trackInfoYearText.setText(trackInfoYear);
						trackInfoYearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackInfoYearHeading != null) {
						trackInfoYearHeading.setVisibility(View.GONE);
					}
					if (trackInfoYearLine != null) {
						trackInfoYearLine.setVisibility(View.GONE);
					}
					if (trackInfoYearText != null) {
						trackInfoYearText.setVisibility(View.GONE);
					}
				}
				View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView trackInfoShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text
					);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (trackInfoShoutcastHeading != null) {
						trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoShoutcastLine != null) {
						trackInfoShoutcastLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoShoutcastText != null) {
						trackInfoShoutcastText.setText(trackInfoShoutcast);
						trackInfoShoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackInfoShoutcastHeading != null) {
						trackInfoShoutcastHeading.setVisibility(View.GONE);
					}
					if (trackInfoShoutcastLine != null) {
						trackInfoShoutcastLine.setVisibility(View.GONE);
					}
					if (trackInfoShoutcastText != null) {
						trackInfoShoutcastText.setVisibility(View.GONE);
					}
				}
				View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading
					);
				View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line
					);
				TextView trackInfoDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text
					);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (trackInfoDescriptionHeading != null) {
						trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoDescriptionLine != null) {
						trackInfoDescriptionLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoDescriptionText != null) {
						trackInfoDescriptionText.setText(trackInfoDescription);
						trackInfoDescriptionText.setVisibility(View.VISIBLE);
						ScrollView trackInfoScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview
							);
						if (trackInfoScrollView != null) {
							// The scroll is posted to the view's queue instead of being applied at
							// once, so it runs after the current layout pass and the text has a
							// height to scroll.
							trackInfoScrollView.post(new ScrollRunnable3(this, trackInfoScrollView
								));
						}
					}
				}
				else {
					if (trackInfoDescriptionHeading != null) {
						trackInfoDescriptionHeading.setVisibility(View.GONE);
					}
					if (trackInfoDescriptionLine != null) {
						trackInfoDescriptionLine.setVisibility(View.GONE);
					}
					if (trackInfoDescriptionText != null) {
						trackInfoDescriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Live items are fetched remotely by URI. Assets are opened as asset file descriptors
			// under the playlist folder (folder "F" and URI "t.mp3" give "F/t.mp3"). Any other
			// item is read by StreamInfoTask from its URI. An IOException clears the task and
			// pending item and posts an error runnable.
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.getSource().isLive()) {
					pendingTrackInfoItem = item;
					StreamInfoCallback2 callback = new StreamInfoCallback2(this, item);
					RemoteInfoTask loader = new RemoteInfoTask(callback);
					trackInfoTask = loader;
					loader.execute(new String[] {
						item.getUri()
					});
				}
				else {
					pendingTrackInfoItem = item;
					TrackMetadataCallback callback = new TrackMetadataCallback(this, item
						);
					if (item.isAsset()) {
						MetadataLoader metadataLoader = new MetadataLoader(callback);
						trackInfoTask = metadataLoader;
						try {
							String file = item.getUri();
							String path = playlist != null ? playlist.getFolder() : null;
							if (path != null && "".equals(path) == false) {
								file = path + "/" + file;
							}
							AssetFileDescriptor afd = getAssets().openFd(file);
							AssetFileDescriptor[] dataSources = new AssetFileDescriptor[1];
							dataSources[0] = afd;
							metadataLoader.execute(dataSources);
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorTask2(this, item));
							}
						}
					}
					else {
						StreamInfoTask fileInfoLoader = new StreamInfoTask(callback
							);
						trackInfoTask = fileInfoLoader;
						fileInfoLoader.execute(new String[] {
							item.getUri()
						}
						);
					}
				}
			}
			else {
				// Without an item the dialog cannot be filled; a failure toast is posted and the
				// error is logged to analytics.
				if (handler != null) {
					handler.post(new TrackInfoFailureToast(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)"
					);
			}
		}
		else if (id == 0) {
			AboutDialogs.refreshAnalyticsNotice(dialog);
		}
	}
	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
	 * always reflects the persisted values.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean handled = false;
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem modeItem;
				PlayOrder mode = getPlaylistMode();
				if (mode == PlayOrder.SEQUENTIAL) {
					modeItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
				}
				else {
					modeItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
				}
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				MenuItem modeItem;
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						modeItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
					break;
					case ONE_TRACK:
						modeItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
					break;
					case ALL_TRACKS:
						modeItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
					break;
					default:
						modeItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
					break;
				}
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		handled = super.onPrepareOptionsMenu(menu);
		return (handled);
	}
	/**
	 * For an expandable playlist the manager's stored status decides the next step: EXPANDED
	 * expands again, SAVED reloads with a one-day age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
			CacheError status = Audio60998_PlaylistManager.readStatus(this);
			if (status == CacheError.EXPANDED) {
				expandPlaylist();
			}
			else if (status == CacheError.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}
	/**
	 * The saved list state is applied once and then dropped, so later resumes keep the user's
	 * current scroll.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return (super.onRetainNonConfigurationInstance());
	}
	/**
	 * Writes the keys that onCreate reads back. The track info scroll offset is captured only
	 * while that dialog is showing, and the list state is also kept in listState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview
				);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWanted);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	/**
	 * Reads the player type, binds the service once with the START action and PLAYER_TYPE 0, and
	 * registers the playback, ringtone and playlist receivers if they are absent. It then
	 * refreshes the seek bar and starts an analytics session.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getPlayerType(this);
		if (serviceConnected == false && bindRequested == false) {
			bindRequested = true;
			Intent intent = new Intent("com.privano.ruquiabsawt.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.privano.ruquiabsawt.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (playbackReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.privano.ruquiabsawt.broadcast.STATE_CHANGED");
			filter.addAction("com.privano.ruquiabsawt.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter
				.addAction("com.privano.ruquiabsawt.broadcast.POSITION_CHANGED"
				);
			filter.addAction("com.privano.ruquiabsawt.broadcast.TRACK_CHANGED");
			filter.addAction("com.privano.ruquiabsawt.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playbackReceiver = new AudioServiceReceiver(this);
			if (playbackReceiver != null) {
				registerReceiver(playbackReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.privano.ruquiabsawt.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.privano.ruquiabsawt.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.privano.ruquiabsawt.Audio60998.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter
				.addAction("com.privano.ruquiabsawt.Audio60998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter
				.addAction("com.privano.ruquiabsawt.Audio60998.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter
				.addAction("com.privano.ruquiabsawt.Audio60998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.privano.ruquiabsawt.Audio60998.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		updateSeekBar();
		Analytics.startSession(this, "Audio");
	}
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
	 * the cache task, unbinds, unregisters all three receivers and drops the cached views so the
	 * next start finds them again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable == true && Audio60998_PlaylistManager.isSavingOrExpanding(this) == false) {
			savePlaylist();
		}
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		// Unbinding when connected or a bind is pending. Resetting bindRequested lets the next onStart bind again.
		if (serviceConnected || bindRequested) {
			unbindService(audioConnection);
			serviceConnected = false;
			bindRequested = false;
		}
		if (playbackReceiver != null) {
			unregisterReceiver(playbackReceiver);
			playbackReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		LifecycleTracker.onStop(this);
		Analytics.endSession(this);
	}
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Ignores every broadcast unless the service holds the activity's playlist, so events about
	 * other playlists never touch these controls.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Audio60998 activity;
		public AudioServiceReceiver(Audio60998 activity) {
			super();
			this.activity = activity;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isPlaying = activity.isPlayingPlaylist();

			if (isPlaying) {
				if ("com.privano.ruquiabsawt.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.privano.ruquiabsawt.extra.STATE");
					intent.getIntExtra("com.privano.ruquiabsawt.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlayerState constant; valueOf throws for null or
					// any other string.
					PlayerState state = PlayerState.valueOf(stateName);
					switch (state) {
						// Preparing shows the new title and the pause button, stops the blink and
						// zeroes the position; Paused starts the blink instead.
						case Preparing:
							if (activity.audioService != null) {
								activity.setTrackTitle(activity.audioService.getNowPlayingText());
							}
							activity.updatePlayPauseButtons(true);
							activity.stopProgressBlink();
							if (activity.seekBar != null) {
								activity.seekBar.setProgress(0);
							}
							activity.setCurrentTimeText("0:00"
							);
						break;
						case Stopped:
							activity.resetSeekBar();
							activity.updatePlayPauseButtons(false);
							activity.stopProgressBlink();
							// Stopped clears the title unless it already shows the no_track text.
							if (activity.statusText != null &&
								activity.statusText.equals(activity.getString(R.string.no_track)) == false) {
								activity.setTrackTitle("");
							}
						break;
						case Playing:
							activity.updateSeekBar();
							activity.updatePlayPauseButtons(true);
							activity.stopProgressBlink();
						break;
						case Paused:
							activity.updatePlayPauseButtons(false);
							activity.startProgressBlink();
						break;
						default:
						break;
					}
					// Every state change redraws the list so the row markers follow the service.
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.privano.ruquiabsawt.broadcast.POSITION_CHANGED".equals(action))
				{
					// Position updates are dropped once onStop has cleared the seek bar; a missing
					// extra moves the bar to 0.
					if (activity.seekBar != null) {
						int position =
							intent.getIntExtra("com.privano.ruquiabsawt.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(position);
						activity.setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.privano.ruquiabsawt.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.privano.ruquiabsawt.extra.NOW_PLAYING_TEXT");
					// An empty or missing text becomes no_track. A real text is blanked while the
					// service is stopped, unless the title already shows no_track.
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped
							&& activity.statusText != null
							&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					else {
						nowPlayingText = activity.getString(R.string.no_track);
					}
					activity.setTrackTitle(nowPlayingText);
				}
				else if ("com.privano.ruquiabsawt.broadcast.ERROR".equals(action))
				{
					// A playback error replaces the title with the service's message.
					String errorMessage = intent.getStringExtra("com.privano.ruquiabsawt.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						activity.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Audio60998 activity;
		public SetRingtoneReceiver(Audio60998 activity) {
			super();
			this.activity = activity;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ringtone results need no handling here.
		}
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED install the manager's playlist with the
	 * stored modes and sync it with the service. NOT_LOADED falls back to expanding from
	 * resources, and an ERROR of ERROR_EXPANDING hides the spinner.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio60998 activity;
		public PlaylistManagerReceiver(Audio60998 activity) {
			super();
			this.activity = activity;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.privano.ruquiabsawt.Audio60998.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
				== true) {
				// Worked out before activity.playlist is replaced, because the comparison has to
				// be against the old playlist; a service without a playlist also receives the new
				// one.
				boolean playServicePlaylist = false;
				if (activity.audioService != null) {
					boolean serviceIsOurDasher = false;
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					if (servicePlaylist != null) {
						serviceIsOurDasher = servicePlaylist.isSamePlaylist(activity.playlist);
						playServicePlaylist = serviceIsOurDasher;
					}
					else {
						playServicePlaylist = true;
					}
				}
				RepeatMode repeat = activity.getRepeatMode();
				PlayOrder shuffle = activity.getPlaylistMode();
				Playlist audio60998Playlist = Audio60998_PlaylistManager.getCurrentPlaylist();
				// Nothing changes when the manager's slot is empty, so the old playlist stays on
				// screen.
				if (audio60998Playlist != null) {
					activity.playlist = audio60998Playlist;
					activity.playlist.setRepeatMode(repeat);
					activity.playlist.setPlayOrder(shuffle);
					activity.syncServicePlaylist(activity.playlist);
					activity.updateListView(activity.getListView());
					activity.updateIndicators();
					activity.savePlaylist();
					if (playServicePlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
					activity.updateSeekBar();
					if (activity.audioService != null) {
						if (activity.isPlayingPlaylist()
							&& activity.audioService.getState() ==
							PlayerState.
							Paused) {
							// After a reload the blink restarts if the service is paused on this
							// playlist, because the seek bar update does not restore it.
							activity.startProgressBlink();
						}
					}
				}
			}
			else if ("com.privano.ruquiabsawt.Audio60998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals
				(action) == true) {
				// No saved playlist could be loaded, so one is built from resources and expanded
				// instead.
				activity.expandPlaylist();
			}
			else if ("com.privano.ruquiabsawt.Audio60998.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals
				(action) == true) {
				// Same install steps as for a load, but without a save or seek bar update. The
				// spinner is hidden even when the slot was empty.
				boolean playServicePlaylist = false;
				if (activity.audioService != null) {
					boolean serviceIsAudio60998Playlist = false;
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					if (servicePlaylist != null) {
						serviceIsAudio60998Playlist = servicePlaylist.isSamePlaylist(activity.playlist);
						playServicePlaylist = serviceIsAudio60998Playlist;
					}
					else {
						playServicePlaylist = true;
					}
				}
				RepeatMode repeat = activity.getRepeatMode();
				PlayOrder shuffle = activity.getPlaylistMode();
				Playlist audio60998Playlist = Audio60998_PlaylistManager.getCurrentPlaylist();
				if (audio60998Playlist != null) {
					activity.playlist = audio60998Playlist;
					activity.playlist.setRepeatMode(repeat);
					activity.playlist.setPlayOrder(shuffle);
					activity.syncServicePlaylist(activity.playlist);
					activity.updateListView(activity.getListView());
					activity.updateIndicators();
					if (playServicePlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
				}
				activity.hideRefreshProgress();
			}
			else if ("com.privano.ruquiabsawt.Audio60998.PlaylistManager.broadcast.ERROR".equals(action) == true)
			{
				// Only ERROR_EXPANDING stops the spinner; other error statuses leave the view
				// unchanged.
				String statusString =
					intent.getStringExtra("com.privano.ruquiabsawt.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must name a CacheError constant; Enum.valueOf throws
					// IllegalArgumentException for any other string.
					CacheError status = CacheError.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							activity.hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

}
