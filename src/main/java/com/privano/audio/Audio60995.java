/*
 * Shows a playlist of audio tracks with play, pause, stop, previous, next, shuffle and repeat
 * controls, and hands playback to a bound AudioService and downloads to AudioCacheService. For an
 * expandable playlist, the list is loaded, expanded and saved by sending intents to
 * Audio60995_PlaylistManager; its results come back as broadcasts to PlaylistManagerReceiver,
 * which installs the new playlist, passes it to the service and redraws the list. The fields
 * playlist, audioService and cacheService are shared by every handler. Shuffle and repeat choices
 * live in one named preferences file, and the list scroll position lives in the activity's own
 * preferences. onStart binds the service and registers the receivers; onStop reverses both.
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

/**
 * Implements View.OnClickListener so that the transport buttons and the shuffle and repeat
 * indicator boxes all go through one onClick, which branches on the view id. List rows and
 * context-menu actions are handled by the ListActivity callbacks further down.
 */
public class Audio60995 extends SherlockListActivity implements View.OnClickListener {
    static boolean autoResume = true;
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask2 cacheStateTask;
    private View trackInfoView;
    /**
     * The track-info dialog contents, including the scroll offset of its description. They are
     * written to the instance state in onSaveInstanceState and read back in onCreate, so an open
     * info dialog can be rebuilt after recreation. onPrepareDialog uses them to fill dialog 2.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. Context-menu group 6 sets it before showing dialog
     * 3, and that dialog's preparation reads it. It is cleared when an asset cannot be opened and
     * in onDestroy, and it is kept as a Parcelable in the saved state.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Chooses where the playlist comes from. When true, it is loaded, expanded and saved through
     * the playlist manager service. When false, onCreate builds it directly from the track
     * resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state. refreshList uses it once to decide whether
     * to start track 0, then clears it.
     */
    boolean initialSync;
    /**
     * Set in onRetainNonConfigurationInstance and reset in onPause.
     */
    private boolean configurationRetained;
    /**
     * List scroll state, carried from onRestoreInstanceState to onResume. onResume applies it once
     * and then clears it.
     */
    private Parcelable listState;
    private MenuItem refreshMenuItem;
    /**
     * A progress spinner can be requested before the options menu exists. When that happens this
     * flag remembers the request, and onCreateOptionsMenu shows the spinner once it has found the
     * refresh item.
     */
    private boolean progressPending;
    /**
     * Whether the refresh action stays in the options menu. It is true only for expandable
     * playlists, and onCreateOptionsMenu removes the item otherwise.
     */
    private boolean refreshActionNeeded;
    boolean showingTrackInfo = false;
    /**
     * Added to a list position to get a playlist index. Nothing in this class assigns it, so it
     * keeps its default of 0 and positions equal indices.
     */
    private int listOffset;
    Playlist playlist;
    AudioCache pendingRequest;
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton, pauseButton;
    /**
     * The title most recently passed to setTrackTitle. It is saved across recreation. The Stopped
     * handling compares it with the no-track string to decide whether to blank the title.
     */
    String statusText;
    AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    boolean cacheReady;
    AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 means no theme has been chosen yet. onCreate then asks ActionBarHelper for one.
     */
    int themeId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so that quick toggles replace the visible message instead of
     * queueing several.
     */
    private Toast toast = null;
    /**
     * The bind-state flags. bindRequested stops onStart from binding a second time while a
     * connection is pending. onStop unbinds when either flag is set and then resets both.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches, all true here. They gate the context-menu entries and the share action in
     * the options menu. onContextItemSelected checks them again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareActionEnabled = true;
    boolean blinkVisible = false;
    /**
     * Error runnables are posted through this main-thread handler from onPrepareDialog, so they
     * run after dialog preparation has returned.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Callbacks for binding AudioService and AudioCacheService. Each is built with this activity,
     * which lets it set audioService, cacheService and serviceBound.
     */
    private ServiceConnection serviceConnection = new PlaybackServiceConnection2(this);
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection4(this);
    LabelAnimator labelAnimator = new LabelAnimator(new BlinkRunnable2(this));
    /**
     * Posted on the seek bar one second ahead by updateSeekBar while a track is playing.
     */
    Runnable seekUpdater = new ProgressUpdateRunnable(this);

