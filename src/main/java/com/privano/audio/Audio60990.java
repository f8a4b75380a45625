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
 * Acts as the click listener for the transport buttons and the shuffle and repeat indicator boxes,
 * all wired in onCreate.
 */
public class Audio60990 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Static, so its value is shared by every instance of this activity in the process.
     */
    static boolean autoResume = true;

    /**
     * Local playlist shown in the list; it stays null when a build returns null, and is compared
     * with the service's list through isSamePlaylist to decide whether commands go to the service.
     */
    Playlist playlist;
    /**
     * Null until the cache service is connected; several context actions fall back to startService
     * intents while it is null.
     */
    AudioCacheService audioCacheService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Null until the service connection delivers it, and cleared again in onDestroy; every use is
     * guarded by a null check or by isPlayingPlaylist.
     */
    AudioService audioService;
    /**
     * Reset to false in onStop together with serviceBinding.
     */
    boolean serviceBound = false;
    /**
     * Marks a bindService call made but not yet undone, so onStart does not bind a second time
     * while the first bind is still pending.
     */
    private boolean serviceBinding = false;

    /**
     * -1 means the theme has not been resolved yet; onCreate resolves it only while it still holds
     * -1.
     */
    int themeId = -1;

    /**
     * Whether the track arrays describe an expandable playlist; it gates the load in onCreate, the
     * status check in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only after a fresh onCreate with no saved state; refreshList reads it once to start
     * playback and then clears it.
     */
    boolean needsPlaylistSync;
    /**
     * Set when the refresh spinner was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can show it later.
     */
    private boolean progressPending;
    /**
     * When false, onCreateOptionsMenu removes the refresh item entirely.
     */
    private boolean needsRefreshAction;
    private boolean retainingConfiguration;
    private MenuItem refreshMenuItem;

    /**
     * These flags gate both the long-press menu entries and the matching actions in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of attaching a share
     * provider.
     */
    private boolean shareVisible = true;

    private Audio60990_AudioServiceReceiver audioServiceReceiver;
    private Audio60990_SetRingtoneReceiver setRingtoneReceiver;
    private Audio60990_PlaylistManagerReceiver playlistManagerReceiver;

    boolean blinkVisible = false;

    /**
     * Static helper shared by all instances, used in onCreate to decide the home-as-up setting.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    private static final String CLASSIC_THEME = "classic";

    /**
     * Created on first use by showStatus and reused afterwards.
     */
    private Toast statusToast = null;

    /**
     * Created with the constructing thread's Looper; runnables posted to it run on that thread
     * after the current callback returns.
     */
    private final Handler handler = new Handler();

    AudioCache playlistLoader;

    boolean showingTrackInfo;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Holds whichever loader task onPrepareDialog started for dialog 3, so onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Item whose track info is being fetched; saved under "GettingTrackInfo" so a recreated
     * activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;

    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
    private ServiceConnection audioCacheConnection = new CacheServiceConnection(this);

    /**
     * List view state saved in onSaveInstanceState and applied once in onResume.
     */
    private Parcelable listState;

    /**
     * The trackInfo fields fill the track info dialog in onPrepareDialog and are saved and
     * restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Added to every adapter position to get a playlist index, in the context menu and in list
     * clicks alike.
     */
    private int playlistOffset;

    /**
     * Built around a BlinkRunnable that receives this activity.
     */
    LabelAnimator labelAnimator
                    = new LabelAnimator(new BlinkRunnable(this));
    /**
     * Posted on the seek bar by updateSeekBar, one second out, while the service is playing.
     */
    Runnable positionRunnable = new ProgressUpdater(this);
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last title passed to setTrackTitle; saved as "StatusText" and put back into the title view
     * by onCreate.
     */
    String statusText;

    boolean cacheReady;

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    /**
     * Builds the sentence used when sharing a track. With a title, it adds a parenthesised,
     * comma-separated list of whichever of album, artist and year are non-empty, in that order,
     * then appends the URI when hasUri is true; without a title it uses the URI alone, or an empty
     * string. For example title "Song", album "A", no artist, year "1999" and URI "a.mp3" give
     * "Song (A, 1999) a.mp3" before the listening_to format is applied. A null item goes straight
     * to the format with an empty name.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackName = "";
        if (audioItem != null) {
            trackName = audioItem.getTitle();
            if (trackName == null || trackName.length() <= 0) {
                trackName = audioItem.getUri();
                if (trackName != null && trackName.length() > 0) {
                    trackName = audioItem.getUri();
                } else {
                    trackName = "";
                }
            } else {
                boolean haveAlbum, haveArtist, haveYear;
                String album = audioItem.getAlbum();
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                } else {
                    haveAlbum = false;
                }
                String artist = audioItem.getArtist();
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                } else {
                    haveArtist = false;
                }
                String year = audioItem.getYear();
                if (year != null && year.length() > 0) {
                    haveYear = true;
                } else {
                    haveYear = false;
                }
                // The parenthesis is added only when at least one of the three parts exists, so a
                // bare title never gets an empty "()".
                if (haveAlbum || haveArtist || haveYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(trackName);
                    sb.append(" (");
                    if (haveAlbum) {
                        sb.append(album);
                        if (haveArtist) {
                            sb.append(", ");
                            sb.append(artist);
                        }
                        if (haveYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (haveArtist) {
                        sb.append(artist);
                        if (haveYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (haveYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    trackName = sb.toString();
                }
                // The URI follows the title after one space; the length check keeps a leading
                // space off when the name is empty.
                if (audioItem.hasUri()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += audioItem.getUri();
                }
            }
        }
        // Even an empty name is passed through the listening_to format, so the returned text is
        // that format's output, not trackName itself.
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Asks SetRingtoneService to install a playlist track as ringtone, notification or alarm
     * sound, after a chain of checks that each end in a toast. External storage must be mounted, a
     * playlist must exist, the position must be a valid index, the track must not be live, and for
     * the ringtone type isPhoneIdle must hold. Only when all pass is the service started with the
     * item, the playlist folder and the RingtoneManager type; its outcome arrives later as a
     * RINGTONE_SET or ERROR broadcast caught by the receiver registered in onStart.
     */
    private void setRingtone(int position, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        } else {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            } else {
                AudioItem audioItem = null;
                // isValidIndex guards getItem, so an out-of-range index falls into the
                // could_not_get_selected_item toast instead of reaching the service.
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.getSource().isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Only the ringtone type is held back by isPhoneIdle; notification and
                        // alarm sounds skip this test.
                        if (!isPhoneIdle() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.privano.ruquiabsawt.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.privano.ruquiabsawt.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra("com.privano.ruquiabsawt.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast
                            .makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its localised label for toasts; any other value throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }
        return typeName;
    }

    /**
     * Sends the PlaylistManager a LOAD request for the JSON playlist file, forwarding
     * maxAgeMilliSecs as given; callers here pass 86400000, one day in milliseconds, for an
     * ordinary load, or 0. The request runs asynchronously in the service, and this activity
     * learns its outcome only through the PlaylistManager broadcasts the receiver registered in
     * onStart listens for.
     */
    private void requestPlaylistLoad(long maxAgeMilliSecs) {
        Intent msgIntent =
                new Intent("com.privano.ruquiabsawt.Audio60990.PlaylistManager.action.LOAD",
                        null, this, Audio60990_PlaylistManager.class);
        msgIntent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME",
                "Audio60990_playlist.json");
        msgIntent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(msgIntent);
    }

    /**
     * Binds the current playlist to the list, restores the scroll position and may start playback.
     * The adapter is created on first use and afterwards only handed the new playlist, so the list
     * keeps one adapter across reloads. The saved listIndex and listTop come from
     * savePlaybackPosition and default to 0, which scrolls to the top. The list argument is only
     * tested for null; the scroll is applied to getListView().
     */
    void refreshList(ListView list) {
        if (list != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_audio60990));
            } else {
                PlaylistAdapter audioListAdapter =
                        (PlaylistAdapter) getListAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                int listTop = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // Runs once per fresh start, since needsPlaylistSync is true only when onCreate had no
            // saved state and is cleared here. Track 0 starts when the service is idle, or when it
            // is stopped while holding a different playlist; a stopped service on this same
            // playlist, or one playing or paused, is left alone. If audioService is still null the
            // flag stays set, so a later call can still do the sync.
            if (needsPlaylistSync && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isIdle()
                        || (audioService.isStopped() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                needsPlaylistSync = false;
            }
        }
    }

    /**
     * Only SHUFFLE shows the on icon; SEQUENTIAL and any other order show the off icon, and a
     * missing indicator view makes this a no-op.
     */
    void updateShuffleIndicator(PlayOrder shuffleMode) {
        ImageView shuffleIndicatorImage =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorImage != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicatorImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicatorImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                }
                default: {
                    shuffleIndicatorImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
            }
        }
    }

    /**
     * Applies the play order to the local list and the service's list, then persists it under
     * "PLAYLIST_MODE". The write goes to the named "com.privano.ruquiabsawt.AudioActivity" file
     * that getShuffleMode reads, not to getPreferences.
     */
    private void setShuffleMode(PlayOrder mode, String toastMsg) {
        if (playlist != null) {
            playlist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.setPlayOrder(mode);
            // The service list is reshuffled only when its order differs from the local list, or
            // when there is no local list, so a service list already in the same order as the
            // local one is left in step with it.
            if (mode == PlayOrder.SHUFFLE
                    && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }
        // The indicator and the stored preference change even when neither list exists, so the
        // mode still reaches the next build through getShuffleMode.
        updateShuffleIndicator(mode);
        SharedPreferences settings =
                getSharedPreferences("com.privano.ruquiabsawt.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu paths pass null and get no toast; the indicator-box taps in onClick pass a message.
        if (toastMsg != null && toastMsg.length() > 0) {
            showStatus(toastMsg);
        }
    }

    /**
     * Maps each RepeatMode to its indicator icon; any value other than the three listed shows the
     * off icon.
     */
    void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicatorImage =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImage != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicatorImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicatorImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicatorImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                }
                default: {
                    repeatIndicatorImage.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the bound service and the local playlist where each exists,
     * refreshes the indicator and stores the mode under "REPEAT_MODE" in the named preferences
     * file that getRepeatMode reads. A toast appears only for a non-empty message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings =
                getSharedPreferences("com.privano.ruquiabsawt.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showStatus(toastMsg);
        }
    }

    /**
     * Reuses one Toast, created lazily, so quick successive taps replace the shown text instead of
     * queueing a series of toasts; null or empty messages are ignored.
     */
    private void showStatus(String statusMsg) {
        if (statusMsg != null && statusMsg.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(statusMsg);
                statusToast.show();
            }
        }
    }

    /**
     * Shows either play or pause, never both. Pause appears only when the caller reports playing
     * and the service is playing this activity's playlist, so a service busy with another playlist
     * leaves play visible. Both buttons are looked up lazily and cached in fields.
     */
    void updatePlayPauseButtons(boolean playerPlaying) {
        playerPlaying = playerPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playerPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playerPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the location is non-empty and a file exists at
     * the cache service's path for it; while the cache service is unbound it reports false
     * whatever is on disk.
     */
    boolean isDownloaded(String location) {
        return audioCacheService != null && location != null && location.length() > 0
                && new File(audioCacheService.getFilePath(location)).exists();
    }

    /**
     * Starts one playlist index through the service. The local current index moves first and the
     * item is read from the adapter; if both the item and the service exist, the service receives
     * this playlist, is refreshed, has auto-resume turned off and gets its play action with the
     * index as an extra. With audioService still null only the index change happens.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        AudioItem audioItem =
                (AudioItem) getListAdapter().getItem(itemIndex);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setAutoResume(false);
                Intent playerIntent;
                playerIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playerIntent.putExtra("com.privano.ruquiabsawt.extra.TRACK_INDEX", itemIndex);
                startService(playerIntent);
                // Dropping the cached title view makes the next updateSeekBar call setTrackTitle
                // with the service's now-playing text, since it does so only while trackTitleView
                // is null.
                trackTitleView = null;
                // When not yet bound, a bind is made with the play intent and serviceBinding stops
                // onStart from binding again; when already bound, the seek bar is refreshed at
                // once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playerIntent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * setTotalTime and setCurrentTime each cache their TextView on first lookup; unlike
     * trackTitleView, onStop does not clear these caches.
     */
    private void setTotalTime(String positionStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(positionStr);
        }
    }

    void setCurrentTime(String positionStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(positionStr);
        }
    }

    /**
     * The title is also kept in statusText so onSaveInstanceState can carry it across recreation.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the bundled folder and asks Audio60990_PlaylistManager to expand
     * it and save the result to the JSON file. The new list reaches the manager through its static
     * setCurrentPlaylist before the EXPAND intent starts, and the intent carries the four track
     * resource array ids. Unlike the direct build in onCreate, this builder gets no setTracks
     * call; the arrays travel only as ids. The refresh spinner stays until hideRefreshProgress
     * runs.
     */
    final void expandPlaylist() {
        Intent msgIntent =
                new Intent("com.privano.ruquiabsawt.Audio60990.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(),
                        Audio60990_PlaylistManager.class);
        PlaylistExpander expander =
                new PlaylistExpander(this)
                        .setFolder("Audio60990/playlist_461435_503402_60990")
                        .setExpandMode(ExpandMode.AUTOMATIC).setPlayOrder(getShuffleMode())
                        .setRepeatMode(getRepeatMode()).setOwner(getClass().getName());
        Playlist newList = expander.build();
        if (newList != null) {
            Audio60990_PlaylistManager.setCurrentPlaylist(newList);
            msgIntent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio60990_track_files);
            msgIntent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio60990_track_titles);
            msgIntent.putExtra(
                    "com.privano.ruquiabsawt.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio60990_track_descriptions);
            msgIntent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio60990_track_types);
            msgIntent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME",
                    "Audio60990_playlist.json");
            msgIntent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(msgIntent);
            showRefreshProgress();
        } else {
            // When build returns null the existing playlist is kept, and the list is rebound to it
            // so the screen still matches it.
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG)
                    .show();
            refreshList(getListView());
        }
    }

    /**
     * Reads the repeat mode from the named preferences file, with OFF when nothing is stored.
     * RepeatMode.valueOf throws IllegalArgumentException for an unknown stored name rather than
     * returning null, so the fallback to the playlist, then the service, then OFF, is reached only
     * when getSharedPreferences returns null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settings =
                getSharedPreferences("com.privano.ruquiabsawt.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String repeatModeStr = settings.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeStr);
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
     * Same scheme as getRepeatMode for play order, with SEQUENTIAL as stored default and final
     * fallback; an unknown stored name throws from valueOf.
     */
    final PlayOrder getShuffleMode() {
        PlayOrder shuffleMode = null;
        SharedPreferences settings =
                getSharedPreferences("com.privano.ruquiabsawt.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String shuffleModeStr =
                    settings.getString("PLAYLIST_MODE",
                            PlayOrder.SEQUENTIAL.name());
            shuffleMode = PlayOrder.valueOf(shuffleModeStr);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getPlayOrder();
            } else if (audioService != null) {
                shuffleMode = audioService.getPlayOrder();
            } else {
                shuffleMode = PlayOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Records the scroll position as the first visible adapter index plus the pixel top of its
     * view, so refreshList can put it back with setSelectionFromTop. For example, with item 5
     * first and scrolled 20 pixels past its top, this stores 5 and -20; with no child view the top
     * is 0. The playlist's player state name and current index are stored too when a playlist
     * exists. Called from onPause and before a refresh.
     */
    private void savePlaybackPosition() {
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = view == null ? 0 : view.getTop();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when both the service and the local playlist exist and isSamePlaylist matches
     * them; play and pause visibility, the seek bar and the prev and next routing all depend on
     * it.
     */
    final boolean isPlayingPlaylist() {
        boolean playingPlaylist =
                audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist());
        return playingPlaylist;
    }

    /**
     * Returns true when there is no TelephonyManager or when the device reports any phone type
     * other than PHONE_TYPE_NONE; call state is not consulted. A false result thus means a device
     * with no telephony radio type, which hides the ringtone entry and stops a ringtone from being
     * set.
     */
    private boolean isPhoneIdle() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean idle =
                telephonyManager == null
                        || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return idle;
    }

    /**
     * Builds the plain-text ACTION_SEND intent for sharing. With a track in the service, the text
     * is its now-playing line in the listening_to format, skipped when it equals the no_track
     * placeholder, followed by the current item's URI; otherwise the local playlist's current
     * item, when its index is not -1, is described by describeTrack. If both leave the text empty,
     * the app title in the listening_to format is used.
     */
    private Intent createShareIntent() {
        String whatsPlaying = "";
        if (audioService != null && audioService.hasTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0
                    && !nowPlaying.equals(getString(R.string.no_track))) {
                whatsPlaying =
                        getString(R.string.listening_to, nowPlaying);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.hasUri()) {
                if (whatsPlaying.length() > 0) {
                    whatsPlaying += " ";
                }
                whatsPlaying += audioItem.getUri();
            }
        } else if (playlist != null) {
            int currentTrack = playlist.getCurrentIndex();
            if (currentTrack != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                whatsPlaying = describeTrack(audioItem);
            }
        }
        String extraText;
        if (whatsPlaying.length() == 0) {
            extraText =
                    getString(R.string.listening_to,
                            ActionBarHelper.getAppTitle(this, themeId));
        } else {
            extraText = whatsPlaying;
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);
        return shareIntent;
    }

    /**
     * Shows the indeterminate spinner in the refresh action when that item exists; before
     * onCreateOptionsMenu has run it only sets progressPending, and onCreateOptionsMenu shows the
     * spinner once the item is found. The pending flag also survives recreation through instance
     * state.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem
                    .setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Puts back the plain refresh icon and clears any deferred request, so a spinner asked for
     * before the menu existed does not appear later.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Refreshes seek bar, times, title and play and pause buttons from the service. The seek bar
     * is looked up afresh each call. It is enabled only while the service holds this activity's
     * playlist; otherwise it is disabled and nothing else changes. A position or duration of -1
     * from the service shows as "0:00", with progress 0 for the position.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // positionRunnable is posted one second out only while playing, so a paused or
                    // stopped track leaves the bar where it is.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new SeekBarListener is attached on every refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves the local playlist to the JSON file through PlaylistManager: the list itself goes
     * through the static setCurrentPlaylist before the SAVE intent starts, and the intent carries
     * only the file name. Called from onStop when the playlist is expandable and the manager is
     * not already saving or expanding.
     */
    final void savePlaylist() {
        Intent msgIntent =
                new Intent("com.privano.ruquiabsawt.Audio60990.PlaylistManager.action.SAVE",
                        null, this, Audio60990_PlaylistManager.class);
        msgIntent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME",
                "Audio60990_playlist.json");
        Audio60990_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // LifecycleTracker is told before the default back handling runs.
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and indicator boxes. Play, pause and stop need a bound service
     * and are sent as startService intents with the service's own action strings. Previous and
     * next go to the service when it is playing this playlist; otherwise they move only the local
     * current index and redraw the list, and with no playlist they show an error toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service is handed this playlist and refreshed first, so play starts from
                    // this list's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent playerIntent =
                            new Intent(audioService.getPlayAction(), null, this,
                                    audioService.getClass());
                    int currentTrack = 0;
                    if (playlist != null) {
                        currentTrack = playlist.getCurrentIndex();
                    }
                    playerIntent.putExtra("com.privano.ruquiabsawt.extra.TRACK_INDEX", currentTrack);
                    playerIntent.putExtra("com.privano.ruquiabsawt.extra.PLAYER_TYPE", 0);
                    startService(playerIntent);
                    Analytics.trackEvent("Audio",
                            "Play", "Audio60990");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent playerIntent =
                            new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                    startService(playerIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent playerIntent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(playerIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent playerIntent =
                            new Intent(audioService.getPreviousAction(), null, this,
                                    audioService.getClass());
                    startService(playerIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter audioListAdapter =
                            (BaseAdapter) getListAdapter();
                    if (audioListAdapter != null) {
                        audioListAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent playerIntent =
                            new Intent(audioService.getNextAction(), null, this,
                                    audioService.getClass());
                    startService(playerIntent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter audioListAdapter =
                            (BaseAdapter) getListAdapter();
                    if (audioListAdapter != null) {
                        audioListAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                // Each tap flips between SEQUENTIAL and SHUFFLE based on the stored mode, so any
                // stored value other than SEQUENTIAL turns shuffle off.
                PlayOrder shuffleMode = getShuffleMode();
                if (shuffleMode == PlayOrder.SEQUENTIAL) {
                    setShuffleMode(PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                // Each tap steps the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches long-press choices by group id, with the item id carrying the list position.
     * Position plus playlistOffset gives the playlist index; for example position 3 with offset 0
     * targets index 3. Groups 1 to 4 set ringtone, notification, alarm or share, 6 opens track
     * info, and 11 to 19 cover downloading, cancelling, playing, pausing, stopping, resetting
     * progress and deleting a cached file. An item id of -1 and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean retval = false;
        int which = item.getItemId();
        if (which != -1) {
            int itemIndex = playlistOffset + which;
            switch (item.getGroupId()) {
                case 1:
                    // When a feature flag is off, the choice is still reported handled, so it is
                    // consumed without effect.
                    if (ringtoneEnabled) {
                        setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    retval = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    retval = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    }
                    retval = true;
                    break;
                case 4:
                    if (shareEnabled) {
                        // The share text comes from describeTrack for the chosen item; the intent
                        // starts only when the item was found, otherwise an error toast is shown.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String extraText = describeTrack(audioItem);
                                if (extraText.length() == 0) {
                                    extraText =
                                            getString(R.string.listening_to,
                                                    ActionBarHelper.getAppTitle(this,
                                                            themeId));
                                }
                                shareIntent =
                                        new Intent(
                                                android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(
                                        android.content.Intent.EXTRA_TEXT,
                                        extraText);
                            } else {
                                Toast
                                        .makeText(
                                                this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    retval = true;
                    break;
                // Download with autoplay, only for downloadable items that are not live. With the
                // cache service bound it is called directly; otherwise a DOWNLOAD intent with the
                // URI and AUTOPLAY true starts AudioCacheService. A Play analytics event is logged
                // either way.
                case 11: {
                    AudioItem audioItem =
                            playlist != null ? playlist.getItem(itemIndex) : null;
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.getSource().isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.getUri(),
                                    false, true);
                        } else {
                            Intent downloadIntent =
                                    new Intent(
                                            "com.privano.ruquiabsawt.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.privano.ruquiabsawt.extra.FROM_URI",
                                    audioItem.getUri());
                            downloadIntent.putExtra(
                                    "com.privano.ruquiabsawt.extra.AUTOPLAY",
                                    true);
                            startService(downloadIntent);
                        }
                        Analytics.trackEvent("Audio",
                                "Play", "Audio60990");
                    }
                    retval = true;
                    break;
                }
                // Same as group 11 but with autoplay off in both paths and no analytics event.
                case 12: {
                    AudioItem audioItem =
                            playlist != null ? playlist.getItem(itemIndex) : null;
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.getSource().isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.getUri(),
                                    false, false);
                        } else {
                            Intent downloadIntent =
                                    new Intent(
                                            "com.privano.ruquiabsawt.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.privano.ruquiabsawt.extra.FROM_URI",
                                    audioItem.getUri());
                            downloadIntent.putExtra(
                                    "com.privano.ruquiabsawt.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                    }
                    retval = true;
                    break;
                }
                // Cancelling needs both a playlist and a bound cache service; with either missing
                // nothing is sent.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    retval = true;
                    break;
                }
                // Groups 14 and 15 both play the chosen index through playTrack and log a Play
                // event.
                case 14: {
                    playTrack(itemIndex);
                    Analytics.trackEvent("Audio",
                            "Play", "Audio60990");
                    retval = true;
                    break;
                }
                case 15: {
                    playTrack(itemIndex);
                    Analytics.trackEvent("Audio",
                            "Play", "Audio60990");
                    retval = true;
                    break;
                }
                // Pause here, and stop in group 17, act only when the service holds this playlist
                // and the chosen index is its current track, so choosing them on another row does
                // nothing. Auto-resume is switched off before the action intent is sent.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean activePlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemIndex);
                        if (activePlaylist) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent playerIntent =
                                    new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                            startService(playerIntent);
                        }
                    }
                    retval = true;
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean activePlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemIndex);
                        if (activePlaylist) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent playerIntent =
                                    new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                            startService(playerIntent);
                        }
                    }
                    retval = true;
                    break;
                }
                // Resets playback progress. For the track active in the service it seeks to 0 and
                // also zeroes the cached progress for that URI when the cache service is bound;
                // for any other track only the cached progress is zeroed, which needs the cache
                // service. The list is redrawn only when something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean activePlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemIndex);
                        if (activePlaylist) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            changed = true;
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUriAt(itemIndex), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(itemIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            BaseAdapter audioListAdapter =
                                    (BaseAdapter) getListAdapter();
                            if (audioListAdapter != null) {
                                audioListAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    retval = true;
                    break;
                }
                // Keeps the item as pendingTrackItem and shows dialog 3, the progress dialog whose
                // onPrepareDialog starts the loader for it.
                case 6: {
                    AudioItem audioItem =
                            playlist != null ? playlist.getItem(itemIndex) : null;
                    if (audioItem != null) {
                        audioItem.getSource().isLive();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                    retval = true;
                    break;
                }
                // Deletes the cached file through the bound cache service, or with a DELETE intent
                // to AudioCacheService while it is unbound.
                case 19: {
                    AudioItem audioItem =
                            playlist != null ? playlist.getItem(itemIndex) : null;
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.getUri());
                        } else {
                            Intent deleteIntent =
                                    new Intent(
                                            "com.privano.ruquiabsawt.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.privano.ruquiabsawt.extra.FROM_URI",
                                    audioItem.getUri());
                            startService(deleteIntent);
                        }
                    }
                    retval = true;
                    break;
                }
                default:
                    retval = super.onContextItemSelected(item);
                    break;
            }
        } else {
            retval = super.onContextItemSelected(item);
        }
        return retval;
    }

    /**
     * Builds the screen, restores dialog and menu flags from saved state, then starts getting a
     * playlist. Listeners and images are applied only to views that exist in the inflated layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub musicControlsStub =
            (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            } else {
                TextView titleView =
                    (TextView) musicControlsView.findViewById(R.id.track_title);
                if (titleView != null) {
                    try {
                        int textColor = Color.parseColor("#bebebe");
                        titleView.setTextColor(textColor);
                    } catch (IllegalArgumentException e) {
                        // ignore invalid color values
                    }
                }
            }
        }
        // The play and pause buttons are cached here and reused by updatePlayPauseButtons.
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
        ImageButton prevButton =
                (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton =
                (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }
        Analytics.init(this);
        // Resolved only while still -1.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false,
                homeAsUpHelper.shouldUseHomeAsUp(this, CLASSIC_THEME));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }
        ListView lv = getListView();
        // Registering the list makes a long press call onCreateContextMenu.
        registerForContextMenu(lv);
        backgroundImage =
                (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.setImage(backgroundImage,
                    getResources(),
                    R.drawable.audio60990_background_image);
        }
        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            // setBackgroundColor takes an ARGB int, so the top byte 0x7f makes the frosting about
            // half transparent over the background image.
            frostingView.setBackgroundColor(0x7f333333);
        }
        // Records that a track info fetch was under way when the activity was recreated; with it,
        // or with the info dialog showing, the playlist load uses a max age of 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh start, without saved state, lets refreshList start playback by itself.
        needsPlaylistSync = savedInstanceState == null;
        // When the manager is not already loading or expanding, an expandable playlist is loaded
        // asynchronously with the refresh action enabled, while a plain one is built at once from
        // the track arrays and shown. When the manager is busy, expandability is recomputed only
        // on a fresh start, since saved state already restored it, and the spinner is shown if an
        // expansion is running.
        if (!Audio60990_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio60990_track_types,
                            R.array.Audio60990_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // One day in milliseconds for an ordinary load; 0 when the info dialog is showing
                // or a fetch was pending.
                requestPlaylistLoad(
                        !showingTrackInfo && !gettingTrackInfo ? 86400000L
                                : 0L);
            } else {
                // Straight expansion and loading of playlist
                PlaylistExpander expander =
                        new PlaylistExpander(this)
                                .setFolder("Audio60990/playlist_461435_503402_60990")
                                .setTracks(this,
                                        R.array.Audio60990_track_files,
                                        R.array.Audio60990_track_titles,
                                        R.array.Audio60990_track_descriptions,
                                        R.array.Audio60990_track_types)
                                .setExpandMode(ExpandMode.AUTOMATIC)
                                .setPlayOrder(getShuffleMode())
                                .setRepeatMode(getRepeatMode())
                                .setOwner(getClass().getName());
                playlist = expander.build();
                // ^ may be null
                refreshList(lv);
            }
        } else {
            if (savedInstanceState == null) {
                // Chained assignment: both flags take the same isExpandable result.
                needsRefreshAction =
                        playlistExpandable =
                                Playlist
                                        .isExpandable(this,
                                                R.array.Audio60990_track_types,
                                                R.array.Audio60990_track_files);
            }
            if (Audio60990_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleTracker.onCreate(this);
        AdsHelper2.setup(this);
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
        if (display != null) {
            // The rotation is read once, at creation.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the long-press menu. Each entry uses the adapter position as item id and its action
     * as group id, which onContextItemSelected reads back. Nothing is added when there is no
     * playlist or the index is invalid; track info needs a non-null item, and ringtone also needs
     * isPhoneIdle.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo adapterMenuInfo =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        int itemIndex = playlistOffset + adapterMenuInfo.position;
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, adapterMenuInfo.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneIdle()) {
                menu.add(1, adapterMenuInfo.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, adapterMenuInfo.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, adapterMenuInfo.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, adapterMenuInfo.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates dialogs by id: 2 is the track info alert, whose view is kept in trackInfoView for
     * onPrepareDialog; 3 an indeterminate progress dialog whose cancel goes to CancelTaskListener;
     * 0 the about dialog. Other ids go to the superclass.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                result =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DismissClickListener(this))
                                .setOnCancelListener(new DismissCancelListener(this))
                                .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new CancelTaskListener(this));
                break;
            }
            case 0:
                result = AboutDialogs.createAboutDialog(this);
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Inflates the options menu. The share provider gets the share intent as it is at menu
     * creation; this method does not update it later. The refresh item is kept and remembered only
     * when needsRefreshAction is set, and a deferred spinner request is honoured here; otherwise
     * the item is removed and refreshMenuItem cleared, so showRefreshProgress keeps deferring.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                ShareActionProvider sap =
                        (ShareActionProvider) shareMenu
                                .getActionProvider();
                if (sap != null) {
                    sap.setShareHistoryFileName("share_history.xml");
                    sap.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.addMenuItems(menuInflater, menu);
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels an in-flight track info loader, drops the pending item and the service reference,
     * and clears the background image's drawables so the view no longer holds them.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        this.audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Row position plus playlistOffset gives the track; only non-negative indices are played.
     */
    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        int itemIndex = playlistOffset + position;
        if (itemIndex >= 0) {
            playTrack(itemIndex);
            Analytics.trackEvent("Audio", "Play", "Audio60990");
        }
        super.onListItemClick(list, view, position, id);
    }

    /**
     * Handles action bar items. Stop, refresh and share mark themselves handled; the shuffle items
     * change the mode but leave retval false, so the item is then offered to ActionBarHelper and
     * perhaps the superclass; the repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent playerIntent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(playerIntent);
                }
                retval = true;
                break;
            }
            case R.id.refresh: {
                // Saving the scroll position first lets refreshList restore it once the expanded
                // playlist is shown.
                savePlaybackPosition();
                expandPlaylist();
                Analytics.trackEvent("Audio",
                        "Refresh", "Audio60990");
                Analytics.trackEvent("Audio", "Refresh", null);
                retval = true;
                break;
            }
            case R.id.share: {
                Intent shareIntent = createShareIntent();
                startActivity(shareIntent);
                retval = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(PlayOrder.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    retval = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                if (playlist != null) {
                    AudioService audioService = this.audioService;
                }
                // The toast is shown and the item counted handled whether or not a playlist
                // exists.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                retval = true;
                break;
            }
            default: {
                break;
            }
        }
        if (retval || ActionBarHelper.handleMenuItem(this, item)) {
            retval = true;
        } else {
            retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        // Scroll position and player state are saved on every pause.
        savePlaybackPosition();
        retainingConfiguration = false;
    }

    /**
     * Fills dialogs just before they appear. For 2, each optional field is shown with its heading
     * and divider only when non-empty, and otherwise all three views are hidden. For 3, it starts
     * the loader that fits the pending item: RemoteInfoTask for live streams, MetadataLoader over
     * an asset file descriptor for bundled assets, and StreamInfoTask for other URIs; the task is
     * kept in trackInfoLoader so it can be cancelled. For 0, the about dialog's analytics notice
     * is refreshed.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless showingTrackInfo is set and the dialog view has been
            // created.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView =
                        trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        ScrollView scrollView =
                                (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll step is posted rather than run at once, so it runs after
                            // this method returns and the dialog content has been set.
                            scrollView.post(
                                    new ScrollRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.getSource().isLive()) {
                    pendingTrackItem = audioItem;
                    TrackInfoListener trackInfoListener =
                            new TrackInfoListener(this, audioItem);
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                    trackInfoLoader = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{audioItem.getUri()});
                } else {
                    pendingTrackItem = audioItem;
                    MetadataListener metadataListener =
                            new MetadataListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        MetadataLoader metadataLoader = new MetadataLoader(metadataListener);
                        trackInfoLoader = metadataLoader;
                        try {
                            String fileName = audioItem.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            String trackPathname;
                            // Asset path example: folder "F" and URI "a.mp3" give "F/a.mp3"; a
                            // null or empty folder uses the URI alone.
                            if (folder != null && !"".equals(folder)) {
                                trackPathname = folder + "/" + fileName;
                            } else {
                                trackPathname = fileName;
                            }
                            AssetFileDescriptor afd =
                                    getAssets().openFd(trackPathname);
                            metadataLoader.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the loader and pending item are
                            // cleared and the error runnable is posted, so it runs after dialog
                            // preparation returns.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this,
                                        audioItem));
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(metadataListener);
                        trackInfoLoader = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.getUri()});
                    }
                }
            } else {
                // With no pending item, an "unable" toast is posted and an analytics error event
                // logged instead of starting a loader.
                if (handler != null) {
                    handler.post(new UnableInfoToastRunnable(this));
                }
                Analytics.trackEvent("Audio",
                        "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == 0) {
            AboutDialogs.refreshAnalyticsNotice(dialog);
        }
    }

    /**
     * Checks the submenu items matching the stored shuffle and repeat modes each time the menu is
     * shown; any repeat mode other than the three known ones checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem =
                menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem subMenuItem =
                        shuffleMenu.findItem(getShuffleMode() == PlayOrder.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem =
                menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem subMenuItem = null;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        subMenuItem =
                                repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                    case ONE_TRACK: {
                        subMenuItem =
                                repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS: {
                        subMenuItem =
                                repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }
                    default: {
                        subMenuItem =
                                repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return from the stopped state, an expandable playlist is brought up to date from the
     * manager's last status: EXPANDED starts a new expansion, SAVED a load with a one-day max age,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
            CacheError status = Audio60990_PlaylistManager.readStatus(this);
            if (status == CacheError.EXPANDED) {
                expandPlaylist();
            } else if (status == CacheError.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is only stored here; onResume applies it.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied once and then cleared, so a later resume does not jump back to an old position.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Set when the framework asks for data to carry across a configuration change; onPause
        // clears it again.
        retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The info dialog's scroll offset is captured only
     * while it is showing, so otherwise onCreate reads its default of 0. The pending item is
     * written only when non-null, and its absence tells onCreate no fetch was in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                progressPending);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService once with a START intent, guarded by serviceBound and serviceBinding,
     * and registers the three broadcast receivers when not already registered. onStop unregisters
     * and nulls them, so each start registers fresh ones. The player type is reread from
     * preferences on each start, and the seek bar is refreshed at the end.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent serviceIntent =
                        new Intent("com.privano.ruquiabsawt.audio.action.START", null, this,
                                AudioService.class);
                serviceIntent.putExtra("com.privano.ruquiabsawt.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter =
                    new IntentFilter("com.privano.ruquiabsawt.broadcast.STATE_CHANGED");
            audioServiceFilter
                    .addAction("com.privano.ruquiabsawt.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter
                    .addAction("com.privano.ruquiabsawt.broadcast.POSITION_CHANGED");
            audioServiceFilter
                    .addAction("com.privano.ruquiabsawt.broadcast.TRACK_CHANGED");
            audioServiceFilter
                    .addAction("com.privano.ruquiabsawt.broadcast.ERROR");
            // A filter must list every category an intent carries, so broadcasts sent with
            // CATEGORY_DEFAULT still match.
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio60990_AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter =
                    new IntentFilter("com.privano.ruquiabsawt.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter
                    .addAction("com.privano.ruquiabsawt.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver =
                    new Audio60990_SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter(
                            "com.privano.ruquiabsawt.Audio60990.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.privano.ruquiabsawt.Audio60990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.privano.ruquiabsawt.Audio60990.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.privano.ruquiabsawt.Audio60990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.privano.ruquiabsawt.Audio60990.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver =
                    new Audio60990_PlaylistManagerReceiver(
                            this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        updateSeekBar();
        Analytics.startSession(this, "Audio");
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding it; then the cache-state task is cancelled, the service unbound, the receivers
     * unregistered and cached views dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio60990_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // A pending bind is undone too, so its connection does not outlive the stop.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // With trackTitleView cleared, the next updateSeekBar puts the service's now-playing text
        // back into the title, and the seek bar is looked up again.
        trackTitleView = null;
        seekBar = null;
        // Any spinner and any deferred spinner request are dropped on stop.
        hideRefreshProgress();
        LifecycleTracker.onStop(this);
        Analytics.endSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }
}
