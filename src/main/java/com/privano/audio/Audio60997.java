/*
 * Shows one bundled playlist as a list with playback controls, and drives AudioService through
 * intents that carry the service's own play, pause, stop, previous and next actions. The playlist
 * is either built from resource arrays at once or, when those arrays are expandable, comes from
 * Audio60997_PlaylistManager, which loads, expands and saves it to a JSON file and is handed
 * playlists through its static setCurrentPlaylist. The activity and the service each hold a
 * Playlist, and shuffle, repeat and current-track changes are pushed to both sides. Long-pressing
 * a row opens a context menu that sets ringtones, shares a track or opens a track-info dialog
 * backed by a background metadata task. updateList reads back the row and pixel offset that
 * saveListPosition stores on each pause.
 */
package com.privano.audio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
 * List screen for one playlist. While started it binds AudioService and registers three receivers,
 * and onStop undoes both. Shuffle and repeat modes persist in the shared preferences file
 * "com.privano.ruquiabsawt.AudioActivity". Scroll position and player state go to the activity's
 * own preferences.
 */
public class Audio60997 extends SherlockListActivity implements View.OnClickListener {
	static boolean autoResume = true;

	/**
	 * Shared by all instances; onCreate asks it whether the action bar should use the home-as-up
	 * affordance.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	/**
	 * -1 means not yet resolved; onCreate replaces it with ActionBarHelper.getThemeId, and the
	 * value is reused for action bar theming and app title lookups.
	 */
	int themeId = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences, so the STREAM default only holds until the
	 * first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created lazily by showToast and reused, so each new status message replaces the text of the
	 * same toast.
	 */
	private Toast statusToast = null;
	/**
	 * Last text passed to setTrackTitle; saved under StatusText so a recreated activity can show
	 * the title before the service is attached again.
	 */
	String statusText;
	/**
	 * This activity's copy of the playlist; it can be null until the playlist manager delivers
	 * one, so most methods check it. The service keeps its own Playlist, compared with
	 * isSamePlaylist.
	 */
	Playlist playlist;
	/**
	 * Null whenever no service is attached, and cleared in onDestroy; each use here checks it
	 * first or goes through isPlayingPlaylist, which is false while it is null.
	 */
	AudioService audioService;
	/**
	 * When null, download and delete requests fall back to starting AudioCacheService with an
	 * intent, while cancelling a download and resetting stored progress need it attached.
	 */
	AudioCacheService cacheService;
	/**
	 * Display rotation captured at the end of onCreate; stays -1 if no display is returned.
	 */
	private int rotation = -1;
	
	/**
	 * Fields of the track-info dialog; onPrepareDialog(2) hides the row of any that is null or
	 * empty, and all are written to the bundle in onSaveInstanceState.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
	trackInfoShoutcast, trackInfoDescription;
	/**
	 * Inflated in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to reach
	 * the dialog's text and scroll views.
	 */
	private View trackInfoView;
	/**
	 * The running metadata task started for dialog 3; onDestroy cancels it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info dialog 3 is fetching; it is parcelled across recreation so onCreate can tell
	 * a fetch was in progress.
	 */
	AudioItem gettingTrackItem;
	/**
	 * onPrepareDialog(2) fills the info view only while this is true.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog; captured only while the dialog shows, and read back with
	 * a default of 0.
	 */
	int trackInfoScrollY;
	private boolean retainingConfig;

	private TextView timeTotal;

	TextView timeCurrent;
	SeekBar seekBar;
	private TextView trackTitleView;

	/**
	 * Posted on the seek bar one second ahead by updateSeekBar while the service is playing.
	 */
	Runnable progressRunnable = new ProgressUpdateRunnable2(this);
	AudioCache trackInfoLoader;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each receiver is non-null exactly while registered: onStart creates and registers it only
	 * when null, and onStop unregisters and clears it, so repeated starts never register twice.
	 */
	private Audio60997_AudioServiceReceiver audioServiceReceiver;
	private Audio60997_SetRingtoneReceiver setRingtoneReceiver;
	private Audio60997_PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheStateTaskV2 cacheStateTask;