    /**
     * Builds the share or listening text for one item. It uses the title with any non-empty album,
     * artist and year in parentheses, then appends the URI. Example: title "Song", album "A", no
     * artist, year "1999", plus a URI gives "Song (A, 1999) " followed by the URI. With no title
     * it uses the URI alone. A null item gives an empty description. The result is always
     * formatted through the listening_to string.
     */
    private String buildTrackDescription(AudioItem item) {
        String description = "";
        if (item != null) {
            description = item.getTitle();
            if (description != null && description.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean hasAlb = album != null && album.length() > 0;
                boolean hasArt = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Pieces are joined with ", " in the order album, artist, year. The branches only
                // pick which piece comes first, so no comma leads inside the parentheses.
                if (hasAlb || hasArt || hasYear) {
                    String appendix = " (";
                    if (hasAlb) {
                        appendix += album;
                        if (hasArt) {
                            appendix += ", " + artist;
                        }
                        if (hasYear) {
                            appendix += ", " + year;
                        }
                    } else if (hasArt) {
                        appendix += artist;
                        if (hasYear) {
                            appendix += ", " + year;
                        }
                    } else if (hasYear) {
                        appendix += year;
                    }
                    appendix += ")";
                    description += appendix;
                }
                // The URI is added after the parenthesised details, separated by one space, only
                // when the item reports that it has one.
                if (item.hasUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.getUri();
                }
            } else {
                // An item without a title is described by its URI. If the URI is also null or
                // empty, the description is empty.
                String title = item.getUri();
                if (title != null && title.length() > 0) {
                    description = item.getUri();
                } else {
                    description = "";
                }
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }
    /**
     * Validates the request before handing it to SetRingtoneService. External storage must be
     * mounted, a playlist must exist, the position must be a valid index and the source must not
     * be live. Each failure shows its own toast. The service gets the item, the playlist folder
     * and the RingtoneManager type, and it reports back through the broadcasts that
     * SetRingtoneReceiver listens for.
     */
    private void setAsRingtone(int position, int type) {
        String msg = "";
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.getSource().isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a telephone radio; notification and alarm
                        // sounds are allowed on any device. hasCellularPhone counts a missing
                        // TelephonyManager as a phone.
                        if (hasCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.privano.ruquiabsawt.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.privano.ruquiabsawt.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            setRingtoneIntent.putExtra("com.privano.ruquiabsawt.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Asks the playlist manager service to load the saved JSON playlist. The max age is in
     * milliseconds: onCreate and onRestart pass 86400000 (24 hours), and onCreate passes 0 when a
     * track-info dialog is being restored. The result arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent managePlaylistIntent = new Intent("com.privano.ruquiabsawt.Audio60995.PlaylistManager.action.LOAD", null,
                this, Audio60995_PlaylistManager.class);
        managePlaylistIntent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME", "Audio60995_playlist.json");
        managePlaylistIntent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managePlaylistIntent);
    }
    /**
     * Creates the adapter on the first call and afterwards only swaps the playlist into it. It
     * restores the scroll position written by saveListPosition. On the first sync after a fresh
     * start it may also start playback. It does nothing when the list view is null.
     */
    void refreshList(ListView lv) {
        if (lv != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio60995));
            } else {
                PlaylistAdapter pa = (PlaylistAdapter) getListAdapter();
                if (pa != null) {
                    pa.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                // Reapplies the saved first visible row and its pixel offset. Without saved values
                // it scrolls to row 0 at offset 0.
                getListView().setSelectionFromTop(index, top);
            }
            if (initialSync && playlist != null && audioService != null) {
                boolean playingMe = playlist.isSamePlaylist(audioService.getPlaylist());
                // Starts track 0 only when the service is idle, or stopped on some other playlist.
                // A service that is already playing, or that is stopped on this same playlist, is
                // left alone.
                if (audioService.isIdle() || (audioService.isStopped() && !playingMe)) {
                    playTrack(0);
                }
                // Cleared even when playback was not started, so later refreshes never auto-start.
                initialSync = false;
            }
        }
    }
    /**
     * Any mode other than SHUFFLE shows the shuffle-off drawable.
     */
    private void updateShuffleIndicator(PlayOrder newMode) {
        ImageView imgIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgIndicator != null) {
            switch (newMode) {
            case SEQUENTIAL:
                imgIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                imgIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                imgIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }
    /**
     * Applies the play order to the activity's playlist and to the service's playlist, shuffling
     * each when the mode is SHUFFLE. The service copy is reshuffled only when hasSameOrder says it
     * differs from the activity's newly shuffled list. The mode is then stored under
     * PLAYLIST_MODE, which getPlaylistMode reads back, and a toast is shown when a message is
     * given.
     */
    private void setPlaylistMode(PlayOrder newMode, String message) {
        if (playlist != null) {
            playlist.setPlayOrder(newMode);
            if (newMode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(newMode);
            if (newMode == PlayOrder.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        // This named file holds shuffle and repeat settings. It is separate from getPreferences,
        // which holds the list position.
        SharedPreferences prefs = getSharedPreferences("com.privano.ruquiabsawt.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", newMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    private void updateRepeatIndicator(RepeatMode newMode) {
        ImageView imgIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgIndicator != null) {
            switch (newMode) {
            case OFF:
                imgIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                imgIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                imgIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            default:
                imgIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }
    /**
     * Pushes the repeat mode to the service and to the activity's playlist, whichever exist. It
     * updates the indicator, stores the mode under REPEAT_MODE for getRepeatMode, and shows a
     * toast when a message is given.
     */
    private void setRepeatMode(RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(newMode);
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getSharedPreferences("com.privano.ruquiabsawt.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", newMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Empty or null messages are ignored. The Toast is created once with empty text and then only
     * has its text replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * The pause button shows only when the caller reports playing and the service's playlist is
     * this one; otherwise the play button shows. The buttons are looked up lazily, because either
     * field may still be null.
     */
    private void updatePlayPauseButtons(boolean playingMe) {
        boolean playing = false;
        if (playingMe && isPlayingThisPlaylist()) {
            playing = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? ImageButton.GONE : ImageButton.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? ImageButton.VISIBLE : ImageButton.GONE);
        }
    }
    // Whether the cache service holds a downloaded file for the given location.
    boolean isCached(String location) {
        // Returns false when the cache service is not bound or the location is null or empty.
        // Otherwise it only checks whether a file exists at the path the service maps the location
        // to.
        return cacheService != null && location != null && location.length() > 0
                && new File(cacheService.getFilePath(location)).exists();
    }
    /**
     * Makes the chosen index current, gives the playlist to the service and turns off auto-resume.
     * It then sends the service's play action with the track index. The list adapter must already
     * be set, since the item is read from it. If the service is not bound yet, the same intent is
     * used to bind; otherwise the seek bar is refreshed at once.
     */
    private void playTrack(int selectedTrack) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedTrack);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(selectedTrack);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.privano.ruquiabsawt.extra.TRACK_INDEX", selectedTrack);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar look it up again and
            // write the service's now-playing text into it.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    /**
     * Reconciles the service with a newly loaded playlist. If the service holds a different list
     * and isSamePlaylist also fails against the new one, the service is left unchanged. Otherwise
     * the service's current track is found in the new list, first as an item and then by URI, and
     * made current there. The service's state is copied over, and the new playlist is handed to
     * the service.
     */
    private static void applyPlaylist(Audio60995 activity, Playlist aPlaylist) {
        if (activity.audioService != null && aPlaylist != null) {
            int currentAudioIndex = -1;
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                if (!servicePlaylist.isEqualTo(activity.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(aPlaylist)) {
                        return;
                    }
                    currentAudioIndex = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only when it is set and the item at it is still
                    // the service's current item. Otherwise a search is made. If that search also
                    // gives -1, the isValidIndex check below leaves the new playlist's index
                    // unchanged.
                    if (currentAudioIndex == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(currentAudioIndex),
                                    activity.audioService.getCurrentItem())) {
                        // Look up the service's current track in the new playlist.
                        currentAudioIndex = -1;
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentAudioIndex = aPlaylist.indexOf(currentItem);
                            if (currentAudioIndex == -1) {
                                currentAudioIndex = aPlaylist.indexOf(currentItem.getUri());
                            }
                        }
                    }
                    if (aPlaylist.isValidIndex(currentAudioIndex)) {
                        aPlaylist.setCurrentIndex(currentAudioIndex);
                    }
                }
                // Copies the service's state so that rows and buttons built from the new playlist
                // match what is actually playing.
                aPlaylist.setPlayerState(activity.audioService.getState());
            }
            activity.audioService.setPlaylist(aPlaylist);
            activity.audioService.refresh();
        }
    }
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    /**
     * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException;
     * every caller in this class passes one of the three handled constants.
     */
    private String getSoundTypeName(int type) {
        String name = null;
        switch (type) {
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
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }
    void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    /**
     * Records the text in statusText even when the view cannot be found, so the state saved in
     * onSaveInstanceState still carries it.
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
     * Starts a full rebuild of the playlist. It builds an empty shell carrying the folder, the
     * saved modes and the owner class name, and gives it to the manager as its current playlist.
     * It then sends EXPAND with the track resource arrays, asks for a save afterwards, and shows
     * the spinner. PLAYLIST_EXPANDED or ERROR_EXPANDING later hides the spinner. If no shell is
     * built, it shows a toast and redraws the list with the playlist it already has.
     */
    final void expandPlaylist() {
        Intent managePlaylistIntent = new Intent("com.privano.ruquiabsawt.Audio60995.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio60995_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        Playlist newPlaylist = expander.setFolder("Audio60995/playlist_461435_503402_60995").setExpandMode(ExpandMode.AUTOMATIC)
                .setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
        if (newPlaylist != null) {
            Audio60995_PlaylistManager.setCurrentPlaylist(newPlaylist);
            managePlaylistIntent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILES_RES_ID", R.array.Audio60995_track_files);
            managePlaylistIntent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio60995_track_titles);
            managePlaylistIntent
                    .putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio60995_track_descriptions);
            managePlaylistIntent
                    .putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio60995_track_types);
            managePlaylistIntent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME", "Audio60995_playlist.json");
            managePlaylistIntent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(managePlaylistIntent);
            showProgressIndicator();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }
    /**
     * Reads the stored mode, defaulting to OFF. valueOf throws if the stored text names no
     * constant. The fallbacks below (playlist, then service, then OFF) run only when no
     * preferences object is returned.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.privano.ruquiabsawt.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Same scheme as getRepeatMode. The stored name defaults to SEQUENTIAL, and the playlist,
     * service and SEQUENTIAL fallbacks apply only when the preferences object is null.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder playlistMode = null;
        SharedPreferences prefs = getSharedPreferences("com.privano.ruquiabsawt.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String prefString = prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
            playlistMode = PlayOrder.valueOf(prefString);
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
     * Stores the first visible row and its top offset, which refreshList restores with
     * setSelectionFromTop. Example: if row 12 is first and starts 30 px above the list top, it
     * stores 12 and -30. An empty list stores offset 0. When a playlist exists, its player state
     * and current index are stored as well.
     */
    private void saveListPosition() {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", index);
                ed.putInt("listTop", top);
                if (playlist != null) {
                    ed.putString("playerState", playlist.getPlayerState().name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }
    /**
     * True only when both the service and a playlist exist and the service's playlist is the same
     * playlist. Broadcast handling and seek-bar updates are gated on it.
     */
    final boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Treats a device as a phone unless TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * Chooses the share text in order. First comes the service's now-playing text, unless it is
     * the no-track string, followed by the current item's URI. Failing that, it uses the
     * description of the activity's current item. As a last resort it uses "listening to" with the
     * app title. Example: with now-playing "Song" and URI u, the text is the listening_to form of
     * "Song" followed by a space and u.
     */
    private Intent createShareIntent() {
        String subject = "";
        if (audioService != null && audioService.hasTrack()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                subject = getString(R.string.listening_to, trackTitle);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.hasUri()) {
                String separator = "";
                if (subject.length() > 0) {
                    separator = " ";
                }
                subject += separator + currentItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            subject = buildTrackDescription(playlist.getCurrentItem());
        }
        if (subject.length() == 0) {
            String appTitle = ActionBarHelper.getAppTitle(this, themeId);
            subject = getString(R.string.listening_to, appTitle);
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, subject);
        return share;
    }
    /**
     * Shows the spinner in the refresh slot now if the item exists. Otherwise it sets
     * progressPending so that onCreateOptionsMenu shows it later.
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
     * Also clears any pending request, so a spinner requested before the menu existed is not shown
     * afterwards.
     */
    final void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }
    /**
     * Re-finds the seek bar on every call. It enables the bar only while the service plays this
     * playlist, with the maximum set to the track duration. A position of -1 becomes 0 and "0:00".
     * While the service is playing it posts seekUpdater one second later. It installs a new change
     * listener on each call and syncs the play and pause buttons.
     */
    final void updateSeekBar() {
        int seekPosition = 0;
        int duration = 0;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // Fills the title only when the cached view was dropped (by playTrack or
                    // onStop), which avoids overwriting a title set by a broadcast.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBarListener22(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    /**
     * The intent carries only the file name. The playlist itself reaches the manager through
     * setCurrentPlaylist, so that call must come before startService.
     */
    final void savePlaylist() {
        Intent managePlaylistIntent = new Intent("com.privano.ruquiabsawt.Audio60995.PlaylistManager.action.SAVE", null,
                this, Audio60995_PlaylistManager.class);
        managePlaylistIntent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME", "Audio60995_playlist.json");
        Audio60995_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managePlaylistIntent);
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
     * Dispatches the control clicks. Play resumes at the playlist's current index, or 0 without a
     * playlist. Previous and next go to the service when it plays this playlist; otherwise they
     * only move the local current index and redraw the rows. Shuffle toggles between the two
     * orders. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.privano.ruquiabsawt.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex()
                            : 0);
                    intent.putExtra("com.privano.ruquiabsawt.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.trackEvent("Audio", "Play", "Audio60995");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays another list, the step stays local, so the next Play
                // starts from the moved index.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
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
     * The group id selects the action and the item id is the row position; onCreateContextMenu
     * adds groups 1, 2, 3, 4 and 6. The playlist index is listOffset plus that position. An item
     * id of -1, or an unknown group, is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            int index = listOffset + itemId;
            switch (groupId) {
            case 1:
                // The feature switches are checked again here, so a disabled action does nothing
                // even if its entry is present.
                if (ringtoneEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Shares one track's description. The app-title text is used when the description is
            // empty.
            case 4:
                if (contextShareEnabled) {
                    Intent share = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String subject = buildTrackDescription(audioItem);
                            if (subject.length() == 0) {
                                String appTitle = ActionBarHelper.getAppTitle(this, themeId);
                                subject = getString(R.string.listening_to, appTitle);
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            // Remembers the item and opens progress dialog 3. Its onPrepareDialog starts the
            // metadata fetch for gettingTrackInfo.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        StreamPlayer player = audioItem.getSource();
                        player.isLive();
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 14:
                playTrack(index);
                Analytics.trackEvent("Audio", "Play", "Audio60995");
                break;
            case 15:
                playTrack(index);
                Analytics.trackEvent("Audio", "Play", "Audio60995");
                break;
            // Pause, stop (17) and rewind (18) act on the service only when this row is the
            // current track of the playlist the service is playing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playingThis) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playingThis) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewinds in the player when this track is playing, and resets its stored progress in
            // the cache service when bound. The rows are redrawn only if either of those happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    boolean dirty = false;
                    if (playingThis) {
                        dirty = true;
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                    }
                    if (cacheService != null) {
                        dirty = true;
                        cacheService.setProgress(playlist.getUriAt(index), 0);
                    }
                    if (dirty) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Cancels the row's download through the bound cache service, and only when the
            // service is bound.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.getUri());
                    }
                }
                break;
            // Downloads a non-live, downloadable item and asks for autoplay. It uses the bound
            // cache service when available, or else starts AudioCacheService with a DOWNLOAD
            // intent carrying the URI and AUTOPLAY true. The play event is recorded in both cases.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        StreamPlayer player = audioItem.getSource();
                        if (!player.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.getUri(), false, true);
                            } else {
                                Intent downloadIntent =
                                        new Intent(
                                                "com.privano.ruquiabsawt.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.privano.ruquiabsawt.extra.FROM_URI", audioItem.getUri());
                                downloadIntent.putExtra("com.privano.ruquiabsawt.extra.AUTOPLAY",
                                        true);
                                startService(downloadIntent);
                            }
                            Analytics.trackEvent("Audio", "Play", "Audio60995");
                        }
                    }
                }
                break;
            // Deletes the item's cached file through the bound service, or through a DELETE intent
            // to AudioCacheService when the service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.getUri());
                        } else {
                            Intent deleteIntent = new Intent("com.privano.ruquiabsawt.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.privano.ruquiabsawt.extra.FROM_URI", audioItem.getUri());
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Same as group 11, except that the download is started with autoplay off.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        StreamPlayer player = audioItem.getSource();
                        if (!player.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.getUri(), false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.privano.ruquiabsawt.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.privano.ruquiabsawt.extra.FROM_URI", audioItem.getUri());
                                downloadIntent.putExtra("com.privano.ruquiabsawt.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }
    /**
     * Builds the screen: the controls stub, button listeners, theme, background image and context
     * menu. It restores the track-info fields from saved state. It then picks the playlist source.
     * If the manager is idle, an expandable playlist is loaded, and a fixed one is built from the
     * resource arrays and shown at once. If the manager is busy, only the flags are set, and the
     * manager's broadcast will deliver the playlist.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.audio_list);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the ids inside the inflated layout, so the later findViewById calls for
            // the buttons and the title still resolve.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        trackTitle.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException ignored) {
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
        View v = findViewById(R.id.indicator_shuffle_box);
        if (v != null) {
            v.setOnClickListener(this);
        }
        v = findViewById(R.id.indicator_repeat_box);
        if (v != null) {
            v.setOnClickListener(this);
        }
        Analytics.init(this);
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ActionBarHelper.setupActionBar(ab, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, ab, themeId);
        }
        ListView listView = getListView();
        registerForContextMenu(listView);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.setImage(backgroundImage, getResources(), R.drawable.audio60995_background_image);
        }
        v = findViewById(R.id.background_frosting);
        if (v != null) {
            v.setBackgroundColor(0x7f333333);
        }
        // True when a track-info dialog was open or being fetched before recreation. In that case
        // the saved playlist is loaded with max age 0.
        boolean resumeInfo = false;
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = icicle.getParcelable("GettingTrackInfo");
            resumeInfo = showingTrackInfo || gettingTrackInfo != null;
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = icicle.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }
        initialSync = icicle == null;
        if (!Audio60995_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio60995_track_types, R.array.Audio60995_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // Example: a fresh start loads with 86400000 ms (one day); a restore while info
                // was showing passes 0.
                loadPlaylist(showingTrackInfo || resumeInfo ? 0L : 86400000L);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                playlist = expander.setFolder("Audio60995/playlist_461435_503402_60995").setTracks(this,
                        R.array.Audio60995_track_files,
                        R.array.Audio60995_track_titles,
                        R.array.Audio60995_track_descriptions,
                        R.array.Audio60995_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName()).build();
                refreshList(listView);
            }
        } else {
            // After recreation these flags came from saved state. They are recomputed only on a
            // fresh start while the manager is busy.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio60995_track_types, R.array.Audio60995_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            // A running expansion shows the spinner at once; PLAYLIST_EXPANDED later hides it.
            if (Audio60995_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleTracker.onCreate(this);
        AdsHelper2.setup(this);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }
    /**
     * Adds entries for a valid playlist index only. The row position is the item id, and the group
     * is the action code read by onContextItemSelected. The header is the track title, or a
     * generic title when the item is null. The ringtone entry also needs a telephone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;
        boolean enabled = playlist != null && playlist.isValidIndex(index);
        if (enabled) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2,
                        info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Dialog 0 is the about dialog. Dialog 3 is an indeterminate progress dialog whose cancel
     * listener stops the fetch. Dialog 2 is the track-info alert. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
        case 0: {
            d = AboutDialogs.createAboutDialog(this);
            break;
        }
        case 3: {
            ProgressDialog pd = new ProgressDialog(this);
            d = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new CancelTaskListener2(this));
            break;
        }
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            d = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new ClickDismissListener(this))
                .setOnCancelListener(new CancelDismissListener(this))
                .create();
            break;
        default:
            d = super.onCreateDialog(id);
            break;
        }
        return d;
    }
    /**
     * The share intent is built once, when the menu is created, from the state at that moment. The
     * refresh item is kept only when needed, and its reference is stored so that a pending spinner
     * can be shown straight away.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflator = getSupportMenuInflater();
        inflator.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = createShareIntent();
                    provider.setShareIntent(shareIntent);
                }
            }
        } else { // Remove the Share action item.
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.addMenuItems(inflator, menu);
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgressIndicator();
            }
        } else { // Remove the Refresh action item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Cancels any running info task and drops the service reference. It also clears the background
     * image's drawables.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        this.audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    /**
     * Starts the tapped row. The index check skips negative results of the offset addition.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = listOffset + position;
        // Start playing the selected track.
        if (index >= 0) {
            playTrack(index);
            Analytics.trackEvent("Audio", "Play", "Audio60995");
        }
        super.onListItemClick(l, v, position, id);
    }
    /**
     * changed set to true stops ActionBarHelper and the superclass from also handling the item.
     * The shuffle items leave it false, so they are still passed on. Refresh saves the list
     * position before expanding, so that refreshList restores it when the new playlist arrives.
     * The repeat items apply only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean changed = false;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            changed = true;
            break;
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            Analytics.trackEvent("Audio", "Refresh", "Audio60995");
            Analytics.trackEvent("Audio", "Refresh", null);
            changed = true;
            break;
        case R.id.share:
            Intent shareIntent = createShareIntent();
            startActivity(shareIntent);
            changed = true;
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
                changed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                changed = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                changed = true;
            }
            break;
        case R.id.goto_current_track:
            if (playlist != null) {
                AudioService audioService = this.audioService;
            }
            // This item ends with the no-current-track toast in both branches.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            changed = true;
            break;
        }
        return changed || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }
    /**
     * Saves the scroll position, which refreshList restores later.
     */
    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        saveListPosition();
        configurationRetained = false;
    }
    /**
     * For dialog 2, it fills the title (with a fallback) and toggles each heading, rule and text
     * trio by whether that value is non-empty. A description also posts a runnable that scrolls
     * the view. For dialog 3, it starts a fetch chosen by source: a remote task for live streams,
     * an asset loader for bundled files, or a stream task otherwise. For dialog 0, it refreshes
     * the analytics notice.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View hr = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                hr = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                hr = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                hr = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                hr = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the dialog lays out its new
                        // text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new ScrollToLastRunnable2(this, scrollView));
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = gettingTrackInfo;
            if (item != null) {
                StreamPlayer player = item.getSource();
                if (player.isLive()) {
                    gettingTrackInfo = item;
                    StreamInfoCallback callback = new StreamInfoCallback(this, item);
                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(item.getUri());
                } else {
                    gettingTrackInfo = item;
                    MetadataCallback callback = new MetadataCallback(this, item);
                    if (item.isAsset()) {
                        MetadataLoader task = new MetadataLoader(callback);
                        trackInfoTask = task;
                        try {
                            String filename = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            String fullName;
                            // Asset names are relative to the playlist folder. Example: folder
                            // "music" and file "a.mp3" open "music/a.mp3". Without a folder, the
                            // bare name is used.
                            if (folder != null && !"".equals(folder)) {
                                fullName = folder + "/" + filename;
                            } else {
                                fullName = filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fullName);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable3(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else {
                // With no item to fetch, the error runnable is posted and an analytics event
                // records that the item was missing.
                if (handler != null) {
                    handler.post(new ToastErrorRunnable(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == 0) {
            AboutDialogs.refreshAnalyticsNotice(dialog);
        }
    }
    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown. An unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int itemId = getPlaylistMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem checked = submenu.findItem(itemId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem checked = submenu.findItem(itemId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Only for expandable playlists: the manager's last status decides what happens. EXPANDED
     * starts a new expansion; SAVED reloads with a one-day max age. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
            CacheError cacheStatus = Audio60995_PlaylistManager.readStatus(this);
            if (cacheStatus == CacheError.EXPANDED) {
                expandPlaylist();
            } else if (cacheStatus == CacheError.SAVED) {
                loadPlaylist(86400000L);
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
    @Override
    public Object onRetainNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainNonConfigurationInstance();
    }
    /**
     * Saves the list state and every track-info field, including the info scroll offset when that
     * dialog is showing. It also saves the spinner, refresh and expandable flags and the status
     * text, which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Binds AudioService with its START action unless a bind is already done or pending. It
     * registers three receivers, for playback, ringtone and playlist-manager broadcasts; each is
     * created only when its field is null. It then refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.privano.ruquiabsawt.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.privano.ruquiabsawt.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter secFilter =
                    new IntentFilter("com.privano.ruquiabsawt.broadcast.STATE_CHANGED");
            secFilter.addAction("com.privano.ruquiabsawt.broadcast.NOW_PLAYING_TEXT_CHANGED");
            secFilter.addAction("com.privano.ruquiabsawt.broadcast.POSITION_CHANGED");
            secFilter.addAction("com.privano.ruquiabsawt.broadcast.TRACK_CHANGED");
            secFilter.addAction("com.privano.ruquiabsawt.broadcast.ERROR");
            secFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, secFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privano.ruquiabsawt.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.privano.ruquiabsawt.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.privano.ruquiabsawt.Audio60995.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.privano.ruquiabsawt.Audio60995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.privano.ruquiabsawt.Audio60995.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.privano.ruquiabsawt.Audio60995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.privano.ruquiabsawt.Audio60995.PlaylistManager.broadcast.ERROR");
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
     * For an expandable playlist, it saves unless the manager is already saving or expanding. It
     * then cancels the cache task, unbinds and unregisters in the reverse order of onStart. It
     * drops the cached title and seek-bar views so that they are looked up again, and hides the
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio60995_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        hideProgressIndicator();
        LifecycleTracker.onStop(this);
        Analytics.endSession(this);
    }
    @Override
    protected void onUserLeaveHint() {
    }

    public static class AudioCacheServiceReceiver extends BroadcastReceiver {
        Audio60995 audio;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from playback broadcasts. Broadcasts are ignored unless the service is
     * playing this activity's playlist.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {

        final Audio60995 audio;

        public AudioServiceReceiver(Audio60995 activity) {
            audio = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (audio.isPlayingThisPlaylist()) {
                if ("com.privano.ruquiabsawt.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.privano.ruquiabsawt.extra.STATE");
                    intent.getIntExtra("com.privano.ruquiabsawt.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or names no constant.
                    PlayerState state = PlayerState.valueOf(stateName);
                    switch (state) {
                    // A new track is starting. The title is refreshed, the pause button is shown,
                    // the blinking is stopped, and the time is reset to 0:00.
                    case Preparing:
                        if (audio.audioService != null) {
                            audio.setTrackTitle(audio.audioService.getNowPlayingText());
                        }
                        audio.updatePlayPauseButtons(true);
                        if (audio.labelAnimator != null
                                && audio.currentTimeView != null) {
                            audio.labelAnimator.stop();
                            audio.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (audio.seekBar != null) {
                            audio.seekBar.setProgress(0);
                        }
                        audio.setCurrentTime("0:00");
                        break;
                    case Playing:
                        audio.updateSeekBar();
                        audio.updatePlayPauseButtons(true);
                        if (audio.labelAnimator != null
                                && audio.currentTimeView != null) {
                            audio.labelAnimator.stop();
                            audio.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // A paused player starts the blinking label animation; the Preparing, Playing
                    // and Stopped states stop it.
                    case Paused:
                        audio.updatePlayPauseButtons(false);
                        if (audio.labelAnimator != null) {
                            audio.labelAnimator.start();
                        }
                        break;
                    case Stopped:
                        if (audio.seekBar == null) {
                            audio.seekBar = (SeekBar) audio
                                    .findViewById(R.id.seekbar);
                        }
                        if (audio.seekBar != null) {
                            audio.seekBar.setProgress(0);
                        }
                        audio.setCurrentTime("0:00");
                        audio.updatePlayPauseButtons(false);
                        if (audio.labelAnimator != null
                                && audio.currentTimeView != null) {
                            audio.labelAnimator.stop();
                            audio.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked after a stop unless it already shows the no-track
                        // string.
                        if (audio.statusText != null
                                && !audio.statusText.equals(audio
                                        .getString(R.string.no_track))) {
                            audio.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                    }
                    // Every state change redraws the rows so that their play-state markers follow
                    // the service.
                    BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.privano.ruquiabsawt.broadcast.POSITION_CHANGED".equals(action)) {
                    if (audio.seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.privano.ruquiabsawt.extra.SEEK_POSITION", 0);
                        // Moves the bar and the elapsed-time label. Nothing happens while the seek
                        // bar reference is null, as it is after onStop.
                        audio.seekBar.setProgress(seekPosition);
                        String curTimeStr = TimeFormatter.format(seekPosition);
                        audio.setCurrentTime(curTimeStr);
                    }
                } else if ("com.privano.ruquiabsawt.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String title = intent
                            .getStringExtra("com.privano.ruquiabsawt.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no-track string. Otherwise, if the service is stopped
                    // and the current title is not the no-track string, the title is blanked, in
                    // line with the Stopped handling.
                    if (title == null || title.length() == 0) {
                        title = audio.getString(R.string.no_track);
                    } else {
                        if (audio.audioService != null) {
                            PlayerState lastState = audio.audioService.getState();
                            if (lastState == PlayerState.Stopped
                                    && audio.statusText != null
                                    && !audio.statusText.equals(audio
                                            .getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                    audio.setTrackTitle(title);
                } else if ("com.privano.ruquiabsawt.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to update for a track change.
                } else if ("com.privano.ruquiabsawt.broadcast.ERROR".equals(action)) {
                    String msg = intent
                            .getStringExtra("com.privano.ruquiabsawt.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        audio.setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Handles playlist-manager results. A loaded or expanded playlist is taken from the manager's
     * current-playlist slot, given the stored modes, reconciled with the service and shown. A
     * failed load starts an expansion. An expansion error hides the spinner.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {

        final Audio60995 audio;

        public PlaylistManagerReceiver(Audio60995 activity) {
            audio = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privano.ruquiabsawt.Audio60995.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay is decided against the previous playlist, before it is replaced. It is
                // true when the service has no playlist or holds the same one.
                boolean autoPlay = false;
                if (audio.audioService != null) {
                    Playlist audioServicePlaylist = audio.audioService.getPlaylist();
                    if (audioServicePlaylist == null
                            || audioServicePlaylist.isSamePlaylist(audio.playlist)) {
                        autoPlay = true;
                    }
                }
                // The modes are read from preferences first, so the loaded playlist takes the
                // user's stored settings instead of any saved with the file.
                RepeatMode savedRepeatMode = audio.getRepeatMode();
                PlayOrder savedPlaylistMode = audio.getPlaylistMode();
                Playlist currentPlaylist = Audio60995_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    audio.playlist = currentPlaylist;
                    audio.playlist.setRepeatMode(savedRepeatMode);
                    audio.playlist.setPlayOrder(savedPlaylistMode);
                    Audio60995.applyPlaylist(audio, audio.playlist);
                    audio.refreshList(audio.getListView());
                    audio.updateShuffleIndicator(audio.getPlaylistMode());
                    audio.updateRepeatIndicator(audio.getRepeatMode());
                    // After a load, the playlist is saved again, with the modes just applied.
                    audio.savePlaylist();
                    if (autoPlay) {
                        // autoPlay can only be true when audioService was non-null above.
                        audio.audioService.setPlaylist(audio.playlist);
                        audio.audioService.refresh();
                    }

                    audio.updateSeekBar();
                    if (audio.audioService != null && audio.isPlayingThisPlaylist()) {
                        PlayerState state = audio.audioService.getState();
                        if (state == PlayerState.Paused) {
                            if (audio.labelAnimator != null) {
                                audio.labelAnimator.start();
                            }
                        }
                    }
                }
            } else if ("com.privano.ruquiabsawt.Audio60995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so one is built from the resource arrays instead.
                audio.expandPlaylist();
            } else if ("com.privano.ruquiabsawt.Audio60995.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = false;
                if (audio.audioService != null) {
                    Playlist audioServicePlaylist = audio.audioService.getPlaylist();
                    if (audioServicePlaylist == null
                            || audioServicePlaylist.isSamePlaylist(audio.playlist)) {
                        autoPlay = true;
                    }
                }
                RepeatMode savedRepeatMode = audio.getRepeatMode();
                PlayOrder savedPlaylistMode = audio.getPlaylistMode();
                Playlist currentPlaylist = Audio60995_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    audio.playlist = currentPlaylist;
                    audio.playlist.setRepeatMode(savedRepeatMode);
                    audio.playlist.setPlayOrder(savedPlaylistMode);
                    Audio60995.applyPlaylist(audio, audio.playlist);
                    audio.refreshList(audio.getListView());
                    audio.updateShuffleIndicator(audio.getPlaylistMode());
                    audio.updateRepeatIndicator(audio.getRepeatMode());
                    if (autoPlay) {
                        audio.audioService.setPlaylist(audio.playlist);
                        audio.audioService.refresh();
                    }
                }
                // Runs even when no playlist was delivered, so the spinner never stays up after an
                // expansion ends.
                audio.hideProgressIndicator();
            } else if ("com.privano.ruquiabsawt.Audio60995.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.privano.ruquiabsawt.Audio60995.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent
                        .getStringExtra("com.privano.ruquiabsawt.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING needs a response; other statuses are ignored. valueOf
                    // throws if the status names no constant.
                    CacheError status = CacheError.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        audio.hideProgressIndicator();
                        break;
                    default:
                        break;
                    }
                }
            }
        }

    }

    public static class SetRingtoneReceiver extends BroadcastReceiver {

        final Audio60995 audio;

        public SetRingtoneReceiver(Audio60995 activity) {
            audio = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both results are received but need no handling here.
            if ("com.privano.ruquiabsawt.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.privano.ruquiabsawt.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }
}
