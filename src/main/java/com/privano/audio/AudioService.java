/*
 * Keeps one MediaPlayer for the track that the handed Playlist marks current, building a new
 * player for every track and releasing it on stop, error or destruction. Start commands and the
 * Playlist choose the index: playTrack prepares the track asynchronously, onPrepared starts it,
 * and onCompletion asks the Playlist whether to continue. Every state change goes through
 * setState, which mirrors it into the Playlist and broadcasts it, so the Playlist and listeners
 * agree with the service's own state field.
 */
package com.privano.audio;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it with MediaPlayer: bundled assets through their file descriptors,
 * remote tracks by URL. It is bound by the screens and started with the play, pause, stop, previous and
 * next actions, follows the playlist's play order and repeat mode, and broadcasts its state, the
 * now-playing text, seeks, track changes and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String PREFIX = "com.privano.ruquiabsawt.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Used only while no playlist is set; with a playlist, the playlist's own mode is read.
     */
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * True from onPrepared until the player is released; it guards every call that needs a
     * prepared MediaPlayer.
     */
    private boolean prepared;
    private boolean idle = true;
    /** Whether a play command for the paused track resumes it; one play command clears it. */
    private boolean autoResume = true;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 means no index was given.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            // Resumes only when the request names no other track: with index 3 current, a
            // TRACK_INDEX of 3 or none continues the paused player.
            if (autoResume && state == PlayerState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
                player.start();
                setState(PlayerState.Playing);
            } else if (playlist != null) {
                // Math.max keeps the index at 0 or above, so a current index of -1 plays the first
                // track.
                playTrack(index != -1 ? index : Math.max(playlist.getCurrentIndex(), 0));
            }
            autoResume = true;
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing track pauses; a command while Preparing is ignored, and playback
            // still starts once prepared.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayer();
        } else if (ACTION_NEXT.equals(action)) {
            // When next returns false nothing happens, and the current player keeps going.
            if (playlist != null && playlist.next(AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        }
        // If the process is killed, the system does not recreate the service to replay a command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // A missing item changes nothing, and any player already running is left as it is.
        if (item == null) {
            return;
        }
        // The previous player is released before the index and item change, so two tracks never
        // play at once.
        releasePlayer();
        idle = false;
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Both broadcasts go out before preparation, so listeners hear of the new track even if it
        // then fails to load.
        sendBroadcast(broadcast("TRACK_CHANGED"));
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.getFolder();
                // Assets are looked up under the playlist folder: folder "q" and uri "1.mp3" open
                // "q/1.mp3", while an empty folder opens "1.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri());
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.getUri());
            }
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    /** The playlist decides what follows: the same track, the next one, or the end. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When next returns false the player is released and the state goes to Stopped;
        // currentItem is kept, so the now-playing text still names the last track.
        if (playlist != null && playlist.next(AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stopPlayer();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance the playlist.
        return true;
    }

    private void fail() {
        // The message names the failed track's title, or an empty title when no track was ever
        // set.
        String title = currentItem != null ? currentItem.getTitle() : "";
        releasePlayer();
        setState(PlayerState.Stopped);
        sendBroadcast(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, title)));
    }

    private void stopPlayer() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        // prepared is reset first, so position, duration and seek calls stop using the player as
        // soon as release begins.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState state) {
        this.state = state;
        if (playlist != null) {
            playlist.setPlayerState(state);
        }
        sendBroadcast(broadcast("STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private static Intent broadcast(String name) {
        // For example, broadcast("ERROR") gives the action com.privano.ruquiabsawt.broadcast.ERROR
        // in the default category.
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Applies a newly handed playlist: the track still playing stays current in it, with its state. */
    void refresh() {
        // A stopped service leaves the new playlist's index and state untouched.
        if (playlist != null && currentItem != null && state != PlayerState.Stopped) {
            int index = playlist.indexOf(currentItem);
            // If the track is not in the new playlist, the playlist keeps its current index but
            // still receives the state.
            if (index != -1) {
                playlist.setCurrentIndex(index);
            }
            playlist.setPlayerState(state);
        }
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return currentItem != null ? currentItem.getTitle() : "";
    }

    PlayerState getState() {
        return state;
    }

    /** A track is prepared, so its position and duration can be read. */
    boolean hasTrack() {
        return prepared;
    }

    /** Nothing has been played since the service was created. */
    boolean isIdle() {
        return idle;
    }

    boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /** A remote track is being played. */
    boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset() && state != PlayerState.Stopped;
    }

    int getPosition() {
        // Returns -1 while nothing is prepared, including during Preparing and after a stop.
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // A seek before preparation is dropped without a broadcast.
            sendBroadcast(broadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : repeatMode;
    }

    void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    PlayOrder getPlayOrder() {
        return playlist != null ? playlist.getPlayOrder() : PlayOrder.SEQUENTIAL;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
