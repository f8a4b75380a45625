/*
 * Drives a playlist screen: it lists the tracks, turns button, list and context-menu actions into
 * intents for the playback, cache, ringtone and playlist-manager services, and shows playback
 * state in the seek bar, time labels and play/pause buttons. onStart binds to AudioService through
 * audioServiceConnection and registers three broadcast receivers, and onStop releases each of
 * them, so audioService and the receivers are meant to be live only between those two calls. The
 * playlist is built at once from resource arrays, or it is loaded or expanded by the playlist
 * manager and reported back through the registered receiver. Shuffle and repeat changes are
 * applied together to the local playlist, the service's playlist and the preferences. Track
 * details for the info dialog come from background tasks started in onPrepareDialog, and that
 * dialog's state is carried across recreation in the saved-instance bundle.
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
import android.widget.ListAdapter;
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
 * Screen for one fixed playlist built from the Audio61000_track_* resource arrays. It lists the
 * tracks, controls AudioService through start-service intents, and binds to it to read state.
 * Loading, expanding and saving the playlist as Audio61000_playlist.json are handed to
 * Audio61000_PlaylistManager. Shuffle and repeat modes persist in the shared preferences file
 * "com.privano.ruquiabsawt.AudioActivity"; the list scroll position persists in this activity's
 * own preferences.
 */
public class Audio61000 extends SherlockListActivity implements View.OnClickListener {
    static boolean autoResume = true;
    
    /**
     * The screen's own copy of the playlist. It can differ from the playlist the service holds.
     * isSamePlaylist checks against audioService.getPlaylist() decide whether a control acts on
     * the service or only moves this copy's cursor.
     */
    Playlist playlist;
    private Audio61000_PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background task whose only handling here is being cancelled and cleared in onStop.
     */
    private SyncCacheTask cacheStateTask;
    AudioCache expandTask;
    /**
     * Feature switches that start out true. The first four are checked twice: when
     * onCreateContextMenu builds the menu and again when onContextItemSelected handles the choice.
     * shareMenuEnabled decides whether the options menu keeps its share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    boolean blinkVisible = false;
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageView backgroundImage;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    /**
     * -1 means the theme has not been resolved yet. onCreate fills it in from ActionBarHelper, and
     * the later action-bar, share and app-title calls pass it on.
     */
    int themeId = -1;
    
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it as "StatusText" and onCreate can put it back.
     */
    String statusText;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState records it only while
     * the dialog is showing, and onCreate restores it with 0 as the default.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    TrackInfoTask trackInfoTask;
    
    /**
     * Item whose details are being fetched. It is set before the progress dialog is shown, because
     * onPrepareDialog reads it to pick and start a task. It is saved as "GettingTrackInfo" so a
     * fetch in flight resumes after recreation.
     */
    AudioItem pendingTrackInfoItem;
    private PlayerType playerType = PlayerType.STREAM;
    AudioService audioService;
    private Audio61000_AudioServiceReceiver audioServiceReceiver;
    private Audio61000_SetRingtoneReceiver setRingtoneReceiver;
    private Toast toast = null;
    /**
     * initialLoad is true only when onCreate ran without a saved bundle. refreshList uses it to
     * auto-start track 0 once the service is known.
     */
    boolean cacheReady;
    boolean initialLoad;
    AudioCacheService audioCacheService;
    /**
     * Whether the resource arrays describe a playlist that the manager must expand. It controls
     * async loading in onCreate, reloading in onRestart and saving in onStop, and it is kept
     * across recreation.
     */
    private boolean playlistExpandable;
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Set when the framework asks for a retained instance during a configuration change, and reset
     * in the next onPause.
     */
    private boolean configurationRetained;
    /**
     * ListView state taken in onSaveInstanceState or onRestoreInstanceState. onResume applies it
     * once and then clears it.
     */
    private Parcelable listState;
    /**
     * Added to list row positions to get playlist indices, in onListItemClick, onCreateContextMenu
     * and onContextItemSelected. It starts at 0.
     */
    private int listOffset;
    /**
     * bindRequested is set as soon as bindService is called, before any connection arrives. onStop
     * unbinds when either flag is set, so a bind that never connected is still released, and
     * onStart skips binding while a request is pending.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Both connections are created once per activity instance. The same audioServiceConnection
     * object has to be passed to both bindService and unbindService.
     */
    private ServiceConnection audioServiceConnection = new LegacyServiceConnection(this);
    private ServiceConnection cacheServiceConnection = new AudioPlayerCacheConnection(this);
    /**
     * The refresh action item. It is non-null only while the current options menu keeps that item,
     * and it is where showProgressIndicator puts its spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressPending records that the spinner is wanted before the refresh menu item exists;
     * onCreateOptionsMenu shows it once the item is created. needRefreshAction keeps the refresh
     * item in the menu, and it is set only for expandable playlists.
     */
    private boolean progressPending;
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is showing. It is saved so onCreate can request that
     * dialog's data again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Managed-dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int ABOUT_DIALOG = 0;
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_PROGRESS_DIALOG = 3;
    