	/**
	 * Cached after the first lookup by onCreate or updatePlayButtons.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	boolean cacheReady;
	/**
	 * serviceBound and serviceBindRequested together prevent a second bindService call: onStart
	 * binds only when both are false, playItem only when not bound, and onStop unbinds when either
	 * is set and clears both.
	 */
	boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/** This is the play list context menu's Ringtone section */
	private boolean ringtoneEnabled = true;
	/** This is the play list context menu's Notification sound section */
	private boolean notificationEnabled = true;
	/** This is the play list context menu's Alarm sound section */
	private boolean alarmEnabled = true;
	/** This is the play list context menu's Share section */
	private boolean shareEnabled = true;
	/** This is the menu item enabled value for Share */
	private boolean shareMenuEnabled = true;
	boolean blinkVisible = false;

	/**
	 * The same instance goes to bindService in onStart and playItem and to unbindService in
	 * onStop, since Android unbinds by connection object.
	 */
	private ServiceConnection playbackConnection = new PlaybackServiceConnection3(this);

	private ServiceConnection cacheConnection = new CacheServiceConnection6(this);

	LabelAnimator labelAnimator = new LabelAnimator(new ToggleVisibilityRunnable(this));

	/**
	 * Set from savedInstanceState == null in onCreate; cleared by updateList once both a playlist
	 * and a service are present.
	 */
	boolean initialLoad;
	/**
	 * Holds ListView state between onRestoreInstanceState and onResume, then is nulled so it is
	 * applied once; onSaveInstanceState also fills it.
	 */
	private Parcelable listState;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item; progress requests made earlier are
	 * remembered in progressPending.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress was requested before the refresh item existed; survives recreation under
	 * StartProgressWhenActionReady.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Decides whether the playlist goes through Audio60997_PlaylistManager; it also gates the save
	 * in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	private ImageView backgroundImage;
	/**
	 * Added to adapter positions to turn them into playlist indices in click and context-menu
	 * handling.
	 */
	private int listOffset;

