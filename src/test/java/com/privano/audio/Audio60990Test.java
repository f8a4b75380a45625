/*
 * Robolectric tests of the Audio60990 track-list screen and the AudioService it drives. Before
 * each test, openFromLauncher taps the launcher's first row and checks that it starts Audio60990,
 * then launches that screen and the service. Tests act through the User helpers, menu clicks or
 * direct handler calls. They check the service state, the playlist cursor, views, dialogs and
 * toasts. finishTrack moves the main looper's clock past one track's length so that end-of-track
 * handling runs.
 */
package com.privano.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static android.content.Context.TELEPHONY_SERVICE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio60990Test {
    /**
     * Both fields are set fresh by openFromLauncher before every test.
     */
    private Audio60990 screen;
    private AudioService service;

    @Before
    public void openFromLauncher() throws Exception {
        Stations.start();
        Launcher launcher = Start.launch(Launcher.class);
        // Row 0 of the launcher is expected to start Audio60990, and the next assert checks the
        // component of the started intent.
        launcher.getListView().performItemClick(null, 0, 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio60990.class.getName(), intent.getComponent().getClassName());
        screen = Start.launch(Audio60990.class);
        service = Start.service(AudioService.class);
        Start.run();
    }

    /** Lets the playing track run to its end. */
    private void finishTrack() {
        // Idling DURATION_MILLIS plus 10 ms puts the clock just past the end of the playing track,
        // and Start.run then lets the follow-on work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Start.DURATION_MILLIS + 10));
        Start.run();
    }

    @Test
    public void listsTheTracksOfItsArrays() {
        ListView list = screen.getListView();
        // Five rows are expected, and later tests rely on row 3 being the station track with a
        // remote URL and row 4 being the live stream.
        assertEquals(5, list.getCount());
        assertEquals("Tone A", ((AudioItem) list.getItemAtPosition(0)).getTitle());
        assertEquals("Station Live", ((AudioItem) list.getItemAtPosition(4)).getTitle());
    }

    @Test
    public void tappingATrackPlaysIt() {
        User.tapRow(screen, 1);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone B", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // The seek bar's maximum equals the track duration in milliseconds.
        assertEquals(Start.DURATION_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void transportButtonsActOnTheService() {
        User.tapRow(screen, 0);
        // Pause and play keep the cursor at 0, while next and prev each move it by one.
        User.click(screen, R.id.pause);
        assertEquals(PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        User.click(screen, R.id.play);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        User.click(screen, R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        User.click(screen, R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        // Stop comes from the options menu, and Start.run must run before the Stopped state shows.
        shadowOf(screen).clickMenuItem(R.id.stop);
        Start.run();
        assertEquals(PlayerState.Stopped, service.getState());
    }

    @Test
    public void withTheServiceOnAnotherPlaylistPrevAndNextMoveOnlyTheCursor() {
        // An empty playlist named "elsewhere"; its index of -1 means no current track, and it must
        // still be -1 after the clicks below.
        Playlist other = new Playlist("elsewhere", "", new ArrayList<AudioItem>());
        service.setPlaylist(other);
        screen.playlist.setCurrentIndex(2);
        // Because the service holds another playlist, next and prev change only the screen's
        // cursor: from 2, next gives 3 and two prevs give 1.
        User.click(screen, R.id.next);
        assertEquals(3, screen.playlist.getCurrentIndex());
        User.click(screen, R.id.prev);
        User.click(screen, R.id.prev);
        assertEquals(1, screen.playlist.getCurrentIndex());
        assertEquals(-1, other.getCurrentIndex());
    }

    @Test
    public void afterAnotherScreenPlayedItListsAndPlaysItsOwnTracks() {
        // A different screen plays its row 2, so the service now holds that screen's playlist when
        // Audio60990 is reopened and must still list and play its own tracks.
        Audio60993 chimes = Start.launch(Audio60993.class);
        Start.run();
        User.tapRow(chimes, 2);
        assertEquals("High Chime", service.getPlaylist().getCurrentItem().getTitle());

        Audio60990 reopened = Start.launch(Audio60990.class);
        Start.run();
        assertEquals("Tone A", ((AudioItem) reopened.getListView().getItemAtPosition(0)).getTitle());
        User.tapRow(reopened, 0);
        assertEquals("Tone A", service.getPlaylist().getCurrentItem().getTitle());
    }

    @Test
    public void movingTheSeekBarSeeks() {
        User.tapRow(screen, 0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user-made change to 600 ms seeks the service to 600, and since that is under one
        // second the current-time label still reads "0:00".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        Start.run();
        assertEquals(600, service.getPosition());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatSwitchShowAndSurviveARestart() {
        User.click(screen, R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        assertEquals(R.drawable.ic_indicator_shuffle_on, User.icon(screen, R.id.indicator_shuffle));
        // The first tap on the repeat box gives single-track repeat, and the menu then switches it
        // to all tracks.
        User.click(screen, R.id.indicator_repeat_box);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // A freshly built activity reads back SHUFFLE and ALL_TRACKS, so both settings outlive the
        // instance that set them; turning shuffle off on it then gives SEQUENTIAL.
        Audio60990 restarted = Robolectric.buildActivity(Audio60990.class).setup().get();
        assertEquals(PlayOrder.SHUFFLE, restarted.playlist.getPlayOrder());
        assertEquals(RepeatMode.ALL_TRACKS, restarted.playlist.getRepeatMode());
        shadowOf(restarted).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(PlayOrder.SEQUENTIAL, restarted.getShuffleMode());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // Row 4 is the last track, so with repeat off its end stops playback.
        User.tapRow(screen, 4);
        finishTrack();
        assertEquals(PlayerState.Stopped, service.getState());

        // With single repeat, the end of row 2 plays row 2 again and leaves the cursor where it
        // was.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        User.tapRow(screen, 2);
        finishTrack();
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        // With repeat all, the end of row 4 wraps around to row 0 and keeps playing.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        User.tapRow(screen, 4);
        finishTrack();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(PlayerState.Playing, service.getState());
    }

    @Test
    public void shufflePlaysEachTrackOnce() {
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        User.tapRow(screen, 0);
        Set<Integer> played = new HashSet<Integer>();
        List<Integer> order = new ArrayList<Integer>();
        // The loop records each index until playback stops and is capped at 10 so it cannot run
        // without end; five plays of five distinct indexes followed by a stop show every track
        // played once.
        while (service.getState() == PlayerState.Playing && order.size() < 10) {
            int index = service.getPlaylist().getCurrentIndex();
            order.add(index);
            played.add(index);
            finishTrack();
        }
        assertEquals(5, order.size());
        assertEquals(5, played.size());
        assertEquals(PlayerState.Stopped, service.getState());
    }

    /**
     * Builds a menu item whose id is the row position and whose group picks the action, calls the
     * handler directly, then runs pending work; the tests use groups 1, 2 and 3 for ringtone,
     * notification and alarm, and group 4 for share.
     */
    private void contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        Start.run();
    }

    /**
     * Reads the text of one view in the most recently shown dialog.
     */
    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsWhatWasFound() throws Exception {
        // Only the artist tag is faked, and only for the URL that row 3 uses, so the title and
        // description come from the track item.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8765/track.wav",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Station Band");
        User.trackInfo(screen, 3);
        assertEquals("Station Track", dialogText(R.id.title_text));
        assertEquals("Station Band", dialogText(R.id.artist_text));
        assertEquals("A track from the station", dialogText(R.id.description_text));

        // The live row shows the status page's song title, which holds a comma, and reports the
        // stream as online.
        User.trackInfo(screen, 4);
        assertTrue(dialogText(R.id.title_text).endsWith("Morning Show, Live"));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Status: online"));

        // Row 0 is a bundled tone with no artist, so the artist line is hidden.
        User.trackInfo(screen, 0);
        assertEquals("Tone A", dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());

        // With no pending item, showing dialog 3 directly ends in the unable_to_get_track_info
        // toast.
        screen.pendingTrackItem = null;
        screen.showDialog(3);
        Start.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsTonesAndMakesTheRefusalsOfTheCode() {
        // Rows 0, 1 and 2 are set as ringtone, notification and alarm, after which each default
        // uri must be non-null.
        contextItem(1, 0);
        contextItem(2, 1);
        contextItem(3, 2);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null);
        }
        // Setting the live stream, row 4, as the alarm is refused with a toast.
        contextItem(3, 4);
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
        // A phone type of NONE makes the ringtone action refuse with the wifi message.
        shadowOf((TelephonyManager) screen.getSystemService(TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        contextItem(1, 0);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // With external storage removed, the notification sound is refused, and storage is mounted
        // again before the next case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextItem(2, 0);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the playlist cleared, the same action answers "No playlist".
        screen.playlist = null;
        contextItem(2, 0);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheListeningToTextFromTheBarAndTheContextMenu() {
        // The bar's share names Tone A, while sharing row 3 from the context menu adds the track's
        // URL after its title.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone A", User.sharedText(screen));
        contextItem(4, 3);
        assertEquals("Listening to Station Track http://127.0.0.1:8765/track.wav", User.sharedText(screen));
    }

    @Test
    public void upAboutAndGoToCurrentTrack() {
        // About shows the version dialog, going to the current track with nothing playing shows a
        // toast, and Up starts the Launcher and finishes the screen.
        shadowOf(screen).clickMenuItem(R.id.about);
        assertEquals("Version 4.5.1", dialogText(R.id.app_version));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Launcher.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