    /**
     * progressUpdater is the runnable updateSeekBar posts on the seek bar one second later while
     * the service is playing.
     */
    LabelAnimator labelAnimator = new LabelAnimator(new BlinkTask2(this));
    Runnable progressUpdater = new ProgressUpdater3(this);

    /**
     * Builds the "listening to" text for one item. With a title, non-empty artist, album and year
     * go in parentheses, joined by ", " in that order, and the URI is appended after a space when
     * the item has one. Example: title "Song", artist "A", no album, year "1999", no URI gives
     * "Song (A, 1999)". With an empty title only the URI is used. A null item passes an empty
     * string to the format.
     */
    private String describeItem(AudioItem item) {
        String audioTitle = "";
        String audioArtist = "";
        String audioAlbum = "";
        String audioYear = "";
        
        if (item != null) {
            audioTitle = item.getTitle();
            if (audioTitle != null && audioTitle.length() > 0) {
                audioArtist = item.getArtist();
                audioAlbum = item.getAlbum();
                audioYear = item.getYear();
                boolean hasArtist = audioArtist != null && audioArtist.length() > 0;
                boolean hasAlbum = audioAlbum != null && audioAlbum.length() > 0;
                boolean hasYear = audioYear != null && audioYear.length() > 0;
                
                // The parentheses are added only when at least one of the three fields is
                // non-empty, so a bare title never gets "()".
                if (hasArtist || hasAlbum || hasYear) {
                    String fields = audioTitle + " (";
                    if (hasArtist) {
                        fields += audioArtist;
                    }
                    
                    if (hasAlbum) {
                        // Separators go in only after a field that was actually written. For
                        // example, album and year with no artist gives "Album, 1999" and not ",
                        // Album, 1999".
                        if (hasArtist) {
                            fields += ", ";
                        }
                        fields += audioAlbum;
                    }
                    
                    if (hasYear) {
                        if (hasArtist || hasAlbum) {
                            fields += ", ";
                        }
                        fields += audioYear;
                    }
                    
                    audioTitle = fields + ")";
                }
                
                if (item.hasUri()) {
                    if (audioTitle.length() > 0) {
                        audioTitle += " ";
                    }
                    audioTitle += item.getUri();
                }
            }
            else {
                audioTitle = item.getUri();
                // A null or empty URI becomes "", so the format string below never receives null
                // from this branch.
                if (audioTitle == null || audioTitle.length() <= 0) {
                    audioTitle = "";
                }
                else {
                    audioTitle = item.getUri();
                }
            }
        }
        
        return getString(R.string.listening_to, audioTitle);
    }
    