	/**
	 * Builds "title (artist, album, genre)", skipping each empty part and dropping the parentheses
	 * when all three are empty, then appends the URI after a space. For example title Song, artist
	 * A, no album, genre G and URI u give "Song (A, G) u". Without a title only the URI is used, a
	 * null item gives an empty string, and the result is always wrapped in the listening_to
	 * format.
	 */
	private String getTrackDescription(AudioItem audioItem) {
		String trackDescription = "";
		if (audioItem != null) {
			final String title = audioItem.getTitle();
			if (title != null && title.length() > 0) {
				final String artist = audioItem.getArtist();
				final String album = audioItem.getAlbum();
				final String genre = audioItem.getGenre();
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveGenre = (genre != null && genre.length() > 0);
				trackDescription = title;
				if (haveArtist || haveAlbum || haveGenre) {
					trackDescription += " (";
					if (haveArtist) {
						trackDescription += artist;
						if (haveAlbum) {
							trackDescription += ", " + album;
						}
						if (haveGenre) {
							trackDescription += ", " + genre;
						}
					} else if (haveAlbum) {
						trackDescription += album;
						if (haveGenre) {
							trackDescription += ", " + genre;
						}
					} else if (haveGenre) {
						trackDescription += genre;
					}
					trackDescription += ")";
				}
				if (audioItem.hasUri()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += audioItem.getUri();
				}
			} else {
				String url = audioItem.getUri();
				if (url == null || url.length() <= 0) {
					trackDescription = "";
				} else {
					trackDescription = audioItem.getUri();
				}
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the position is
	 * valid, the item is not a live stream, and the device has telephony when a phone ringtone is
	 * asked for; the first failed check shows a toast. On success the work goes to
	 * SetRingtoneService, which gets the item, the playlist folder and the ringtone type as
	 * extras.
	 */
	private void setRingtone(int position, int ringtoneType) {
		final String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			final Playlist list = playlist;
			if (list != null) {
				AudioItem audioItem = null;
				if (list.isValidIndex(position)) {
					audioItem = list.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.getSource().isLive()) {
						final String label = getRingtoneLabel(ringtoneType);
						final String text = getString(R.string.unable_to_set_live_stream,
								label);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds are allowed on devices without a phone;
						// only TYPE_RINGTONE needs hasTelephony.
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.privano.ruquiabsawt.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.privano.ruquiabsawt.SetRingtoneService.AUDIO_FOLDER", list.getFolder());
							intent.putExtra("com.privano.ruquiabsawt.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}						
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			final String label = getRingtoneLabel(ringtoneType);
			final String text = getString(R.string.unable_to_set_no_external_storage, label);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the playlist from its JSON file with maxAge in
	 * milliseconds; onCreate and onRestart pass one day, and onCreate passes 0 while a track-info
	 * dialog is being restored.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.privano.ruquiabsawt.Audio60997.PlaylistManager.action.LOAD", null,
				this, Audio60997_PlaylistManager.class);
		intent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME", "Audio60997_playlist.json");
		intent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Installs the adapter on first use and afterwards only swaps its playlist, so the ListView
	 * keeps one adapter. It then scrolls to the row and pixel offset stored by saveListPosition,
	 * defaulting to row 0 at offset 0.
	 */
	void updateList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio60997));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// Runs only once per fresh start, and only after both the playlist and the service are
			// available. It restarts at track 0 if the service is idle, or is stopped on a
			// different playlist.
			if (initialLoad && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// For example a service that is stopped on this same playlist, or one that is
				// playing, is left alone, so coming back to the screen does not restart playback.
				if (audioService.isIdle() || (audioService.isStopped() && !samePlaylist)) {
					playItem(0);
				}
				initialLoad = false;
			}
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the off drawable.
	 */
	void updateShuffleIndicator(PlayOrder mode) {
		ImageView indicatorView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicatorView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				indicatorView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				indicatorView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the order to both the activity's and the service's playlist, updates the indicator,
	 * stores the mode name under PLAYLIST_MODE and shows message only when it is non-empty; the
	 * options menu passes null to stay silent.
	 */
	private void setPlaylistMode(PlayOrder mode, String message) {
		if (playlist != null) {
			playlist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist servicePlaylist = (audioService != null) ?
				audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				final boolean sameOrder = (playlist != null) ?
						servicePlaylist.hasSameOrder(playlist) : false;
				// A service playlist in the same order is not reshuffled here; only the
				// activity copy was shuffled above.
				if (!sameOrder) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		final SharedPreferences prefs = getSharedPreferences("com.privano.ruquiabsawt.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit stores the value before returning, so a getPlaylistMode call right after
				// sees the new mode.
				editor.commit();
			}			
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Modes without their own case show the repeat-off drawable.
	 */
	void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			switch (mode) {
			case OFF:
				indicatorView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				indicatorView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				indicatorView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				indicatorView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Unlike play order, repeat mode is set on the service itself rather than on its playlist,
	 * plus on the activity's playlist; the name stored under REPEAT_MODE is what getRepeatMode
	 * reads back.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		final SharedPreferences prefs = getSharedPreferences("com.privano.ruquiabsawt.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}			
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}			
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and
	 * the service is playing this activity's playlist.
	 */
	void updatePlayButtons(boolean playing) {
		final boolean showPause = (playing && isPlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (!showPause) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (!showPause) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * True only when a cache service is attached and the file it maps url to already exists; an
	 * empty url or a missing cache service counts as not cached.
	 */
	boolean isCached(String url) {
		return cacheService != null && url != null && url.length() > 0 &&
				new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * Moves the playlist cursor, hands the whole playlist to the service with auto-resume off, and
	 * starts the service's play action with the track index. The list adapter must already be set,
	 * because getItem is called on it without a check, and nothing is played until audioService is
	 * attached.
	 */
	private void playItem(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem audioItem = (AudioItem)getListAdapter().getItem(position);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.privano.ruquiabsawt.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes the next updateSeekBar call setTrackTitle with
			// the service's now-playing text, since it only does so while this view is null.
			trackTitleView = null;
			// Before binding, the play intent doubles as the bind intent; once bound, the seek bar
			// is refreshed at once.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);				
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Hands newList to the service, carrying over the service's current track and player state.
	 * When the service's playlist differs from the activity's, newList is accepted only if it is
	 * the same playlist; a different one returns early and the service keeps its own. If the
	 * service has no playlist, newList is set without copying state.
	 */
	void syncPlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.syncState();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (servicePlaylist.isSamePlaylist(newList)) {
						// The service's stored index is kept only while the item at it matches the
						// track the service reports; if index 3 now holds another track, the
						// current item is looked up in newList, first as an item and then by its
						// URI.
						int index = servicePlaylist.getCurrentIndex();
						final boolean isCurrentIndexValid = (index != -1 &&
								AudioItem.isSame(
										servicePlaylist.getItem(index),
										audioService.getCurrentItem()));
						if (!isCurrentIndexValid) {
							final AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								index = newList.indexOf(currentItem);
								if (index == -1) {
									index = newList.indexOf(currentItem.getUri());
								}
							} else {
								index = -1;
							}
						}
						// An index of -1 or out of range leaves newList's own current index
						// unchanged.
						if (newList.isValidIndex(index)) {
							newList.setCurrentIndex(index);							
						}
					} else {
						return;
					}
				}
				newList.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newList);
			audioService.refresh();
		}
	}

	private void setTimeTotal(String totalTime) {
		if (timeTotal == null) {
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(totalTime);
		}
	}

	/**
	 * Maps the three RingtoneManager types to labels and throws for any other; the calls in
	 * setRingtone pass only these three.
	 */
	private String getRingtoneLabel(int ringtoneType) {
		String label = null;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return label;
	}

	void setTimeCurrent(String currentTime) {
		if (timeCurrent == null) {
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(currentTime);
		}
	}

	/**
	 * statusText is recorded before the view is touched, so the title is kept even when the view
	 * is not found.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds a playlist with folder, modes and owner but without setTracks, unlike onCreate,
	 * publishes it through the manager's static setter and starts the EXPAND action with the four
	 * resource-array IDs and a request to save afterwards. The refresh item shows progress until
	 * hideProgressIndicator runs. If build returns null, a toast appears and the list is redrawn
	 * from the current playlist.
	 */
	final void expandPlaylist() {
		final Intent intent = new Intent("com.privano.ruquiabsawt.Audio60997.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio60997_PlaylistManager.class);
		final PlaylistExpander builder = new PlaylistExpander(this)
		.setFolder("Audio60997/playlist_461435_503402_60997")
		.setExpandMode(ExpandMode.AUTOMATIC)
		.setPlayOrder(getPlaylistMode())
		.setRepeatMode(getRepeatMode())
		.setOwner(getClass().getName());
		final Playlist list = builder.build();
		if (list != null) {
			Audio60997_PlaylistManager.setCurrentPlaylist(list);
			intent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILES_RES_ID", R.array.Audio60997_track_files);
			intent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio60997_track_titles);
			intent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio60997_track_descriptions);
			intent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio60997_track_types);
			intent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME", "Audio60997_playlist.json");
			intent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgressIndicator();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
	}

	/**
	 * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF when the key is
	 * absent; the playlist, service and OFF fallbacks apply only when prefs is null. A stored
	 * string that is not a RepeatMode name makes valueOf throw IllegalArgumentException.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		final SharedPreferences prefs = getSharedPreferences("com.privano.ruquiabsawt.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", RepeatMode.OFF.name()));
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
	 * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder playlistMode = null;
		final SharedPreferences prefs = getSharedPreferences("com.privano.ruquiabsawt.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			playlistMode = PlayOrder.valueOf(prefs.getString(
					"PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlayOrder();
			} else if (audioService != null) {
				playlistMode = audioService.getPlayOrder();
			} else {
				playlistMode = PlayOrder.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Stores the first visible row and the top of its view, so updateList can restore the exact
	 * scroll; row 12 scrolled up by 30 pixels is saved as listIndex 12 and listTop -30. The player
	 * state name and current index are stored alongside when a playlist exists.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		final View view = getListView().getChildAt(0);
		final int top = (view == null) ? 0 : view.getTop();
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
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
	 * False whenever either side is missing; otherwise true when the service holds the same
	 * playlist as this one, whatever its player state.
	 */
	final boolean isPlayingPlaylist() {
		boolean isPlaying = false;
		if (audioService != null && playlist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			isPlaying = playlist.isSamePlaylist(servicePlaylist);
		}
		return isPlaying;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE marks a device
	 * without a phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Picks the share text in order: the service's now-playing text plus the current item's URI
	 * when the service has a track, else the description of the playlist's current item, else
	 * listening_to with the app title. The no_track placeholder is never shared as a title.
	 */
	private Intent createShareIntent() {
		String trackDescription = "";
		if (audioService != null && audioService.hasTrack()) {
			final String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 &&
					!title.equals(getString(R.string.no_track))) {
				trackDescription = getString(R.string.listening_to, title);
			}
			final AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.hasUri()) {
				if (trackDescription.length() > 0) {
					trackDescription += " ";
				}
				trackDescription += audioItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			trackDescription = getTrackDescription(playlist.getCurrentItem());
		}
		if (trackDescription.length() == 0) {
			final String trackLabel = ActionBarHelper.getAppTitle(this, themeId);
			trackDescription = getString(R.string.listening_to, trackLabel);
		}
		final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
		return shareIntent;
	}

	/**
	 * Without the refresh item only progressPending is set; onCreateOptionsMenu calls this again
	 * once it holds the item.
	 */
	private void showProgressIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Also clears progressPending so a menu created later does not show progress again.
	 */
	final void hideProgressIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}


	/**
	 * Looks the seek bar up on each call, since onStop drops the reference. It stays disabled
	 * unless the service plays this activity's playlist; then max is the track duration, progress
	 * and labels come from the position, with -1 shown as 0 and "0:00", and progressRunnable is
	 * scheduled one second ahead while playing. The seek listener and play buttons are refreshed
	 * on every enabled call.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int trackDuration = audioService.getDuration();
					seekBar.setMax(trackDuration);
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotal(TimeFormatter.format(duration));
					} else {
						setTimeTotal("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new ProgressSeekListenerV2(this));
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The playlist reaches the manager through its static setCurrentPlaylist, set before
	 * startService; the intent carries only the JSON file name.
	 */
	final void requestPlaylistSave() {
		Intent intent = new Intent("com.privano.ruquiabsawt.Audio60997.PlaylistManager.action.SAVE", null,
				this, Audio60997_PlaylistManager.class);
		intent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME", "Audio60997_playlist.json");
		Audio60997_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Routes the control buttons. Play, pause and stop need an attached service; previous and next
	 * go to the service only while it plays this playlist, and otherwise just move the activity's
	 * cursor and redraw the list. The shuffle box toggles SEQUENTIAL and SHUFFLE, and the repeat
	 * box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always pushes the activity's playlist to the service first, so it
					// starts this screen's list even if the service was on another one; the index
					// falls back to 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.privano.ruquiabsawt.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.privano.ruquiabsawt.extra.PLAYER_TYPE", 0);
					startService(intent);
					Analytics.trackEvent("Audio", "Play", "Audio60997");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// isPlayingPlaylist is false while audioService is null, so the service calls
				// inside need no extra check.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				PlayOrder playlistMode = getPlaylistMode();
				if (playlistMode == PlayOrder.SEQUENTIAL) {
					playlistMode = PlayOrder.SHUFFLE;
					setPlaylistMode(playlistMode, getString(R.string.audio_shuffle_is_on));
				} else {
					playlistMode = PlayOrder.SEQUENTIAL;
					setPlaylistMode(playlistMode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
					break;
				}
			}
		}
	}

	/**
	 * The item ID is the adapter position set in onCreateContextMenu and the group ID picks the
	 * action; listOffset turns the position into a playlist index. Each listed group counts as
	 * handled even when its enabled flag is off and nothing happens, while other groups and an ID
	 * of -1 go to super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		final int index = item.getItemId();
		if (index != -1) {
			int position = index + listOffset;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					setRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			// Shares the chosen row's description rather than the current track; if it comes out
			// empty, the app title is used as in createShareIntent.
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String trackDescription = getTrackDescription(audioItem);
							if (trackDescription.length() == 0) {
								final String trackLabel = ActionBarHelper.getAppTitle(this, themeId);
								trackDescription = getString(R.string.listening_to, trackLabel);
							}
							final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
							startActivity(shareIntent);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Remembers the item and opens progress dialog 3; onPrepareDialog then starts the
			// metadata task for it.
			case 6:
				final AudioItem infoItem = (playlist != null) ?
						playlist.getItem(position) : null;
				if (infoItem != null) {
					infoItem.getSource().isLive();
					gettingTrackItem = infoItem;
					showDialog(3);
				}
				break;
			// Groups 11 and 12 both download a downloadable, non-live item; 11 asks for autoplay
			// and 12 does not. Without a cache service the request goes to AudioCacheService as a
			// DOWNLOAD intent.
			case 11:
				final AudioItem playItem = (playlist != null) ?
						playlist.getItem(position) : null;
				if (playItem != null) {
					if (playItem.isDownloadable() && !playItem.getSource().isLive()) {
						if (cacheService != null) {
							cacheService.download(playItem.getUri(), false, true);
						} else {
							final Intent intent = new Intent("com.privano.ruquiabsawt.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.privano.ruquiabsawt.extra.FROM_URI", playItem.getUri());
							intent.putExtra("com.privano.ruquiabsawt.extra.AUTOPLAY", true);
							startService(intent);
						}
						Analytics.trackEvent("Audio", "Play", "Audio60997");
					}
				}
				break;
			case 12:
				AudioItem cacheItem = (playlist != null) ?
						playlist.getItem(position) : null;
				if (cacheItem != null) {
					final boolean notLive = !cacheItem.getSource().isLive();
					if (cacheItem.isDownloadable() && notLive) {
						if (cacheService != null) {
							cacheService.download(cacheItem.getUri(), false, false);
						} else {
							final Intent intent = new Intent("com.privano.ruquiabsawt.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.privano.ruquiabsawt.extra.FROM_URI", cacheItem.getUri());
							intent.putExtra("com.privano.ruquiabsawt.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs the cache service; when it is absent the item is not looked up and
			// nothing happens.
			case 13:
				AudioItem stopItem = (playlist != null && cacheService != null) ?
						playlist.getItem(position) : null;
				if (stopItem != null) {
					cacheService.cancelDownload(stopItem.getUri());
				}
				break;
			case 14:
				playItem(position);
				Analytics.trackEvent("Audio", "Play", "Audio60997");
				break;
			case 15:
				playItem(position);
				Analytics.trackEvent("Audio", "Play", "Audio60997");
				break;
			// Pause and stop act only when the row is the current track of the playlist the
			// service holds; otherwise the selection is ignored.
			case 16:
				if (audioService != null && playlist != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					boolean isPlaying = playlist.isSamePlaylist(servicePlaylist) &&
							playlist.isCurrentIndex(position);
					if (isPlaying) {
						audioService.refresh();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					boolean isPlaying = playlist.isSamePlaylist(servicePlaylist) &&
							playlist.isCurrentIndex(position);
					if (isPlaying) {
						audioService.refresh();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Resets the stored progress of the row's URI to 0. For the current track of the
			// service's playlist it also seeks the service to 0; for any other row it needs the
			// cache service. The list is redrawn only if something was reset.
			case 18:
				if (audioService != null && playlist != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					boolean resetTrack = playlist.isSamePlaylist(servicePlaylist) &&
							playlist.isCurrentIndex(position);
					if (resetTrack) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUriAt(position), 0);
						}
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUriAt(position), 0);
						resetTrack = true;
					}
					if (resetTrack) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file for the row's URI, directly or through a DELETE intent to
			// AudioCacheService.
			case 19:
				AudioItem clearItem = (playlist != null) ?
						playlist.getItem(position) : null;
				if (clearItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(clearItem.getUri());
					} else {
						final Intent intent = new Intent("com.privano.ruquiabsawt.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.privano.ruquiabsawt.extra.FROM_URI", clearItem.getUri());
						startService(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Inflates the controls, wires buttons and action bar, restores dialog and progress state,
	 * then obtains the playlist. When the manager is idle, an expandable playlist is requested
	 * asynchronously while a plain one is built from resource arrays and shown at once. When the
	 * manager is busy, no new request is made and progress is shown only if it is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep its own ID instead of taking one from the stub.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			} else {
				final TextView trackTitleView = (TextView)musicControlsView.findViewById(
						R.id.track_title);
				if (trackTitleView != null) {
					// parseColor throws IllegalArgumentException on a string it cannot parse; the
					// title then keeps its layout colour.
					try {
						trackTitleView.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		final View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleIndicatorBox != null) {
			shuffleIndicatorBox.setOnClickListener(this);
		}
		final View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
		if (repeatIndicatorBox != null) {
			repeatIndicatorBox.setOnClickListener(this);
		}
		Analytics.init(this);
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			final boolean customTitle = false;
			final boolean useHomeAsUp = homeAsUpHelper.shouldUseHomeAsUp(
					this, "classic");
			ActionBarHelper.setupActionBar(actionBar, customTitle, useHomeAsUp);
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.setImage(backgroundImage, getResources(), R.drawable.audio60997_background_image);
		}
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7f333333);
		}
		// True when a track-info fetch or display was in progress before recreation; it later
		// forces a load with a max age of 0.
		boolean dialogResumePending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			dialogResumePending = (gettingTrackItem != null) || showingTrackInfo;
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		initialLoad = (savedInstanceState == null);
		if (!Audio60997_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio60997_track_types, R.array.Audio60997_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it drops to 0 while track info is
				// being restored.
				long maxAgeInMillisecs = 24L * 60L * 60L * 1000L;
				if (showingTrackInfo || dialogResumePending) {
					maxAgeInMillisecs = 0L;
				}
				startPlaylistLoad(maxAgeInMillisecs);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with the stored modes, so the list can be shown right here.
				playlist = new PlaylistExpander(this)
				.setFolder("Audio60997/playlist_461435_503402_60997")
				.setTracks(this,
						R.array.Audio60997_track_files,
						R.array.Audio60997_track_titles,
						R.array.Audio60997_track_descriptions,
						R.array.Audio60997_track_types)
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlayOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
				updateList(listView);
			}
		} else {
			// While the manager is still loading or expanding, a fresh start only recomputes
			// whether the refresh action is needed; a restored start keeps the bundle values.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio60997_track_types, R.array.Audio60997_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio60997_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		}
		// Hardware volume keys then change music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleTracker.onCreate(this);
		AdsHelper2.setup(this);
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * Each entry's ID is the adapter position and its group ID the action that
	 * onContextItemSelected acts on. The track-info entry needs a non-null item, the ringtone
	 * entry also needs telephony, and no entries are added for an invalid position.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int position = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem clickedItem = playlist.getItem(position);
			if (clickedItem != null) {
				menu.setHeaderTitle(clickedItem.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog 0 is the about dialog, 2 the track-info view and 3 an indeterminate progress dialog
	 * whose cancel goes to CancelTrackInfoListenerV2. Managed dialogs are created once and reused,
	 * so their content is filled in onPrepareDialog on each show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater inflater;
		AlertDialog.Builder builder;
		switch (id) {
		case 0:
			dialog = AboutDialogs.createAboutDialog(this);
			break;
		case 2:
			inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok,
					new DialogOkListenerV2(this))
			.setOnCancelListener(new DismissOnCancelListenerV2(this))
			.create();
			break;
		case 3:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			final String gettingInfo = getString(R.string.getting_track_info);
			progressDialog.setMessage(gettingInfo);
			progressDialog.setIndeterminate(true);
			final DialogInterface.OnCancelListener listener = new CancelTrackInfoListenerV2(this);
			progressDialog.setOnCancelListener(listener);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share provider gets an intent built now, so its text reflects the track at menu
	 * creation. The refresh item is kept only when needRefreshAction is set, and a progress
	 * request made before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				final ShareActionProvider shareProvider = (ShareActionProvider)
						shareMenuItem.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.addMenuItems(inflater, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgressIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels the metadata task and drops references to the service and the background drawables
	 * so they are not held after destruction.
	 */
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		this.audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Tapping a row plays it; a negative index is ignored.
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		int index = position + listOffset;
		if (index >= 0) {
			playItem(index);
			Analytics.trackEvent("Audio", "Play", "Audio60997");
		}
		super.onListItemClick(list, view, position, id);
	}

	/**
	 * Refresh stores the scroll position before expanding so the list returns to the same place
	 * afterwards. The shuffle items leave handled false, and the repeat items count as handled
	 * only when a playlist exists; unhandled items go on to ActionBarHelper and then super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.goto_current_track) {
			if (playlist != null) {
				final AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.refresh) {
			saveListPosition();
			expandPlaylist();
			Analytics.trackEvent("Audio", "Refresh", "Audio60997");
			Analytics.trackEvent("Audio", "Refresh", null);
			handled = true;
		} else if (id == R.id.share) {
			startActivity(createShareIntent());
			handled = true;
		} else if (id == R.id.shuffle_mode_on) {
			setPlaylistMode(PlayOrder.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		return handled || ActionBarHelper.handleMenuItem(this, item) ||
				super.onOptionsItemSelected(item);
	}

	/**
	 * Storing the position here means the scroll row and player state are saved each time the
	 * screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * For dialog 2 fills the view from the trackInfo fields, showing the heading, line and text of
	 * each optional row only when its value is non-empty; an empty title shows track_has_no_title.
	 * For dialog 3 starts the task that fetches info for gettingTrackItem, and for dialog 0
	 * refreshes the analytics notice.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = null;
				View heading, line;
				text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						text.setText(getString(R.string.track_has_no_title));
					} else {
						text.setText(trackInfoTitle);
					}
				}
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						ScrollView scrollContainer = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollContainer != null) {
							// Posting makes the runnable run after this prepare step returns, once
							// the description text is set.
							scrollContainer.post(new ScrollToProgressRunnableV2(this,
									scrollContainer));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			if (gettingTrackItem != null) {
				// Live streams are queried remotely by URI, assets are read through an asset file
				// descriptor, and other items are read by URI; each task reports to a callback
				// tied to this activity and item.
				if (gettingTrackItem.getSource().isLive()) {
					final AudioItem audioItem = gettingTrackItem;
					MetadataInfoCallback callback = new MetadataInfoCallback(
							this, audioItem);
					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
					trackInfoTask = remoteInfoTask;
					remoteInfoTask.execute(
							gettingTrackItem.getUri());
				} else {
					final AudioItem audioItem = gettingTrackItem;
					MediaMetadataCallback callback = new MediaMetadataCallback(
							this, audioItem);
					if (audioItem.isAsset()) {
						MetadataLoader metadataLoader = new MetadataLoader(callback);
						trackInfoTask = metadataLoader;
						try {
							String path = audioItem.getUri();
							// Asset paths are relative to the playlist folder when it is
							// non-empty, so folder f and URI a.mp3 open f/a.mp3.
							final String folder = playlist != null ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							metadataLoader.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnableV2(this, audioItem));
							}
						}
					} else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(audioItem.getUri());
					}
				}
			} else {
				// With no item recorded, an error toast is posted and the failure is logged to
				// analytics.
				if (handler != null) {
					handler.post(new TrackInfoErrorToastV2(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == 0) {
			AboutDialogs.refreshAnalyticsNotice(dialog);
		}
	}

	/**
	 * Checks the submenu entry matching the stored shuffle and repeat modes each time the menu is
	 * shown, so changes made through the indicator boxes show up.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int shuffleCheckedResID = -1;
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					shuffleCheckedResID = R.id.shuffle_mode_off;
				} else {
					shuffleCheckedResID = R.id.shuffle_mode_on;
				}
				MenuItem option = subMenu.findItem(shuffleCheckedResID);
				if (option != null) {
					option.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int repeatCheckedResID = -1;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					repeatCheckedResID = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatCheckedResID = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatCheckedResID = R.id.repeat_mode_all;
					break;
				default:
					repeatCheckedResID = R.id.repeat_mode_off;
					break;
				}
				MenuItem option = subMenu.findItem(repeatCheckedResID);
				if (option != null) {
					option.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Acts only for an expandable playlist: EXPANDED status starts another expansion, SAVED a load
	 * that accepts a file up to one day old, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
			CacheError status = Audio60997_PlaylistManager.readStatus(this);
			if (status == CacheError.EXPANDED) {
				expandPlaylist();
			} else if (status == CacheError.SAVED) {
				final long maxAgeInMillisecs = 24L * 60L * 60L * 1000L;
				startPlaylistLoad(maxAgeInMillisecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleTracker.onResume(this);
	}

	/**
	 * Set when state is kept across a configuration change; onPause clears it again.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes every key that onCreate reads back, plus listState for onRestoreInstanceState.
	 * GettingTrackInfo is written only while an item is pending, so onCreate reads it as null
	 * otherwise.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollContainer = trackInfoView.findViewById(
					R.id.scrollview);
			if (scrollContainer != null) {
				trackInfoScrollY = scrollContainer.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The bind intent carries the START action and player type 0. updateSeekBar runs last, so with
	 * no service attached yet it simply disables the bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			final Intent intent = new Intent("com.privano.ruquiabsawt.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.privano.ruquiabsawt.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.privano.ruquiabsawt.broadcast.STATE_CHANGED");
			filter.addAction("com.privano.ruquiabsawt.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.privano.ruquiabsawt.broadcast.POSITION_CHANGED");
			filter.addAction("com.privano.ruquiabsawt.broadcast.TRACK_CHANGED");
			filter.addAction("com.privano.ruquiabsawt.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio60997_AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);				
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.privano.ruquiabsawt.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.privano.ruquiabsawt.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio60997_SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.privano.ruquiabsawt.Audio60997.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.privano.ruquiabsawt.Audio60997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.privano.ruquiabsawt.Audio60997.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.privano.ruquiabsawt.Audio60997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.privano.ruquiabsawt.Audio60997.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio60997_PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekBar();
		Analytics.trackScreen(this, "Audio");
	}

	/**
	 * A save is requested only for an expandable playlist while the manager is not already saving
	 * or expanding. Cached view references are cleared so updateSeekBar and setTrackTitle look
	 * them up again on the next start, and progress is hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable &&
				!Audio60997_PlaylistManager.isSavingOrExpanding(this)) {
			requestPlaylistSave();
		}
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideProgressIndicator();
		LifecycleTracker.onStop(this);
		Analytics.endSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
