/*
 * Drives the Audio60998 screen through Robolectric as a user would, one test per job: opening from
 * the launcher, playing and controlling tracks, shuffle and repeat, track info, sound settings,
 * sharing and the menu. Every test starts from openFromLauncher, which starts the local test
 * stations, clicks the screen's launcher row, and then launches the screen and the AudioService
 * that later checks read. The Start and User helpers stand between the tests and the framework.
 * Start.run is called after each step that hands work on, so the screen and service have caught up
 * before anything is asserted.
 */
package com.privano.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Audio60998 ("Evening Chimes") opened from the launcher, one test per job of the screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio60998Test {
    /**
     * The screen under test and the playback service it talks to; both are set fresh before each
     * test and shared by its assertions.
     */
    private Audio60998 screen;
    private AudioService service;

    @Before
    public void openFromLauncher() throws Exception {
        // Starts the local test stations before anything loads a track from them.
        Stations.start();
        Launcher launcher = Start.launch(Launcher.class);
        // The launcher's row position is taken as this screen's index in Launcher.SCREENS, so the
        // test relies on the launcher listing its screens in that order.
        int entry = Arrays.asList(Launcher.SCREENS).indexOf(Audio60998.class);
        launcher.getListView().performItemClick(null, entry, entry);
        // Under Robolectric the click only records the intent and nothing opens, so the screen is
        // launched by hand once its target class is checked.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio60998.class.getName(), intent.getComponent().getClassName());
        screen = Start.launch(Audio60998.class);
        service = Start.service(AudioService.class);
        // Lets queued work from the launch and the service start finish before any test reads the
        // list or the player.
        Start.run();
    }

    @Test
    public void opensAndListsItsTracks() {
        ListView list = screen.getListView();
        // Five rows: the first is the bundled Low Chime and the last, row 4, is the live stream.
        assertEquals(5, list.getCount());
        assertEquals("Low Chime", ((AudioItem) list.getItemAtPosition(0)).getTitle());
        assertEquals("Station Live", ((AudioItem) list.getItemAtPosition(4)).getTitle());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsActOnIt() {
        // Row 1 is Middle Chime; tapping it starts playback, so the play button hides and pause
        // shows.
        User.tapRow(screen, 1);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals("Middle Chime", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar's range is the track's length in milliseconds, as Start reports it.
        assertEquals(Start.DURATION_MILLIS, seekBar.getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Calls the seek bar's listener directly with fromUser set, as a drag would, and Start.run
        // lets the seek reach the service before its position is read.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        Start.run();
        assertEquals(600, service.getPosition());
        User.click(screen, R.id.pause);
        assertEquals(PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        User.click(screen, R.id.play);
        assertEquals(PlayerState.Playing, service.getState());
        // From row 1, next moves the playlist to index 2, and two prev steps bring it back to 0.
        User.click(screen, R.id.next);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        User.click(screen, R.id.prev);
        User.click(screen, R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        User.menu(screen, R.id.stop);
        assertEquals(PlayerState.Stopped, service.getState());
    }

    @Test
    public void afterAnotherScreenPlayedItListsAndPlaysItsOwnTracks() {
        Audio60990 tones = Start.launch(Audio60990.class);
        Start.run();
        User.tapRow(tones, 1);
        assertEquals("Tone B", service.getPlaylist().getCurrentItem().getTitle());

        Audio60998 reopened = Start.launch(Audio60998.class);
        Start.run();
        assertEquals("Low Chime", ((AudioItem) reopened.getListView().getItemAtPosition(0)).getTitle());
        User.tapRow(reopened, 0);
        assertEquals("Low Chime", service.getPlaylist().getCurrentItem().getTitle());

        Audio60998 playing = Start.launch(Audio60998.class);
        Start.run();
        assertEquals("Low Chime", ((TextView) playing.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatShowAndSurviveARestart() {
        // Each tap on the shuffle or repeat box changes that mode and reports it with a toast and
        // a new indicator icon.
        User.click(screen, R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, User.icon(screen, R.id.indicator_shuffle));
        User.click(screen, R.id.indicator_repeat_box);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        // The first repeat tap chose repeating one song; the menu then sets repeating all tracks,
        // which the service reports too.
        User.menu(screen, R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, User.icon(screen, R.id.indicator_repeat));

        // A brand-new instance built and resumed by Robolectric must read both modes back, which
        // shows they are stored and not only held in the old screen.
        Audio60998 restarted = Robolectric.buildActivity(Audio60998.class).setup().get();
        assertEquals(PlayOrder.SHUFFLE, restarted.playlist.getPlayOrder());
        assertEquals(RepeatMode.ALL_TRACKS, restarted.playlist.getRepeatMode());
        shadowOf(restarted).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(PlayOrder.SEQUENTIAL, restarted.getPlaylistMode());
    }

    @Test
    public void trackInfoForABundledTrackAnHttpTrackAndALiveStream() throws Exception {
        View info = User.trackInfo(screen, 0);
        assertEquals("Low Chime", User.text(info, R.id.title_text));
        assertEquals("A bundled chime at 392 Hz", User.text(info, R.id.description_text));

        // Registers an artist for that URL with the shadow retriever, so the info for the HTTP
        // track in row 3 can show it.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/track.wav",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Station Band");
        assertEquals("The Station Band", User.text(User.trackInfo(screen, 3), R.id.artist_text));

        String stream = User.text(User.trackInfo(screen, 4), R.id.shoutcast_text);
        assertTrue(stream, stream.startsWith("Status: online"));

        // The progress dialog shown with no track to look up gives the error toast.
        screen.showDialog(3);
        // Runs the dialog's pending work, so its outcome is toasted before it is checked.
        Start.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmAndRefusesWhatItCannot() {
        // Rows 0, 1 and 3 set one sound each, and afterwards all three default sound URIs are
        // filled in.
        assertTrue(User.contextMenu(screen, 0, R.string.audio_context_menu_ringtone));
        assertTrue(User.contextMenu(screen, 1, R.string.audio_context_menu_notification_sound));
        assertTrue(User.contextMenu(screen, 3, R.string.audio_context_menu_alarm_sound));
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }

        // The live stream in row 4 is turned down with a toast, yet the menu choice still answers
        // true.
        assertTrue(User.contextMenu(screen, 4, R.string.audio_context_menu_alarm_sound));
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
        // With storage removed, even the bundled track can no longer be set, and the toast names
        // the missing external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(User.contextMenu(screen, 0, R.string.audio_context_menu_notification_sound));
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheBarAndFromTheContextMenu() {
        // The bar's share text names the playing track, here row 2, High Chime; sharing the HTTP
        // row from its context menu adds that track's URL.
        User.tapRow(screen, 2);
        User.menu(screen, R.id.share);
        assertEquals("Listening to High Chime", User.sharedText(screen));
        assertTrue(User.contextMenu(screen, 3, R.string.audio_context_menu_share));
        assertEquals("Listening to Station Track http://localhost:8765/track.wav", User.sharedText(screen));
    }

    @Test
    public void upAboutAndGoToCurrentTrack() {
        User.menu(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        User.menu(screen, R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Up from the action bar starts the launcher and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Launcher.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