    /**
     * Asks SetRingtoneService to install the track at selectedItem as a ringtone, notification or
     * alarm sound. The checks run in order: storage mounted, playlist present, index valid, source
     * not live, and then a telephony radio for the ringtone type only. Each failed check shows its
     * own toast. The outcome is reported later by broadcast to setRingtoneReceiver.
     */
    private void setRingtone(int selectedItem, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem playlistItem = this.playlist.isValidIndex(selectedItem) ? this.playlist.getItem(
                        selectedItem) : null;
                
                if (playlistItem != null) {
                    if (playlistItem.getSource().isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.privano.ruquiabsawt.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        // The playlist folder goes with the item, presumably so the service can
                        // find the item's relative path. Both extras use the service's key names
                        // exactly.
                        intent.putExtra("com.privano.ruquiabsawt.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.getFolder());
                        intent.putExtra("com.privano.ruquiabsawt.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Asks the playlist manager to load the saved playlist file and passes maxAge as a limit in
     * milliseconds. Callers pass 86400000 (one day) in normal starts and 0 when the track info
     * dialog is being restored. The result arrives later by broadcast to playlistManagerReceiver,
     * not as a return value.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.privano.ruquiabsawt.Audio61000.PlaylistManager.action.LOAD",
                null, this,
                Audio61000_PlaylistManager.class);
        intent.putExtra(
                "com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME",
                "Audio61000_playlist.json");
        intent.putExtra(
                "com.privano.ruquiabsawt.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }
    
    /**
     * Puts this.playlist into the list. The first call creates the PlaylistAdapter and later calls
     * swap the playlist into it. It then restores the scroll position saved by saveListPosition
     * and, once per fresh create, may start playback. A null listView does nothing.
     */
    void refreshList(ListView listView) {
        if (listView != null) {
            ListAdapter listAdapter = getListAdapter();
            if (listAdapter == null) {
                listAdapter = new PlaylistAdapter(this, this.playlist,
                        R.layout.audio_list_row_audio61000);
                setListAdapter(listAdapter);
            }
            else {
                // The cast assumes the only adapter ever set is the PlaylistAdapter created above.
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) listAdapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }

            // These keys are written by saveListPosition. On a first run both default to 0, so the
            // list opens at the top.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int selection = settings.getInt("listIndex", 0);
                int top = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(selection, top);
            }           

            // Auto-starts track 0 when the service is idle, or when it is stopped on a different
            // playlist. If the service is not connected yet, initialLoad stays true, so a later
            // refreshList can still trigger this. Once the service is known the flag is cleared
            // whether or not playback started.
            if (this.initialLoad && this.playlist != null && this.audioService != null) {
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isIdle()
                        || (this.audioService.isStopped() && !sameList)) {
                    playTrack(0);
                }
                this.initialLoad = false;
            }
        }
    }
    
    /**
     * Sets the shuffle icon. Any order other than SHUFFLE shows the off icon.
     */
    void updateShuffleIndicator(PlayOrder playOrder) {

        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (playOrder) {
                case SHUFFLE:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_on));
                    break;
                    
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
                    
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }
    
    /**
     * Applies a play order to the local playlist and to the service's playlist, updates the icon
     * and stores the enum name under "PLAYLIST_MODE" for getPlaylistMode to read back. The toast
     * is shown only for non-empty text, so menu callers that pass null change the mode silently.
     */
    private void setShuffleMode(PlayOrder mode, String text) {
        if (this.playlist != null) {
            this.playlist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the freshly
                // shuffled local list, or when there is no local list. If both refer to one object
                // or already share an order, a second shuffle would reorder it again.
                boolean differentList = this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true;
                if (differentList) {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(mode);
        
        SharedPreferences settings = getSharedPreferences("com.privano.ruquiabsawt.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }
    
    /**
     * Sets the repeat icon from the mode. Unknown values show the off icon.
     */
    void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_all));
                    break;
                    
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_one));
                    break;
                    
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the icon and stores
     * the enum name under "REPEAT_MODE" in the same shared preferences file that getRepeatMode
     * reads.
     */
    private void setRepeatMode(RepeatMode repeatMode, String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        
        if (this.playlist != null) {
            this.playlist.setRepeatMode(repeatMode);
        }

        updateRepeatIndicator(repeatMode);
        
        SharedPreferences settings = getSharedPreferences("com.privano.ruquiabsawt.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Reuses a single Toast so quick repeated taps replace the message on screen instead of
     * queuing one toast per tap.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * Shows exactly one of play and pause. Pause is shown only when playing is true and the
     * service holds this screen's playlist. If the service is playing another playlist, this
     * screen shows play. The button references are looked up lazily because the controls come from
     * a view stub.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing;
        if (showPause) {
            showPause = isPlaybackActive();
        }
        
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * True only when the cache service is connected, the URI is non-empty and a file exists at the
     * cache path for that URI. With no cache service connection it reports false.
     */
    boolean isCached(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getFilePath(uri)).exists();
    }
    
    /**
     * Starts playback at a playlist index. It moves the local cursor, hands the playlist to the
     * service with auto-resume off and sends the play intent with the index. The local cursor
     * moves even when the service is not connected yet. The adapter must already be set, because
     * the item is read through getListAdapter().
     */
    private void playTrack(int index) {
        
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.refresh();
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            intent.putExtra("com.privano.ruquiabsawt.extra.TRACK_INDEX", index);

            startService(intent);
            // Clearing the cached title view makes updateSeekBar reload it and write the service's
            // new now-playing text, since that method only sets the title when this field is null.
            this.trackTitleView = null;
            // When the service is not bound, the same play intent is used to bind. The seek bar is
            // refreshed here only when already bound, because without a connection audioService
            // would not report progress.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }
    
    /**
     * Hands a newly loaded playlist to the service while keeping its place. If the service's
     * playlist is the same list in a different state, its current track is carried into
     * newPlaylist. If it is a different list altogether, the method returns and the service keeps
     * playing its own list. With no service playlist, newPlaylist is set directly.
     */
    void updateServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it still points at the item the
                    // service is playing. Otherwise the item is searched by identity and then by
                    // URI. Example: the service is at index 3, but the current item sits at 5 in
                    // the reloaded list, so newPlaylist gets index 5. Not found leaves -1, and the
                    // cursor is then left unchanged.
                    if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentItem.getUri());
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied even when the lists were equal, so the new list shows
                // the same playing, paused or stopped state as the service.
                newPlaylist.setPlayerState(this.audioService.getState());
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.refresh();
        }
    }

