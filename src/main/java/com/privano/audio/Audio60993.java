/*
 * Shows a playlist of tracks in a list with play, pause, previous, next and seek controls, and
 * drives playback through a bound AudioService and downloads through AudioCacheService. The
 * playlist is built at once from resource arrays, or, when it is expandable, loaded or expanded by
 * the Audio60993_PlaylistManager service, whose results return as broadcasts to a receiver
 * registered in onStart. Shuffle and repeat modes are kept in a shared preferences file and
 * applied to both the activity's playlist and the one the service holds. onStart binds the player
 * service and registers three receivers; onStop saves the playlist, unbinds and unregisters them,
 * so every service call here must tolerate audioService being null.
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

public class Audio60993 extends SherlockListActivity implements
		View.OnClickListener {

	/**
	 * Inflated once when dialog 2 is created and filled from the trackInfo* fields each time that
	 * dialog is prepared.
	 */
	private View trackInfoView;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheStateTask;
	/**
	 * Receives load, save, expand and error broadcasts from the playlist manager; created and
	 * registered in onStart, unregistered and nulled in onStop.
	 */
	private Audio60993_PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState only while that
	 * dialog is showing and restored in onCreate.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings are the fields shown by dialog 2; each one round-trips through the
	 * saved instance state, and an empty or null value hides its row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details dialog 3 is fetching; saved as a parcelable so a recreated activity knows
	 * a fetch was in progress and asks for a fresh playlist load.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running fetch started in onPrepareDialog; cancelled in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Chooses between asynchronous loading through the manager and building the playlist directly;
	 * it also gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * True only when onCreate ran without saved state; updateListView uses it once to auto-play
	 * the first track, then clears it.
	 */
	boolean needsInitialRefresh;

	private boolean retainingConfig;
	/**
	 * List view scroll state carried from onRestoreInstanceState to onResume, where it is applied
	 * and dropped.
	 */
	private Parcelable listState;
	/**
	 * Set only when the refresh action is kept in the options menu; its action view is swapped for
	 * a progress spinner while the playlist expands.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Remembers a spinner request made before the options menu exists, so onCreateOptionsMenu can
	 * show it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; true for expandable playlists and kept
	 * across recreation.
	 */
	private boolean needRefreshAction;

	boolean showingTrackInfo;
	/**
	 * Added to list positions to get playlist indexes in the click and context menu handlers.
	 */
	private int listOffset;

	/**
	 * One toast reused for every mode message, so rapid toggles replace the text instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Last title passed to setTrackTitle; saved and reapplied in onCreate so the title survives
	 * recreation.
	 */
	String statusText;

	/**
	 * Set through playerConnection once the bind succeeds and nulled in onDestroy.
	 */
	AudioService audioService;
	private Audio60993_AudioServiceReceiver audioServiceReceiver;

	boolean cacheReady;
	AudioCacheService audioCacheService;
	private Audio60993_SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * -1 means not resolved yet; onCreate fills it from ActionBarHelper and it is passed on for
	 * theming and the app title.
	 */
	int theme = -1;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * serviceBound and bindRequested together stop onStart and playTrack from binding twice;
	 * onStop clears both.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These feature flags decide which context menu entries are added and acted on, and whether
	 * the share action stays in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	boolean blinkVisible = false;
	/**
	 * Posts error and failure runnables from onPrepareDialog so they run after the dialog
	 * preparation returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int displayRotation = -1;

	static boolean autoResume = true;

	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	/**
	 * Both connections receive this activity so their callbacks can set the service fields above.
	 */
	private ServiceConnection playerConnection = new PlayerServiceConnection(
			this);
	private ServiceConnection cacheConnection = new CacheServiceConnection2(
			this);

	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	SeekBar seekBar;
	TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * Drives a blinking label through ToggleBlinkTask.
	 */
	LabelAnimator labelAnimator = new LabelAnimator(
			new ToggleBlinkTask(this));
	/**
	 * Posted on the seek bar one second after updateSeekBar when the service is playing.
	 */
	Runnable seekUpdater = new ProgressUpdateTask(this);
	/**
	 * The playlist shown in the list; null until built in onCreate or delivered by the playlist
	 * manager.
	 */
	Playlist playlist;
	AudioCache expandTask;

	/**
	 * Builds the share text for a track: the title, then any of album, artist and year in
	 * brackets, then the URI when the item has one. With title "Song", album "Live" and artist
	 * "Band" and no URI the result is "Song (Live, Band)". An empty title falls back to the URI
	 * alone with no metadata, and a null item formats an empty string into the listening_to text.
	 */
	private String describeTrack(AudioItem audioItem) {
		String result = "";

		if (audioItem != null) {
			String trackName = audioItem.getTitle();

			if (trackName == null || trackName.length() <= 0) {
				String filename = audioItem.getUri();

				if (filename != null && filename.length() > 0)
					trackName = audioItem.getUri();
				else
					trackName = "";
			} else {
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The bracket is added only when at least one of the three parts is present, with
				// comma separators only between the parts that exist.
				if (hasAlbum || hasArtist || hasYear) {
					trackName += " (";

					if (hasAlbum) {
						trackName += album;

						if (hasArtist)
							trackName += ", " + artist;

						if (hasYear)
							trackName += ", " + year;
					} else if (hasArtist) {
						trackName += artist;

						if (hasYear)
							trackName += ", " + year;
					} else if (hasYear) {
						trackName += year;
					}

					trackName += ")";
				}

				if (audioItem.hasUri()) {
					if (trackName.length() > 0)
						trackName += " ";

					trackName += audioItem.getUri();
				}
			}

			result = trackName;
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * Starts SetRingtoneService for the item at a playlist index; the outcome returns as a
	 * broadcast to setRingtoneReceiver. Each refusal shows a long toast naming the reason: no
	 * mounted external storage, no playlist, an invalid index, or a live stream.
	 */
	private void setAsRingtone(int position, int type) {
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());

		if (mounted) {
			if (this.playlist != null) {
				AudioItem item = null;

				if (this.playlist.isValidIndex(position))
					item = this.playlist.getItem(position);

				if (item != null) {
					// A live stream has no fixed file to copy, so it cannot become a ringtone,
					// notification or alarm sound.
					if (item.getSource().isLive()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra(
								"com.privano.ruquiabsawt.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra(
								"com.privano.ruquiabsawt.SetRingtoneService.AUDIO_FOLDER",
								this.playlist.getFolder());
						intent.putExtra(
								"com.privano.ruquiabsawt.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					} else {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the largest age the
	 * caller accepts; onCreate passes one day in milliseconds (86400000) or 0 when track info was
	 * showing. The loaded playlist comes back through playlistManagerReceiver.
	 */
	private void requestPlaylistLoad(long maxAgeMilliseconds) {
		Intent intent = new Intent(
				"com.privano.ruquiabsawt.Audio60993.PlaylistManager.action.LOAD",
				null, this, Audio60993_PlaylistManager.class);

		intent.putExtra(
				"com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME",
				"Audio60993_playlist.json");
		intent.putExtra(
				"com.privano.ruquiabsawt.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Binds the playlist to the list and restores its scroll position. The adapter is created the
	 * first time and only given the new playlist afterwards, so list state is not thrown away on
	 * reload.
	 */
	void updateListView(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, this.playlist,
						R.layout.audio_list_row_audio60993));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			// getPreferences is this activity's private file, kept apart from the shared
			// "AudioActivity" file that holds the modes.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				// Values written by saveListPosition; defaults of 0 put a list that was never
				// saved at its top.
				int saveIndex = settings.getInt("listIndex", 0);
				int saveTop = settings.getInt("listTop", 0);

				getListView().setSelectionFromTop(saveIndex, saveTop);
			}

			// Auto-play runs only on a fresh start and only once the playlist and the service are
			// both present, whichever arrives last calling this method.
			if (this.needsInitialRefresh && this.playlist != null
					&& this.audioService != null) {
				boolean samePlaylist = this.playlist
						.isSamePlaylist(this.audioService.getPlaylist());

				// Playback starts from track 0 if the service is idle, or stopped while holding a
				// different playlist; a stopped service on this same playlist is left alone so the
				// user's position is kept.
				if (this.audioService.isIdle() || (this.audioService.isStopped() && !samePlaylist)) {
					playTrack(0);
				}

				this.needsInitialRefresh = false;
			}
		}
	}

	/**
	 * Any value other than SHUFFLE falls through to the sequential branch and shows the off icon.
	 */
	void updatePlaylistModeIcon(PlayOrder shuffle) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);

		if (indicator != null) {
			switch (shuffle) {
			default:
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;

			case SHUFFLE:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			}
		}
	}

	/**
	 * Applies a play order to the activity's playlist and to the service's playlist, updates the
	 * indicator icon and persists the choice. In shuffle mode the local playlist is shuffled, but
	 * the service's playlist is reshuffled only when its order differs from the local one, or when
	 * there is no local playlist.
	 */
	private void setPlaylistMode(PlayOrder shuffle, String toastMessage) {
		boolean changed = false;

		if (this.playlist != null) {
			this.playlist.setPlayOrder(shuffle);

			if (shuffle == PlayOrder.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(shuffle);

			if (shuffle == PlayOrder.SHUFFLE) {
				changed = this.playlist != null ? !servicePlaylist
						.hasSameOrder(this.playlist) : true;

				if (changed) {
					servicePlaylist.shuffle();
				}
			}
		}

		updatePlaylistModeIcon(shuffle);

		// The modes live in a preferences file shared under the AudioActivity name, so
		// getPlaylistMode reads back what is written here; commit writes synchronously before the
		// toast appears.
		SharedPreferences settings = getSharedPreferences(
				"com.privano.ruquiabsawt.AudioActivity", MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}

		// Menu callers pass null, so only the on-screen toggle shows a confirmation toast.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Any value not matched falls through to the OFF icon.
	 */
	void updateRepeatModeIcon(RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			switch (repeatMode) {
			default:
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;

			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;

			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			}
		}
	}

	/**
	 * Same steps as setPlaylistMode for repeat mode: service first, then local playlist, icon,
	 * preferences and optional toast; no reordering is involved.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.setRepeatMode(repeatMode);
		}

		updateRepeatModeIcon(repeatMode);

		SharedPreferences settings = getSharedPreferences(
				"com.privano.ruquiabsawt.AudioActivity", MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Empty or null messages are ignored; otherwise the single cached toast has its text replaced
	 * and is shown again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * The pause button is shown only when the caller says playback may be running and the service
	 * is playing this activity's playlist; in every other case the play button is shown. Buttons
	 * are looked up lazily because onStop drops nothing here but the layout may not be ready on
	 * early calls.
	 */
	void updatePlayPauseButtons(boolean maybePlaying) {
		boolean showPause = maybePlaying && isPlayingThisPlaylist();

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True when the audio cache service holds a local copy of the given track
	boolean isCachedLocally(String uri) {
		// getFilePath is reached only with a cache service and a non-empty URI.
		return this.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(this.audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Plays the track at a playlist index. The current index is set first so the service receives
	 * a playlist already pointing at the chosen track. The item is read from the list adapter, so
	 * an adapter must already be set and the position must be within it.
	 */
	void playTrack(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		AudioItem item = (AudioItem) getListAdapter().getItem(position);

		if (item != null && this.audioService != null) {
			// The service gets this playlist, refreshes, and has auto-resume turned off before the
			// play intent is sent with the track index.
			this.audioService.setPlaylist(this.playlist);
			this.audioService.refresh();
			this.audioService.setAutoResume(false);

			Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
					this.audioService.getClass());

			intent.putExtra(
					"com.privano.ruquiabsawt.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes updateSeekBar re-read the now-playing text from
			// the service.
			this.trackTitleView = null;

			if (!this.serviceBound) {
				this.bindRequested = true;
				// bindRequested stops onStart from binding a second time before the connection
				// callback arrives.
				bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Already bound, so the seek bar can be updated at once; otherwise the connection
				// callback arrives later.
				updateSeekBar();
			}
		}
	}

	// Hands a newly loaded playlist to the service, keeping its current track and state where possible
	void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens until both the service and a new playlist exist; without an old playlist
		// the new one is handed over as is.
		if (this.audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = this.audioService.getPlaylist();

			if (oldPlaylist != null) {
				// Called before matching, as the isEqualTo/isSamePlaylist pair below relies on it.
				Playlist.syncState();

				// When the service already holds this activity's own playlist, the index search is
				// skipped and only the player state is copied.
				if (!oldPlaylist.isEqualTo(this.playlist)) {
					// The service is playing some other playlist, so it is left untouched.
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = oldPlaylist.getCurrentIndex();

					// The old index is kept only while it still points at the service's current
					// item; otherwise the current item is searched in the new playlist, first as
					// an item and then by URI. For example, if the current item moved from index 2
					// to index 4, indexOf returns 4 and that becomes the new current index.
					if (index == -1 || !AudioItem.isSame(oldPlaylist.getItem(index),
							this.audioService.getCurrentItem())) {
						AudioItem audioItem = this.audioService.getCurrentItem();

						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = newPlaylist.indexOf(audioItem.getUri());
							}
						} else {
							index = -1;
						}
					}

					// An index of -1, or one outside the new playlist, leaves the new playlist's
					// current index as built.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				newPlaylist.setPlayerState(this.audioService.getState());
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.refresh();
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (this.timeTotalView == null) {
			this.timeTotalView = ((TextView) findViewById(R.id.time_total));
		}

		if (this.timeTotalView != null) {
			this.timeTotalView.setText(totalTime);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException, and the callers here pass only the three constants.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String resultString;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resultString = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resultString = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			resultString = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return resultString;
	}

	void setCurrentTimeText(String currentTime) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = ((TextView) findViewById(R.id.time_current));
		}

		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(currentTime);
		}
	}

	/**
	 * Records the title in statusText before showing it, so onSaveInstanceState keeps it even when
	 * the view is not found.
	 */
	final void setTrackTitle(String title) {
		this.statusText = title;

		if (this.trackTitleView == null) {
			this.trackTitleView = ((TextView) findViewById(R.id.track_title));
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Rebuilds the playlist through the manager. A playlist skeleton with folder, mode settings
	 * and owner is published through the static setCurrentPlaylist before the EXPAND intent
	 * starts, and the intent names the resource arrays for files, titles, descriptions and types.
	 * The manager is told to save after expanding, and the refresh spinner stays up until
	 * hideRefreshProgress is called.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.privano.ruquiabsawt.Audio60993.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio60993_PlaylistManager.class);
		Playlist playlist = new PlaylistExpander(this)
				.setFolder("Audio60993/playlist_461435_503402_60993")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName()).build();

		if (playlist != null) {
			Audio60993_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(
					"com.privano.ruquiabsawt.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio60993_track_files);
			intent.putExtra(
					"com.privano.ruquiabsawt.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio60993_track_titles);
			intent.putExtra(
					"com.privano.ruquiabsawt.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio60993_track_descriptions);
			intent.putExtra(
					"com.privano.ruquiabsawt.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio60993_track_types);
			intent.putExtra(
					"com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME",
					"Audio60993_playlist.json");
			intent.putExtra(
					"com.privano.ruquiabsawt.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showRefreshProgress();
		} else {
			// When the builder returns null, the list is refreshed with whatever playlist the
			// activity already has.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateListView(getListView());
		}
	}

	/**
	 * Reads the repeat mode from the shared preferences file, defaulting to OFF. valueOf throws
	 * IllegalArgumentException for a stored name that is not a RepeatMode constant. The playlist,
	 * then the service, are consulted only when the preferences object is null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences(
				"com.privano.ruquiabsawt.AudioActivity", MODE_PRIVATE);

		if (settings != null) {
			repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.getRepeatMode();
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the play order, defaulting to SEQUENTIAL.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder playlistMode = null;
		SharedPreferences settings = getSharedPreferences(
				"com.privano.ruquiabsawt.AudioActivity", MODE_PRIVATE);

		if (settings != null) {
			playlistMode = PlayOrder.valueOf(settings.getString("PLAYLIST_MODE",
					PlayOrder.SEQUENTIAL.name()));
		}

		if (playlistMode == null) {
			if (this.playlist != null) {
				playlistMode = this.playlist.getPlayOrder();
			} else if (this.audioService != null) {
				playlistMode = this.audioService.getPlayOrder();
			} else {
				playlistMode = PlayOrder.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Saves the first visible row and the pixel offset of its top edge; index 5 with top -20 means
	 * row 5 is scrolled 20 pixels up, and updateListView restores exactly that with
	 * setSelectionFromTop. The player state and current index are saved too when a playlist
	 * exists.
	 */
	private void saveListPosition() {
		int saveIndex = getListView().getFirstVisiblePosition();
		View topView = getListView().getChildAt(0);
		int saveTop = topView == null ? 0 : topView.getTop();
		SharedPreferences settings = getPreferences(MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putInt("listIndex", saveIndex);
				editor.putInt("listTop", saveTop);

				if (this.playlist != null) {
					editor.putString("playerState", this.playlist.getPlayerState()
							.name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * True only when both the service and the playlist exist and the service holds the same
	 * playlist; many controls switch between driving the service and moving the local cursor on
	 * this result.
	 */
	final boolean isPlayingThisPlaylist() {
		boolean playingThis = false;

		if (this.audioService != null && this.playlist != null) {
			playingThis = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
		}

		return playingThis;
	}

	/**
	 * A missing TelephonyManager counts as having telephony, so only a device reporting
	 * PHONE_TYPE_NONE is treated as lacking a phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tManager == null
				|| tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Builds a plain-text ACTION_SEND intent. The text comes from the service's now-playing text
	 * plus the track URI when the service has a track, else from the playlist's current item
	 * through describeTrack, else from the app title. The no_track placeholder text is not shared
	 * as a title.
	 */
	private Intent createShareIntent() {
		String shareText = "";

		if (this.audioService != null && this.audioService.hasTrack()) {
			String nowPlaying = this.audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, nowPlaying);
			}

			AudioItem item = this.audioService.getCurrentItem();

			if (item != null && item.hasUri()) {
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += item.getUri();
			}
		} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
			shareText = describeTrack(this.playlist.getCurrentItem());
		}

		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, this.theme));
		}

		Intent share = new Intent(
				Intent.ACTION_SEND);

		share.setType("text/plain");
		share.putExtra(
				"android.intent.extra.TEXT", shareText);
		return share;
	}

	/**
	 * Shows the spinner now if the refresh item exists; otherwise remembers the request for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Clears both the spinner and any pending request.
	 */
	final void hideRefreshProgress() {
		if (this.refreshMenuItem != null)
			this.refreshMenuItem.setActionView(null);

		this.startProgressWhenReady = false;
	}

	/**
	 * Refreshes the seek bar, time labels and buttons from the service. The seek bar is looked up
	 * again on every call because onStop clears the cached reference. It is enabled only while the
	 * service plays this playlist.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (this.audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (this.audioService.hasTrack()) {
					// The maximum is the track duration, so progress values are positions in the
					// same unit the service reports.
					seekBar.setMax(this.audioService.getDuration());

					if (this.trackTitleView == null) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					
					int seek = this.audioService.getPosition();
					// A position of -1 is treated as unknown and shown as 0:00; the duration below
					// is handled the same way.
					if (seek != -1) {
						seekBar.setProgress(seek);
						setCurrentTimeText(TimeFormatter.format(seek));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = this.audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// The periodic updater is posted only while playing, so a paused track does
					// not keep scheduling updates.
					if (this.audioService.isPlaying()) {
						seekBar.postDelayed(this.seekUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on every call, which keeps it pointing at this activity
				// instance.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));
				updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Publishes the current playlist through the static setter, then asks the manager to write it
	 * to the JSON file used by requestPlaylistLoad.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"com.privano.ruquiabsawt.Audio60993.PlaylistManager.action.SAVE",
				null, this, Audio60993_PlaylistManager.class);

		intent.putExtra(
				"com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME",
				"Audio60993_playlist.json");
		Audio60993_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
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

	@Override
	public void onClick(View view) {
		// Handles the on-screen controls. Play, pause and stop go to the service as intents;
		// previous and next go to the service only when it plays this playlist and otherwise move
		// the local cursor and redraw the rows.
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (this.audioService != null) {
					// Play hands over this playlist first so the service plays from the activity's
					// current index, or index 0 with no playlist.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.refresh();

					Intent intent = new Intent(this.audioService.getPlayAction(),
							null, this, this.audioService
									.getClass());

					intent.putExtra(
									"com.privano.ruquiabsawt.extra.TRACK_INDEX",
							this.playlist != null ? this.playlist
									.getCurrentIndex() : 0);
					intent.putExtra(
									"com.privano.ruquiabsawt.extra.PLAYER_TYPE",
							0);
					startService(intent);
					Analytics.trackEvent("Audio", "Play",
							"Audio60993");
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(
							this.audioService.getPauseAction(), null, this,
							this.audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(
							this.audioService.getStopAction(), null, this,
							this.audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							this.audioService.getPreviousAction(), null, this,
							this.audioService.getClass());
					startService(intent);
				} else if (this.playlist != null) {
					// Without the service playing this playlist, only the highlighted row changes;
					// nothing starts playing.
					this.playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							this.audioService.getNextAction(), null, this,
							this.audioService.getClass());
					startService(intent);
				} else if (this.playlist != null) {
					this.playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles between the two orders; the repeat box cycles OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();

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
		boolean result = false;
		int menuItemIndex = menuItem.getItemId();

		if (menuItemIndex != -1) {
			// Adding listOffset turns the raw list position back into a playlist index.
			int position = listOffset + menuItemIndex;

			switch (menuItem.getGroupId()) {
			case 6:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(position);

					if (item != null) {
						item.getSource().isLive();
						// Dialog 3 reads this field in onPrepareDialog to decide how to fetch the
						// track's details.
						this.gettingTrackInfoItem = item;
						showDialog(3);
					}
				}
				break;
			case 1:
				if (this.ringtoneEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (this.notificationSoundEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (this.alarmSoundEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;

			case 4:
				if (this.shareEnabled) {
					Intent intent = null;
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(position);
						if (item != null) {
							String shareText = describeTrack(item);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, this.theme));
							}
							intent = new Intent(
									Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(
									Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}

				break;

			case 14:
				playTrack(position);
				Analytics.trackEvent("Audio", "Play",
						"Audio60993");
				break;

			case 15:
				playTrack(position);
				Analytics.trackEvent("Audio", "Play",
						"Audio60993");
				break;

			// Pause and stop apply only when the chosen row is the current track of the playlist
			// the service is playing.
			case 16:
				if (this.audioService != null
						&& this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService
								.getPlaylist())
						&& this.playlist.isCurrentIndex(position)) {
					this.audioService.refresh();
					this.audioService.setAutoResume(false);

					Intent intent = new Intent(
							this.audioService.getPauseAction(), null, this,
							this.audioService.getClass());
					startService(intent);
				}
				break;

			case 17:
				if (this.audioService != null
						&& this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService
								.getPlaylist())
						&& this.playlist.isCurrentIndex(position)) {
					this.audioService.refresh();
					this.audioService.setAutoResume(false);

					Intent intent = new Intent(
							this.audioService.getStopAction(), null, this,
							this.audioService.getClass());
					startService(intent);
				}
				break;

			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean refresh = false;

					// Rewinding the current track seeks the service to 0; for any other track only
					// the saved cache progress is reset to 0, and the rows are redrawn either way.
					if (this.playlist.isSamePlaylist(this.audioService
							.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.refresh();
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);

						if (this.audioCacheService != null)
							this.audioCacheService.setProgress(this.playlist
									.getUriAt(position), 0);
						refresh = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist
								.getUriAt(position), 0);
						refresh = true;
					}

					if (refresh) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// Download groups 11 and 12 differ only in the autoplay flag. A bound cache service is
			// called directly; without it the download is requested by a start intent to
			// AudioCacheService. Live streams and items that are not downloadable are skipped.
			case 11:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(position);
					if (item != null && item.isDownloadable()
							&& !item.getSource().isLive()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(item.getUri(),
									false, true);
						} else {
							Intent intent = new Intent(
									"com.privano.ruquiabsawt.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra(
											"com.privano.ruquiabsawt.extra.FROM_URI",
									item.getUri());
							intent.putExtra(
											"com.privano.ruquiabsawt.extra.AUTOPLAY",
									true);
							startService(intent);
						}
						Analytics.trackEvent("Audio", "Play",
								"Audio60993");
					}
				}
				break;

			case 12:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(position);
					if (item != null && item.isDownloadable()
							&& !item.getSource().isLive()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(item.getUri(),
									false, false);
						} else {
							Intent intent = new Intent(
									"com.privano.ruquiabsawt.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra(
											"com.privano.ruquiabsawt.extra.FROM_URI",
									item.getUri());
							intent.putExtra(
											"com.privano.ruquiabsawt.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem item = this.playlist.getItem(position);

					if (item != null) {
						this.audioCacheService.cancelDownload(item.getUri());
					}
				}
				break;

			// Deleting the cached file uses the bound service when present, or a DELETE start
			// intent otherwise.
			case 19:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(position);

					if (item != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(item.getUri());
						} else {
							Intent intent = new Intent(
									"com.privano.ruquiabsawt.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra(
											"com.privano.ruquiabsawt.extra.FROM_URI",
									item.getUri());
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
			}

			result = true;
		} else {
			result = super.onContextItemSelected(menuItem);
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps its own id.
			viewStub.setInflatedId(View.NO_ID);

			View layout = viewStub.inflate();

			if (layout == null) {
				viewStub.setVisibility(View.GONE);
			} else {
				TextView track = (TextView) layout
						.findViewById(R.id.track_title);
				if (track != null) {
					// parseColor throws IllegalArgumentException for an unparseable string; the
					// title then keeps its layout color.
					try {
						track.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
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

		if (this.theme == -1) {
			this.theme = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false,
					homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, this.theme);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		this.backgroundImage = ((ImageView) findViewById(R.id.background_image));

		if (this.backgroundImage != null) {
			ImageLoader.setImage(this.backgroundImage,
					getResources(), R.drawable.audio60993_background_image);
		}

		View frostingView = findViewById(R.id.background_frosting);

		if (frostingView != null) {
			frostingView.setBackgroundColor(0x7f333333);
		}

		boolean gettingTrackInfo = false;

		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (this.gettingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");

			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Saved state means the activity is being recreated, so the first track must not be
		// auto-played again.
		this.needsInitialRefresh = savedInstanceState == null;

		// When the manager is not already loading or expanding, this activity starts the work
		// itself; otherwise it waits for the manager's broadcast.
		if (!Audio60993_PlaylistManager
				.isLoadingOrExpanding(this)) {
			this.playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio60993_track_types,
					R.array.Audio60993_track_files);

			if (this.playlistIsExpandable) {
				this.needRefreshAction = true;

				// One day in milliseconds; reduced to 0 when track info was showing or being
				// fetched.
				long freshness = 86400000L;

				if (this.showingTrackInfo
						|| gettingTrackInfo) {
					freshness = 0L;
				}

				requestPlaylistLoad(freshness);
			} else {
				// A playlist that is not expandable is built synchronously from the four resource
				// arrays and shown at once.
				this.playlist = new PlaylistExpander(this).setFolder("Audio60993/playlist_461435_503402_60993").setTracks(this,
						R.array.Audio60993_track_files,
						R.array.Audio60993_track_titles,
						R.array.Audio60993_track_descriptions,
						R.array.Audio60993_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC).setPlayOrder(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName()).build();
				updateListView(listView);
			}
		} else {
			// With saved state, playlistIsExpandable and needRefreshAction were restored above;
			// only a fresh start recomputes them.
			if (savedInstanceState == null) {
				this.playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Audio60993_track_types,
						R.array.Audio60993_track_files);
				this.needRefreshAction = this.playlistIsExpandable;
			}

			if (Audio60993_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleTracker.onCreate(this);
		AdsHelper2.setup(this);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo listInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = listInfo.position + this.listOffset;

		if (this.playlist != null) {
			if (this.playlist.isValidIndex(position)) {
				AudioItem item = this.playlist.getItem(position);

				if (item != null) {
					menu.setHeaderTitle(item.getTitle());
					menu.add(6, listInfo.position, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (this.ringtoneEnabled && hasTelephony()) {
					menu.add(1, listInfo.position, 0,
							R.string.audio_context_menu_ringtone);
				}

				if (this.notificationSoundEnabled) {
					menu.add(2, listInfo.position, 0,
							R.string.audio_context_menu_notification_sound);
				}

				if (this.alarmSoundEnabled) {
					menu.add(3, listInfo.position, 0,
							R.string.audio_context_menu_alarm_sound);
				}

				if (this.shareEnabled) {
					menu.add(4, listInfo.position, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);

			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new TaskCancelListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;

		case 0:
			dialog = AboutDialogs.createAboutDialog(this);
			break;

		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			// The details view is kept in a field so onPrepareDialog and onSaveInstanceState can
			// reach its child views.
			this.trackInfoView = factory.inflate(R.layout.audio_track_info,
					null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.track_info_dialog_title).setView(
					this.trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new ResetDialogOnClick(this))
					.setOnCancelListener(
							new ResetDialogOnCancelLegacy(this));

			dialog = builder.create();
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();

				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					actionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addMenuItems(inflater, menu);

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			if (this.startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();

		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.gettingTrackInfoItem = null;
		this.audioService = null;
		
		if (this.backgroundImage != null) {
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);
			this.backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Negative indexes are ignored; a valid one starts playback and records an analytics
		// event.
		int index = position + this.listOffset;

		if (index >= 0) {
			playTrack(index);
			Analytics.trackEvent("Audio", "Play",
					"Audio60993");
		}

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null,
						this, this.audioService.getClass());
				startService(intent);
			}
			result = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before expanding so the reloaded list returns to the
			// same place.
			saveListPosition();
			expandPlaylist();
			Analytics.trackEvent("Audio", "Refresh",
					"Audio60993");
			Analytics.trackEvent("Audio", "Refresh", null);

			result = true;
			break;

		case R.id.share:
			Intent shareIntent = createShareIntent();

			startActivity(shareIntent);
			result = true;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			// Repeat entries take effect only when a playlist exists.
			if (this.playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		case R.id.goto_current_track:
			if (this.playlist != null) {
				AudioService service = this.audioService;
			}
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			result = true;
		}

		if (!result) {
			if (ActionBarHelper.handleMenuItem(this, item)) {
				result = true;
			} else {
				result = super.onOptionsItemSelected(item);
			}

		}

		return result;
	}

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		saveListPosition();
		this.retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView textView = (TextView) this.trackInfoView
						.findViewById(R.id.title_text);

				if (textView != null) {
					if (this.trackInfoTitle != null
							&& this.trackInfoTitle.length() > 0) {
						textView.setText(this.trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = this.trackInfoView
						.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView
						.findViewById(R.id.artist_text);

				if (this.trackInfoArtist != null
						&& this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);

				TextView albumText = (TextView) this.trackInfoView
						.findViewById(R.id.album_text);

				if (this.trackInfoAlbum != null
						&& this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);

				TextView yearText = (TextView) this.trackInfoView
						.findViewById(R.id.year_text);

				if (this.trackInfoYear != null
						&& this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);

				TextView shoutcastText = (TextView) this.trackInfoView
						.findViewById(R.id.shoutcast_text);

				if (this.trackInfoShoutcast != null
						&& this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView
						.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView
						.findViewById(R.id.description_text);

				if (this.trackInfoDescription != null
						&& this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						ScrollView scrollview = (ScrollView) this.trackInfoView
								.findViewById(R.id.scrollview);

						if (scrollview != null) {
							// Posting runs the scroll after the view is laid out, when the scroll
							// view knows its content height.
							scrollview.post(new ScrollToLastRunnable(this,
									scrollview));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}

		} else if (id == 3) {
			AudioItem item = this.gettingTrackInfoItem;

			// The fetcher depends on the item: live streams use RemoteInfoTask, assets read
			// metadata from an asset file descriptor, and other URIs use StreamInfoTask; each
			// reports back through a callback holding this activity and the item.
			if (item != null) {
				if (item.getSource().isLive()) {
					this.gettingTrackInfoItem = item;

					StreamStatsCallback callback = new StreamStatsCallback(
							this, item);
					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);

					this.trackInfoTask = remoteInfoTask;
					remoteInfoTask.execute(new String[] { item.getUri() });
				} else {
					this.gettingTrackInfoItem = item;

					TrackInfoMetadataCallbackLegacy callback = new TrackInfoMetadataCallbackLegacy(this,
							item);

					if (item.isAsset()) {
						MetadataLoader loader = new MetadataLoader(callback);
						this.trackInfoTask = loader;

						try {
							String uri = item.getUri();
							String folder = this.playlist != null ? this.playlist.getFolder() : null;

							// Asset paths are relative to the playlist folder; folder "F" and URI
							// "a.mp3" open "F/a.mp3".
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}

							AssetFileDescriptor afd = getAssets().openFd(uri);
							loader.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();

							this.trackInfoTask = null;
							this.gettingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new TrackInfoErrorTaskLegacy(this,
										item));
							}
						}
					} else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(
								callback);
						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// Without an item there is nothing to fetch; a failure toast is posted and an
				// analytics event recorded.
				if (handler != null) {
					handler.post(new ShowTrackInfoFailedToastLegacy(this));
				}
				Analytics.trackEvent("Audio",
						"Show Track Info", "Error (AudioItem null)");
			}

		} else if (id == 0) {
			AboutDialogs.refreshAnalyticsNotice(dialog);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();
			if (subMenu != null) {
				int subId = R.id.shuffle_mode_on;
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					subId = R.id.shuffle_mode_off;
				}
				MenuItem subItem = subMenu.findItem(subId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int subId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					subId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					subId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					subId = R.id.repeat_mode_all;
					break;
				}
				MenuItem subItem = subMenu.findItem(subId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistIsExpandable) {
			LifecycleTracker.onRestart();

			CacheError cacheError = Audio60993_PlaylistManager.readStatus(this);

			if (cacheError == CacheError.EXPANDED) {
				expandPlaylist();
			} else if (cacheError == CacheError.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);

		// Kept until onResume so the list state is applied after the rest of the restore has run.
		this.listState = inState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (this.listState != null) {
			getListView().onRestoreInstanceState(this.listState);
			this.listState = null;
		}

		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is going through a configuration change; onPause clears the
		// flag.
		this.retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		ListView listView = getListView();

		this.listState = listView.onSaveInstanceState();
		outState.putParcelable("listState", this.listState);

		if (this.gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
		}

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The details scroll offset is captured only while the details dialog is showing and its
		// scroll view exists.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollview = this.trackInfoView.findViewById(R.id.scrollview);

			if (scrollview != null) {
				this.trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), this.theme);
		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			// The bind intent uses the START action with player type 0; the connection callback
			// later sets audioService.
			Intent serviceIntent = new Intent("com.privano.ruquiabsawt.audio.action.START",
					null, this, AudioService.class);

			serviceIntent.putExtra(
					"com.privano.ruquiabsawt.extra.PLAYER_TYPE",
					0);
			bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter regFilter;
		
		// Each receiver is created only when its field is null, so a second onStart without onStop
		// does not register it twice.
		if (this.audioServiceReceiver == null) {
			regFilter = new IntentFilter(
					"com.privano.ruquiabsawt.broadcast.STATE_CHANGED");
			regFilter.addAction("com.privano.ruquiabsawt.broadcast.NOW_PLAYING_TEXT_CHANGED");
			regFilter.addAction("com.privano.ruquiabsawt.broadcast.POSITION_CHANGED");
			regFilter.addAction("com.privano.ruquiabsawt.broadcast.TRACK_CHANGED");
			regFilter.addAction("com.privano.ruquiabsawt.broadcast.ERROR");
			regFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new Audio60993_AudioServiceReceiver(this);
			if (this.audioServiceReceiver != null) {
				registerReceiver(this.audioServiceReceiver, regFilter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			regFilter = new IntentFilter(
					"com.privano.ruquiabsawt.SetRingtoneService.RINGTONE_SET");
			regFilter.addAction("com.privano.ruquiabsawt.SetRingtoneService.ERROR");
			regFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new Audio60993_SetRingtoneReceiver(this);
			if (this.setRingtoneReceiver != null) {
				registerReceiver(this.setRingtoneReceiver, regFilter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			regFilter = new IntentFilter(
					"com.privano.ruquiabsawt.Audio60993.PlaylistManager.broadcast.PLAYLIST_LOADED");
			regFilter.addAction("com.privano.ruquiabsawt.Audio60993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			regFilter.addAction("com.privano.ruquiabsawt.Audio60993.PlaylistManager.broadcast.PLAYLIST_SAVED");
			regFilter.addAction("com.privano.ruquiabsawt.Audio60993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			regFilter.addAction("com.privano.ruquiabsawt.Audio60993.PlaylistManager.broadcast.ERROR");
			regFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new Audio60993_PlaylistManagerReceiver(this);
			if (this.playlistManagerReceiver != null) {
				registerReceiver(this.playlistManagerReceiver, regFilter);
			}
		}

		updateSeekBar();
		
		Analytics.startSession(this, "Audio");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when expandable and the manager is not already saving or
		// expanding, so two writes are not started together.
		if (this.playlistIsExpandable && !Audio60993_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (this.cacheStateTask != null) {
			this.cacheStateTask.cancel(true);
			this.cacheStateTask = null;
		}

		// Unbinds a made or pending binding, and resets bindRequested so the next onStart binds
		// again.
		if (this.serviceBound || this.bindRequested) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// The cached title and seek bar are dropped so the next onStart and updateSeekBar look
		// them up again and rewrite the title from the service.
		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshProgress();
		LifecycleTracker.onStop(this);
		Analytics.endSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = this.audioService;

	}
}