    /**
     * Lazily finds and caches the total-time label. A missing view is skipped silently.
     */
    private void setTotalTime(String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }
    
    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, and this class only passes the three constants handled here.
     */
    private String getRingtoneTypeName(int type) {
        String name = "";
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
    
    void setCurrentTime(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Records the text first and then updates the view when it exists, so the saved status
     * survives even while the controls are not inflated.
     */
    final void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }
    
    /**
     * Starts a manual expansion. It builds a track-less template playlist carrying folder, modes
     * and owner, and hands it to the manager through its static slot before sending the intent.
     * The track resource arrays travel as extras, and the result is saved to the playlist file
     * afterwards. If no template can be built, it toasts and redraws the current list.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.privano.ruquiabsawt.Audio61000.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio61000_PlaylistManager.class);
        Playlist tempPlaylist = new PlaylistExpander(this)
            .setFolder("Audio61000/playlist_461435_503402_61000")
            .setExpandMode(ExpandMode.AUTOMATIC)
            .setPlayOrder(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName())
            .build();

        // setCurrentPlaylist has to run before startService, because the manager's EXPAND handling
        // may read that slot as soon as the intent is delivered.
        if (tempPlaylist != null) {
            Audio61000_PlaylistManager.setCurrentPlaylist(tempPlaylist);
            
            intent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio61000_track_files);
            intent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio61000_track_titles);
            intent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio61000_track_descriptions);
            intent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio61000_track_types);
            intent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME",
                    "Audio61000_playlist.json");
            intent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);

            showProgressIndicator();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }
    
    /**
     * Reads the stored repeat mode, with OFF as the default when none is stored. valueOf either
     * returns a constant or throws IllegalArgumentException for an unknown stored name. So the
     * fallbacks below, local playlist, then service, then OFF, apply only when no preferences
     * object is returned.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(
                "com.privano.ruquiabsawt.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            repeatMode = RepeatMode.valueOf(
                    settings.getString("REPEAT_MODE",
                            RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.getRepeatMode();
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }
    
    /**
     * Same pattern as getRepeatMode for the play order, with SEQUENTIAL as the default. The toggle
     * in onClick and the checked submenu item both depend on this value.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder playlistMode = null;
        SharedPreferences settings = getSharedPreferences(
                "com.privano.ruquiabsawt.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            playlistMode = PlayOrder.valueOf(
                    settings.getString("PLAYLIST_MODE",
                            PlayOrder.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.getPlayOrder();
            }
            else if (this.audioService != null) {
                playlistMode = this.audioService.getPlayOrder();
            }
            else {
                playlistMode = PlayOrder.SEQUENTIAL;
            }
        }
        
        return playlistMode;
    }
    
    /**
     * Saves the first visible row and the pixel offset of its top so refreshList can restore the
     * scroll with setSelectionFromTop. Example: row 12 scrolled 30 px up saves listIndex 12 and
     * listTop -30. An empty list saves 0 and 0. The playlist's player state name and current index
     * are saved alongside.
     */
    private void saveListPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        
        View parent = getListView().getChildAt(0);
        int listTop = parent == null ? 0 : parent.getTop();
        
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                
                if (this.playlist != null) {
                    editor.putString("playerState",
                            this.playlist.getPlayerState().name());
                    editor.putInt("currentTrack",
                            this.playlist.getCurrentIndex());
                }
                
                editor.commit();
            }
        }
    }
    
    /**
     * True when the service is connected and holds the same playlist as this screen. It says
     * nothing about whether audio is actually playing.
     */
    final boolean isPlaybackActive() {
        return this.audioService != null
                && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * Reports a phone radio only when the phone type is not NONE. If no TelephonyManager is
     * returned, it assumes a phone is present.
     */
    private boolean isPhoneAvailable() {
        boolean available = true;
        TelephonyManager telephony
            = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null){
            available = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        
        return available;
    }
    
    /**
     * Builds the text/plain share intent. The service's now-playing text is preferred, unless it
     * is the no_track placeholder, with the current item's URI appended. That applies even when
     * the service is playing a different playlist. Without a service track the local current item
     * is described. If neither gives text, it shares the app title in the listening_to format.
     */
    private Intent createShareIntent() {
        String trackSummary = "";
        if (this.audioService != null && this.audioService.hasTrack()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0
                    && !nowPlaying.equals(getString(R.string.no_track))) {
                trackSummary = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem item = this.audioService.getCurrentItem();
            if (item != null) {
                if (item.hasUri()) {
                    if (trackSummary.length() > 0) {
                        trackSummary += " ";
                    }
                    trackSummary += item.getUri();
                }
            }
        }
        else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            trackSummary = describeItem(this.playlist.getCurrentItem());
        }
        
        if (trackSummary.length() == 0) {
            trackSummary = getString(R.string.listening_to,
                    ActionBarHelper.getAppTitle(this, this.themeId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, trackSummary);
        
        return intent;
    }
    
    /**
     * Shows the spinner on the refresh item when it exists. Otherwise it sets progressPending so
     * onCreateOptionsMenu shows it later; that flag also survives recreation through
     * onSaveInstanceState.
     */
    private void showProgressIndicator() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        }
        else {
            this.progressPending = true;
        }
    }
    
    /**
     * Removes the spinner and clears progressPending, so a menu created afterwards does not bring
     * the spinner back.
     */
    final void hideProgressIndicator() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.progressPending = false;
    }
    
    /**
     * Refreshes the seek bar, time labels, title and play/pause buttons from the service. The bar
     * is re-found on every call because onStop clears the field. It is enabled only when the
     * service holds this playlist. Otherwise it is disabled and the labels are left as they are.
     */
    final void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlaybackActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The bar's maximum and progress use the service's duration and position units
                    // directly, the same values TimeFormatter formats for the labels.
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    // -1 means the service has no position or duration yet. Those cases show 0:00,
                    // rather than passing -1 to the formatter or the bar.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    // Each call posts one progress update one second later and only while playing.
                    // Repeated ticks depend on progressUpdater posting itself or calling back into
                    // this method.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh, so seeking always goes through a
                // listener bound to this activity.
                this.seekBar.setOnSeekBarChangeListener(new SeekBarListener4(this));
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Hands the current playlist to the manager's static slot and asks it to write
     * Audio61000_playlist.json. As in expandPlaylist, the slot is set before the intent is sent.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.privano.ruquiabsawt.Audio61000.PlaylistManager.action.SAVE",
                null, this, Audio61000_PlaylistManager.class);
        intent.putExtra("com.privano.ruquiabsawt.PlaylistManager.extra.FILENAME",
                "Audio61000_playlist.json");
        Audio61000_PlaylistManager.setCurrentPlaylist(this.playlist);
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
    
    ///////////////////////////////////////////////////////////////////////////
    // Implements OnClickListener
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    public void onClick(View v) {
        // Dispatches the transport controls and the shuffle and repeat toggles by view id.
        // Controls send intents to the service's own action strings and do nothing while the
        // service is not connected. prev and next fall back to moving the local cursor when the
        // service is not on this playlist.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.refresh();
                    
                    Intent intent = new Intent(this.audioService.getPlayAction(), null,
                            this, this.audioService.getClass());
                    // With no local playlist the play intent asks for index 0. PLAYER_TYPE 0 is
                    // the same value onStart passes when binding.
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.privano.ruquiabsawt.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.privano.ruquiabsawt.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    Analytics.trackEvent("Audio", "Play", "Audio61000");
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                boolean playlistUpdated = false;
                // With the service on this playlist, the service moves the track. Otherwise only
                // the local cursor moves, and the adapter is notified so the highlighted row
                // follows it.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    playlistUpdated = true;
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                
                if (playlistUpdated) {
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if (id == R.id.next) {
                boolean playlistUpdated = false;
                if (isPlaybackActive()) {
                    Intent intent = new Intent(this.audioService.getNextAction(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                }
                else if (this.playlist != null) {
                    this.playlist.next(AdvanceReason.MANUAL);
                    playlistUpdated = true;
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                
                if (playlistUpdated) {
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // Any order other than SEQUENTIAL is treated as on, so one tap switches it off.
                if (getPlaylistMode() == PlayOrder.SEQUENTIAL){
                    setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                RepeatMode oldRepeatMode = getRepeatMode();
                
                // The repeat toggle cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast naming the new mode.
                switch (oldRepeatMode) {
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
    
    ///////////////////////////////////////////////////////////////////////////
    // List context menu handling
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The menu item id carries the list row position that onCreateContextMenu put there, and
        // listOffset converts it back to a playlist index. The group id selects the action. An id
        // of -1, or any group not listed, falls through to the superclass.
        boolean handled = false;
        int index = item.getItemId();
        
        if (index != -1) {
            handled = true;
            index += this.listOffset;

            switch (item.getGroupId()) {
                case 1:  // Ringtone
                    if (this.ringtoneEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                    
                case 2:  // Notification sound
                    if (this.notificationEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                    
                case 3:  // Alarm sound
                    if (this.alarmEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                    
                case 4:  // Share...
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            // getItem is called here without the isValidIndex check that
                            // setRingtone does. The index comes from a row the context menu was
                            // built for.
                            AudioItem playlistItem = this.playlist.getItem(index);
                            if (playlistItem != null) {
                                String trackSummary = describeItem(playlistItem);
                                if (trackSummary.length() == 0) {
                                    trackSummary = getString(R.string.listening_to,
                                            ActionBarHelper.getAppTitle(this, this.themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackSummary);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                    
                case 6:  // Track Info
                    if (this.playlist != null) {
                        AudioItem playlistItem = this.playlist.getItem(index);
                        if (playlistItem != null) {
                            playlistItem.getSource().isLive();

                            // Only the pending item is recorded here. Showing the progress dialog
                            // triggers onPrepareDialog, which starts the task that fetches the
                            // details.
                            this.pendingTrackInfoItem = playlistItem;
                            showDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;
                    
                case 11:  // Download and play
                    if (this.playlist != null) {
                        AudioItem playlistItem = this.playlist.getItem(index);
                        // Downloads are offered only for downloadable, non-live items. With the
                        // cache service connected it is called directly; otherwise a DOWNLOAD
                        // intent starts the service. The third argument and the AUTOPLAY extra are
                        // true here, to play after the download, and false in group 12.
                        if (playlistItem != null && playlistItem.isDownloadable()
                                && !playlistItem.getSource().isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(playlistItem.getUri(), false, true);
                            }
                            else {
                                Intent intent = new Intent("com.privano.ruquiabsawt.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.privano.ruquiabsawt.extra.FROM_URI",
                                        playlistItem.getUri());
                                intent.putExtra("com.privano.ruquiabsawt.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            Analytics.trackEvent("Audio", "Play", "Audio61000");
                        }
                    }
                    break;
                    
                case 12:  // Download Audio
                    if (this.playlist != null) {
                        AudioItem playlistItem = this.playlist.getItem(index);
                        if (playlistItem != null && playlistItem.isDownloadable()
                                && !playlistItem.getSource().isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(playlistItem.getUri(), false, false);
                            }
                            else {
                                Intent intent = new Intent("com.privano.ruquiabsawt.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.privano.ruquiabsawt.extra.FROM_URI",
                                        playlistItem.getUri());
                                intent.putExtra("com.privano.ruquiabsawt.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                    
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem playlistItem = this.playlist.getItem(index);
                        if (playlistItem != null) {
                            this.audioCacheService.cancelDownload(playlistItem.getUri());
                        }
                    }
                    break;
                    
                case 14:  // Play
                    playTrack(index);
                    
                    Analytics.trackEvent("Audio", "Play", "Audio61000");
                    break;
                    
                case 15:  // Play
                    playTrack(index);
                    
                    Analytics.trackEvent("Audio", "Play", "Audio61000");
                    break;
                    
                case 16:  // Pause
                    if (this.audioService != null && this.playlist != null) {
                        // Pause and stop act only when the chosen row is the service's current
                        // track in this same playlist. A long press on any other row does nothing.
                        boolean isCurrentPlaylist
                                = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        boolean isCurrentTrack
                                = isCurrentPlaylist ? this.playlist.isCurrentIndex(index) : false;
                        if (isCurrentTrack) {
                            this.audioService.refresh();
                            this.audioService.setAutoResume(false);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null,
                                    this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                    
                case 17:  // Stop
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrentPlaylist
                                = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        boolean isCurrentTrack
                                = isCurrentPlaylist ? this.playlist.isCurrentIndex(index) : false;
                        if (isCurrentTrack) {
                            this.audioService.refresh();
                            this.audioService.setAutoResume(false);
                            Intent intent = new Intent(this.audioService.getStopAction(), null,
                                    this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                    
                // Sets the track's saved position in the cache back to 0. The list is redrawn only
                // when something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrentPlaylist
                                = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        boolean isCurrentTrack
                                = isCurrentPlaylist ? this.playlist.isCurrentIndex(index) : false;
                        boolean activityNeedsUpdate = false;
                        if (isCurrentTrack) {
                            this.audioService.refresh();
                            this.audioService.setAutoResume(false);
                            
                            if (this.audioCacheService != null) {
                                // This call and the one in the else branch below both need the
                                // cache service. When the row is the current track, auto-resume is
                                // also turned off so playback does not jump back to the old
                                // position.
                                this.audioCacheService.setProgress(this.playlist.getUriAt(index), 0);
                            }
                            
                            activityNeedsUpdate = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUriAt(index), 0);
                            activityNeedsUpdate = true;
                        }

                        if (activityNeedsUpdate) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                    
                case 19:  // Delete download
                    if (this.playlist != null) {
                        AudioItem playlistItem = this.playlist.getItem(index);
                        if (playlistItem != null) {
                            // Uses the bound cache service when available and otherwise sends a
                            // DELETE intent with the item's URI.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(playlistItem.getUri());
                            }
                            else {
                                Intent intent = new Intent("com.privano.ruquiabsawt.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.privano.ruquiabsawt.extra.FROM_URI",
                                        playlistItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                    
                default:
                    handled = false;
                    break;
            }
        }
        
        return handled ? true : super.onContextItemSelected(item);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Activity lifecycle
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the screen. It inflates the player controls and wires their clicks, applies the
        // theme and background, and restores dialog and status state from the bundle. It then
        // either builds the playlist synchronously or asks the manager to load it, unless the
        // manager is already busy. Binding to the service is left to onStart.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        boolean restoreTrackInfoDialog = false;
        
        ViewStub playerViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerViewStub != null) {
            playerViewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep their own ids, which the later findViewById
            // calls for play, pause and the indicators rely on.
            playerViewStub.setInflatedId(View.NO_ID);
            
            View inflatedView = playerViewStub.inflate();
            if (inflatedView == null) {
                playerViewStub.setVisibility(View.GONE);
            }
            else {
                TextView trackTitle = (TextView) inflatedView.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    // parseColor throws IllegalArgumentException on a malformed string. The catch
                    // leaves the title in its default color instead of failing onCreate.
                    try {
                        trackTitle.setTextColor(Color.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException e) {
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
        
        ImageButton tempButton = (ImageButton) findViewById(R.id.prev);
        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }
        tempButton = (ImageButton) findViewById(R.id.next);
        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }
        View view = findViewById(R.id.indicator_shuffle_box);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.indicator_repeat_box);
        if (view != null) {
            view.setOnClickListener(this);
        }
        
        Analytics.init(this);

        if (this.themeId == -1) {
            this.themeId = ActionBarHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false,
                    homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, this.themeId);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        this.backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (this.backgroundImage != null) {
            ImageLoader.setImage(this.backgroundImage, getResources(),
                    R.drawable.audio61000_background_image);
        }
        
        view = findViewById(R.id.background_frosting);
        if (view != null) {
            // Dark grey, about 50% opaque
            view.setBackgroundColor(0x7F333333);
        }

        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The dialog is restored if it was showing or if a fetch was in flight, shown by a
            // saved pending item.
            restoreTrackInfoDialog = this.showingTrackInfo;
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoreTrackInfoDialog = true;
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
            // These three flags are restored here so the manager-busy branch below can keep them
            // on recreation instead of recomputing them.
            this.progressPending = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        this.initialLoad = savedInstanceState == null;
        
        // Load or build the playlist unless the playlist manager is already busy with it
        if (!Audio61000_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable
                    = Playlist.isExpandable(this, R.array.Audio61000_track_types, R.array.Audio61000_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // maxAge is 86400000 ms, one day, in a normal start. It is 0 whenever the track
                // info dialog is being restored, because restoreTrackInfoDialog already includes
                // showingTrackInfo.
                long maxAge = !this.showingTrackInfo
                        && !restoreTrackInfoDialog ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable playlists are built in place from the four track resource arrays,
                // with the stored play order and repeat mode. The list is refreshed at once, with
                // no manager round trip.
                PlaylistExpander expander = new PlaylistExpander(this)
                    .setFolder("Audio61000/playlist_461435_503402_61000")
                    .setTracks(this, R.array.Audio61000_track_files,
                            R.array.Audio61000_track_titles,
                            R.array.Audio61000_track_descriptions,
                            R.array.Audio61000_track_types)
                    .setExpandMode(ExpandMode.AUTOMATIC)
                    .setPlayOrder(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(getClass().getName());
                this.playlist = expander.build();
                refreshList(listView);
            }
        }
        else {
            // While the manager is busy, a fresh create recomputes expandability itself. On
            // recreation the bundle values are kept. The spinner is shown only for an expansion,
            // not for a plain load.
            if (savedInstanceState == null) {
                this.playlistExpandable
                        = Playlist.isExpandable(this, R.array.Audio61000_track_types, R.array.Audio61000_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio61000_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LifecycleTracker.onCreate(this);
        AdsHelper2.setup(this);
        
        // getSystemService is assumed to return a WindowManager. Only the display is null-checked.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }
    
    /**
     * Builds the long-press menu for a row. Item ids carry the row position, not the playlist
     * index, and onContextItemSelected adds listOffset back. An invalid index or missing playlist
     * leaves the menu with no items. The ringtone entry also needs a phone radio, matching the
     * check in setRingtone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int index = info.position + this.listOffset;
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            
            if (this.notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (this.alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (this.shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates each managed dialog. The framework keeps a dialog once created and calls
     * onPrepareDialog on each show, so per-show content is filled in there. trackInfoView is kept
     * so onPrepareDialog and onSaveInstanceState can reach its child views.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case ABOUT_DIALOG:
                dialog = AboutDialogs.createAboutDialog(this);
                break;
                
            case TRACK_INFO_DIALOG:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogClickListener(this))
                        .setOnCancelListener(new DialogCancelListener2(this))
                        .create();
                break;
                
            case GETTING_TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new TaskCancelListener2(this));
                break;
                
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }

    /**
     * Inflates the options menu. The share provider gets a share intent built now, so it reflects
     * the track playing at menu creation. The refresh item is kept only when needRefreshAction is
     * set, and a spinner requested earlier through progressPending is put on it here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        ActionBarHelper.addMenuItems(menuInflater, menu);

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                showProgressIndicator();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Cancels a running track info task and drops the pending item and the service reference. The
     * background drawables are cleared so the large image is not held after the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        
        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    /**
     * Converts the row to a playlist index and plays it. The non-negative check matters only when
     * listOffset would push the index below 0.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = position + this.listOffset;
        if (index >= 0) {
            playTrack(index);
            
            Analytics.trackEvent("Audio", "Play", "Audio61000");
        }
        
        super.onListItemClick(l, v, position, id);
    }
    
    /**
     * Handles menu actions. forward stays true for items that should also reach ActionBarHelper or
     * the superclass, such as the shuffle choices and unknown ids. The repeat choices are consumed
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean forward = true;
        
        switch (item.getItemId()) {
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                }
                
                forward = false;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so the refreshList call that
                // follows the manager's result can restore it.
                saveListPosition();
                expandPlaylist();

                Analytics.trackEvent("Audio", "Refresh", "Audio61000");
                Analytics.trackEvent("Audio", "Refresh", null);

                forward = false;
                break;

            case R.id.share:
                Intent intent = createShareIntent();
                startActivity(intent);
                forward = false;
                break;
                
            case R.id.shuffle_mode_on:
                setShuffleMode(PlayOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    forward = false;
                }
                break;
                
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    forward = false;
                }
                break;
                
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    forward = false;
                }
                break;

            // The goto_current_track item only shows a no-current-track toast here.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                forward = false;
                break;
        }
        
        if (forward) {
            return ActionBarHelper.handleMenuItem(this, item) ? true : super.onOptionsItemSelected(item);
        }
        else {
            return true;
        }
    }

    /**
     * Saves the list scroll position and playlist cursor to preferences on every pause. It also
     * resets configurationRetained, which onRetainNonConfigurationInstance sets only during a
     * configuration change.
     */
    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        saveListPosition();
        this.configurationRetained = false;
    }

    /**
     * Fills in the managed dialogs each time they are shown. For track info, each optional field
     * shows its heading, divider and text only when non-empty, and the title falls back to
     * track_has_no_title. For the progress dialog it picks and starts the fetch task. After
     * recreation this runs again with the restored pending item, so the fetch restarts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null
                            && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied by posting to the scroll view, so
                            // it runs on a later main-thread pass after the description text has
                            // been set rather than during this call.
                            scrollView.post(new ScrollRunnable4(this, scrollView));
                        }
                    }
                }
                else {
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
        }
        else if (id == GETTING_TRACK_INFO_PROGRESS_DIALOG) {
            AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live sources use RemoteInfoTask. Packaged assets are read through MetadataLoader
                // from an asset file descriptor. Other URIs go to StreamInfoTask. The chosen task
                // is stored in trackInfoTask so onDestroy can cancel it.
                if (item.getSource().isLive()) {
                    this.pendingTrackInfoItem = item;
                    LegacyStreamInfoCallback callback = new LegacyStreamInfoCallback(this, item);
                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    this.trackInfoTask = task;
                    task.execute(item.getUri());
                }
                else {
                    this.pendingTrackInfoItem = item;
                    TrackInfoCallback4 callback = new TrackInfoCallback4(this, item);
                    if (item.isAsset()) {
                        MetadataLoader loader = new MetadataLoader(callback);
                        this.trackInfoTask = loader;
                        try {
                            String url = item.getUri();
                            String folder = this.playlist != null ? this.playlist.getFolder() : null;
                            // Asset paths are relative to the playlist folder. Example: folder "F"
                            // and URI "t.mp3" open "F/t.mp3". An empty or missing folder opens the
                            // URI as given.
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(url);
                            loader.execute(fd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoErrorTask3(this, item));
                            }
                        }
                    }
                    else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            }
            else {
                if (this.handler != null) {
                    this.handler.post(new ShowInfoErrorToast(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
        else if (id == ABOUT_DIALOG) {
            AboutDialogs.refreshAnalyticsNotice(dialog);
        }
    }
    
    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes, so the menu
     * reflects preference values rather than the service's playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleModeItem = shuffleSubMenu.findItem(getPlaylistMode() == PlayOrder.SEQUENTIAL 
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
                
            }
        }
        
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatSubMenu.findItem(menuId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
                
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * For expandable playlists, resumes from the manager's last recorded status when the activity
     * comes back from stopped. EXPANDED runs the expansion again, SAVED reloads the file with the
     * one-day limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            LifecycleTracker.onRestart();
            CacheError status = Audio61000_PlaylistManager.readStatus(this);
            if (status == CacheError.EXPANDED) {
                expandPlaylist();
            }
            else if (status == CacheError.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }
    
    /**
     * The list state is only stashed here. onResume applies it once the list and adapter are set
     * up.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.listState = savedInstanceState.getParcelable("listState");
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
    
    /**
     * Marks that the instance is going through a configuration change. The flag stays set until
     * the next onPause.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        this.configurationRetained = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Stores list scroll state, the pending track info item, the dialog fields, the spinner and
     * refresh flags, and the status text for onCreate to restore. The dialog's scroll offset is
     * read only while it is showing. Otherwise any previously saved value is not re-stored and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);
        
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        
        outState.putBoolean( 
                "StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds to AudioService with the START action unless a bind is already active or requested,
     * and registers the three receivers. Each registration is guarded by a null check and undone
     * in onStop, so start and stop cycles do not register twice. updateSeekBar runs at the end but
     * disables the bar until the service connection supplies audioService.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        LifecycleTracker.onStart(this);

        ActionBarHelper.updateActionBar(getSupportActionBar(), this.themeId);

        this.playerType = PodcastPreferences.getPlayerType(this);
        
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.privano.ruquiabsawt.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.privano.ruquiabsawt.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
         
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privano.ruquiabsawt.broadcast.STATE_CHANGED");
            filter.addAction("com.privano.ruquiabsawt.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.privano.ruquiabsawt.broadcast.POSITION_CHANGED");
            filter.addAction("com.privano.ruquiabsawt.broadcast.TRACK_CHANGED");
            filter.addAction("com.privano.ruquiabsawt.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio61000_AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privano.ruquiabsawt.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.privano.ruquiabsawt.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new Audio61000_SetRingtoneReceiver(this);
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.privano.ruquiabsawt.Audio61000.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.privano.ruquiabsawt.Audio61000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.privano.ruquiabsawt.Audio61000.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.privano.ruquiabsawt.Audio61000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.privano.ruquiabsawt.Audio61000.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio61000_PlaylistManagerReceiver(this);
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        
        updateSeekBar();

        Analytics.startSession(this, "Audio");
    }

    /**
     * Releases what onStart acquired. An expandable playlist is saved first when the manager is
     * not already saving or expanding it. Then the service is unbound, even a bind that never
     * connected, and every receiver is unregistered. The cached title and seek bar views are
     * cleared so they are found again later. hideProgressIndicator also clears progressPending.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable
                && !Audio61000_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }
        
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioServiceConnection);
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
        
        this.trackTitleView = null;
        this.seekBar = null;

        hideProgressIndicator();
        
        LifecycleTracker.onStop(this);
        
        Analytics.endSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
